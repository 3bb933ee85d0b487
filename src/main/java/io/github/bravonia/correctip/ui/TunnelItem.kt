/*
 * Draws one tunnel row of a lazy list by index, deciding whether it is expanded and whether it
 * gets live data.
 */
package io.github.bravonia.correctip.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.github.bravonia.correctip.model.Tunnel
import io.github.bravonia.correctip.model.TunnelStore

@Composable
internal fun LazyItemScope.TunnelItem(
    items: List<Tunnel>,
    index: Int,
    store: TunnelStore,
    selected: String?,
    active: Tunnel?,
    live: Live?,
    onSelect: (String) -> Unit,
) {
    val tunnel = items[index]
    val expanded = tunnel.name == selected
    // Only the row matching the active tunnel's name gets live; a null active gives every row
    // null.
    val shownLive = if (tunnel.name == active?.name) live else null
    // Kept until onSelect or tunnel changes, so the row sees the same callback object meanwhile.
    val openEditor = remember(onSelect, tunnel) { { onSelect(tunnel.name) } }
    TunnelRow(store, tunnel, expanded, shownLive, openEditor)
}
