package io.github.bravonia.correctip.model

import kotlinx.serialization.Serializable

/** A ruleset file: a rule list plus the action for traffic that matches no rule. */
@Serializable
data class RuleList(
    val rules: List<Rule> = emptyList(),
    val fallback: RuleAction = RuleAction.PROXY,
    val warnings: List<String>? = null,
)
