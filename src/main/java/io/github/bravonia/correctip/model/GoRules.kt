package io.github.bravonia.correctip.model

import io.github.bravonia.correctip.mobile.Mobile
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * [RulesCodec] backed by the gomobile Go core, as [GoConfig] is for configs; the core's failures
 * become ConfigExceptions through [GoConfig.call].
 */
object GoRules : RulesCodec {
    override val defaultLists: List<String>
        get() = mobileJson.decodeFromString(ListSerializer(String.serializer()), Mobile.defaultRuleLists())

    override fun check(text: String): RuleList =
        mobileJson.decodeFromString(RuleList.serializer(), GoConfig.call { Mobile.checkRules(text) })

    override fun format(list: RuleList): String =
        GoConfig.call { Mobile.formatRules(mobileJson.encodeToString(RuleList.serializer(), list)) }

    override fun download(url: String): String = GoConfig.call { Mobile.downloadList(url) }

    /** The core appends the list's prefixes under [action]; the count is the rules it added. */
    override fun append(text: String, list: String, action: RuleAction): Pair<String, Int> {
        val appended = GoConfig.call { Mobile.appendList(text, action.word, list) }
        return appended to check(appended).rules.size - check(text).rules.size
    }
}
