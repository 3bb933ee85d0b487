/*
 * Serializable value holding VPN address, route and exclusion string lists, an MTU and optional
 * DNS settings.
 */
package io.github.bravonia.correctip.vpn

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that leaves any of them out still succeeds.
 */
@Serializable
data class VpnSettings(
    val addresses: List<String> = emptyList(),
    val routes: List<String> = emptyList(),
    val excluded: List<String> = emptyList(),
    val mtu: Int = 0,
    val dns: VpnDns? = null,
)
