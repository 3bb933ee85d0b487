/*
 * Serializable pairing of a string prefix with a RuleAction value.
 */
package io.github.bravonia.correctip.model

import kotlinx.serialization.Serializable

@Serializable
data class Rule(
    val prefix: String,
    val action: RuleAction,
)
