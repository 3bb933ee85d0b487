package io.github.bravonia.correctip.ui

import android.content.Context

import io.github.bravonia.correctip.model.TunnelStore

/**
 * A failed delete is reported through store.error instead of reaching the caller.
 */
internal suspend fun deleteTunnel(store: TunnelStore, name: String, context: Context) {
    try { store.delete(name) } catch (e: Exception) { store.error.value = errorText(context, e) }
}
