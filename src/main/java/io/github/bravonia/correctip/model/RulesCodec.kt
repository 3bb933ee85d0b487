package io.github.bravonia.correctip.model

/** Parses and serializes ruleset files. */
interface RulesCodec {
    /** The rule lists offered by default. */
    val defaultLists: List<String>

    /** Parses ruleset text into a [RuleList]. */
    fun check(text: String): RuleList

    /** Serializes a [RuleList] back into ruleset text. */
    fun format(list: RuleList): String

    /** Validates a single rule by formatting it on its own. */
    fun check(rule: Rule) {
        // The formatted text is discarded, so this only reports an invalid rule if format throws;
        // any rule format accepts passes silently.
        format(RuleList(rules = listOf(rule)))
    }

    /** Downloads a ruleset URL and returns the rules text. */
    fun download(url: String): String

    /** Appends a rule with the given action. Returns the rewritten text and a count. */
    fun append(text: String, list: String, action: RuleAction): Pair<String, Int>
}
