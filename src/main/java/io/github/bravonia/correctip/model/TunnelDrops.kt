/*
 * Holds five Long counters, serialized under snake_case names where given; any field absent from
 * the input decodes as zero.
 */
package io.github.bravonia.correctip.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TunnelDrops(
    @SerialName("not_ours") val notOurs: Long = 0,
    val disconnected: Long = 0,
    @SerialName("session_ending") val sessionEnding: Long = 0,
    val malformed: Long = 0,
    @SerialName("device_write") val deviceWrite: Long = 0,
)
