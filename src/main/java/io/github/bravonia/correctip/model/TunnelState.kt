/*
 * Lists a tunnel's connection states, each serialized as its lowercase name; isActive is true only
 * for CONNECTING, CONNECTED and RECONNECTING, leaving the other four inactive.
 */
package io.github.bravonia.correctip.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TunnelState {
    @SerialName("disconnected") DISCONNECTED,
    @SerialName("connecting") CONNECTING,
    @SerialName("connected") CONNECTED,
    @SerialName("reconnecting") RECONNECTING,
    @SerialName("refused") REFUSED,
    @SerialName("stopped") STOPPED,
    @SerialName("disconnecting") DISCONNECTING;

    val isActive: Boolean
        get() = this == CONNECTING || this == CONNECTED || this == RECONNECTING

}
