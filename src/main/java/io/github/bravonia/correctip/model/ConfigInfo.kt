/*
 * Serializable summary of three strings and a flag; passwordSet is encoded under the serial name
 * password_set, and the other properties under their own names.
 */
package io.github.bravonia.correctip.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigInfo(
    val server: String,
    val client: String,
    val transport: String,
    @SerialName("password_set") val passwordSet: Boolean,
)
