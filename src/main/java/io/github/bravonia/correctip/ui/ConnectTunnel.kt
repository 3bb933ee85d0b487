/*
 * Marks the given tunnel as connected in the store, found by its name alone.
 */
package io.github.bravonia.correctip.ui

import io.github.bravonia.correctip.model.Tunnel
import io.github.bravonia.correctip.model.TunnelStore

internal suspend fun connectTunnel(store: TunnelStore, tunnel: Tunnel) {
    store.setConnected(tunnel.name, true)
}
