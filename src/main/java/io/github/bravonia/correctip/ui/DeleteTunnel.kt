package io.github.bravonia.correctip.ui

import android.content.Context

import io.github.bravonia.correctip.model.TunnelStore

import kotlinx.coroutines.CancellationException

/**
 * A failed delete is reported through store.error instead of reaching the caller; a cancellation
 * is passed on.
 */
internal suspend fun deleteTunnel(store: TunnelStore, name: String, context: Context) {
    try { store.delete(name) } catch (e: CancellationException) { throw e } catch (e: Exception) { store.error.value = errorText(context, e) }
}
