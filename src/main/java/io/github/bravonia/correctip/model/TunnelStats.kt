/*
 * Holds tunnel receive and transmit counters, mapping snake_case serialized keys onto camelCase
 * properties.
 */
package io.github.bravonia.correctip.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as zero or a default
 * TunnelDrops.
 */
@Serializable
data class TunnelStats(
    @SerialName("rx_bytes") val rxBytes: Long = 0L,
    @SerialName("rx_packets") val rxPackets: Long = 0L,
    @SerialName("tx_bytes") val txBytes: Long = 0L,
    @SerialName("tx_packets") val txPackets: Long = 0L,
    val dropped: Long = 0L,
    val drops: TunnelDrops = TunnelDrops(),
)
