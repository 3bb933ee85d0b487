/*
 * Holds a store, tunnel, coroutine scope and confirm state captured once, so a Boolean toggle
 * callback only has to pass the new on value to switchTo along with them.
 */
package io.github.bravonia.correctip.ui

import androidx.compose.runtime.MutableState

import io.github.bravonia.correctip.model.Tunnel
import io.github.bravonia.correctip.model.TunnelStore

import kotlinx.coroutines.CoroutineScope

private class TunnelSwitchFunction(
    private val store: TunnelStore,
    private val tunnel: Tunnel,
    private val scope: CoroutineScope,
    private val confirm: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        switchTo(store, tunnel, scope, confirm, on)
    }
}
