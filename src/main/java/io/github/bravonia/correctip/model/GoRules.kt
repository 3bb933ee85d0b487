package io.github.bravonia.correctip.model

import io.github.bravonia.correctip.mobile.Mobile
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** [RulesCodec] backed by the gomobile Go core, as [GoConfig] is for configs. */
object GoRules : RulesCodec {
    override val defaultLists: List<String>
        get() = mobileJson.decodeFromString(ListSerializer(String.serializer()), Mobile.defaultRuleLists())

    override fun check(text: String): RuleList =
        mobileJson.decodeFromString(RuleList.serializer(), call { Mobile.checkRules(text) })

    override fun format(list: RuleList): String =
        call { Mobile.formatRules(mobileJson.encodeToString(RuleList.serializer(), list)) }

    override fun download(url: String): String = call { Mobile.downloadList(url) }

    /** The core appends the list's prefixes under [action]; the count is the rules it added. */
    override fun append(text: String, list: String, action: RuleAction): Pair<String, Int> {
        val appended = call { Mobile.appendList(text, action.word, list) }
        return appended to check(appended).rules.size - check(text).rules.size
    }

    /** Any Exception from the Go core becomes a ConfigException, as in [GoConfig]. */
    private fun call(f: () -> String): String = try {
        f()
    } catch (e: Exception) {
        throw ConfigException(e.message ?: e.toString())
    }
}
