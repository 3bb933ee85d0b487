/*
 * Keeps one process-wide record of the active tunnel and of how the last one ended, and reports
 * changes through an optional listener callback. set replaces the current entry, while fail,
 * stopped and clear drop it; set notifies only on a new name or state.
 */
package io.github.bravonia.correctip.vpn

import io.github.bravonia.correctip.mobile.Tunnel
import io.github.bravonia.correctip.model.TunnelState

object Running {
    @Volatile var current: Current? = null
        private set

    @Volatile var ended: Triple<String, TunnelState, String>? = null
        private set

    @Volatile var listener: ((String, TunnelState) -> Unit)? = null

    fun set(name: String, go: Tunnel?, state: TunnelState) {
        val previous = current
        current = Current(name, go, state)
        // A stale end result is dropped only when the tunnel name changes, not on a state change
        // alone.
        if (previous?.name != name) ended = null
        if (previous?.name != name || previous?.state != state) listener?.invoke(name, state)
    }

    fun fail(name: String, error: String) {
        current = null
        ended = Triple(name, TunnelState.STOPPED, error)
        listener?.invoke(name, TunnelState.STOPPED)
    }

    fun stopped(name: String, error: String) {
        current = null
        // An empty error means a normal disconnect; any error text marks it STOPPED.
        val state = if (error.isEmpty()) TunnelState.DISCONNECTED else TunnelState.STOPPED
        ended = Triple(name, state, error)
        listener?.invoke(name, state)
    }

    fun clear() {
        current?.let {
            current = null
            listener?.invoke(it.name, TunnelState.DISCONNECTED)
        }
    }

    class Current(val name: String, val go: Tunnel?, val state: TunnelState)
}
