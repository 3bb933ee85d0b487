/*
 * Serializable DNS settings of server, match and search lists, each empty when omitted from input.
 */
package io.github.bravonia.correctip.vpn

import kotlinx.serialization.Serializable

@Serializable
data class VpnDns(
    val servers: List<String> = emptyList(),
    val match: List<String> = emptyList(),
    val search: List<String> = emptyList(),
)
