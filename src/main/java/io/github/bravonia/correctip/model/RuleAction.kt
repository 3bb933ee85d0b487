/*
 * Serializable choice between two actions, each serialized under a lowercase name.
 */
package io.github.bravonia.correctip.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RuleAction {
    @SerialName("proxy")
    PROXY,

    @SerialName("direct")
    DIRECT,
    ;

    /**
     * Gives the same text as each constant's SerialName: PROXY gives proxy, and DIRECT gives
     * direct.
     */
    val word: String get() = name.lowercase()
}
