package io.github.bravonia.correctip.ui

import android.content.Context

import io.github.bravonia.correctip.model.TunnelStore

import kotlinx.coroutines.CancellationException

/**
 * Any Exception from the store is shown through store.error and is never rethrown, save a
 * cancellation, which is passed on.
 */
internal suspend fun setRulesEnabled(store: TunnelStore, name: String, on: Boolean, context: Context) {
    try { store.setRulesEnabled(name, on) } catch (e: CancellationException) { throw e } catch (e: Exception) { store.error.value = errorText(context, e) }
}
