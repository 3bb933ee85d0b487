package io.github.bravonia.correctip.model

/**
 * Controls the device's tunnels. Every method is suspending.
 * State changes are reported through [onStateChange].
 */
interface TunnelController {
    /**
     * Each tunnel comes paired with its state, so one call gives both without a separate status
     * lookup per name.
     */
    suspend fun load(): List<Pair<Tunnel, TunnelState>>

    suspend fun save(tunnel: Tunnel, password: String?, replacing: String?)

    suspend fun delete(name: String)

    suspend fun password(name: String): String?

    suspend fun connect(name: String)

    suspend fun disconnect(name: String)

    suspend fun status(name: String): TunnelStatus?

    suspend fun stats(name: String): TunnelStats?

    suspend fun logs(name: String, since: Long): List<LogRecord>

    suspend fun setRules(name: String, text: String, enabled: Boolean, native: Boolean)

    /** Invoked when a tunnel's state changes. */
    var onStateChange: ((name: String, state: TunnelState) -> Unit)?
}
