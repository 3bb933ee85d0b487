/*
 * Shared UI helpers that turn a TunnelState into a localized label and save errors into messages,
 * format byte counts in binary units, join log records and share text. stateText is composable
 * because it reads string resources, while errorText and share take a Context instead.
 */
package io.github.bravonia.correctip.ui

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.LogRecord
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.model.TunnelStore

// =====================================================================================
// Shared UI helpers

@Composable
fun stateText(state: TunnelState, transport: String? = null, failed: Boolean = false): String = when (state) {
    // A non-empty transport picks the labelled variant; a null or empty transport falls back to
    // the plain connected string.
    TunnelState.CONNECTED -> transport?.takeIf { it.isNotEmpty() }
        ?.let { stringResource(R.string.connected_transport, it) } ?: stringResource(R.string.connected)
    TunnelState.CONNECTING -> stringResource(R.string.connecting)
    TunnelState.RECONNECTING -> stringResource(R.string.reconnecting)
    TunnelState.REFUSED -> stringResource(R.string.refused_by_the_server)
    // failed only changes the STOPPED label; every other state ignores it.
    TunnelState.STOPPED -> if (failed) stringResource(R.string.stopped_on_an_error) else stringResource(R.string.stopped)
    TunnelState.DISCONNECTED, TunnelState.DISCONNECTING -> stringResource(R.string.disconnected)
}

/** A tunnel's state line. */
@Composable
fun StateLabel(state: TunnelState, transport: String? = null, failed: Boolean = false) {
    Text(stateText(state, transport, failed))
}

/**
 * Known save failures get localized messages; any other error shows its message, or its toString
 * when the message is null.
 */
fun errorText(context: Context, e: Throwable): String = when (e) {
    is TunnelStore.SaveException.BadName -> context.getString(R.string.n_1_to_15_of_a_z_a_z_0_9)
    is TunnelStore.SaveException.Exists -> context.getString(R.string.a_tunnel_named_name_exists, e.name)
    else -> e.message ?: e.toString()
}

/**
 * Values below 1024 stay in bytes; larger ones divide by 1024 per step. For example, 1536 gives
 * 1.5 KiB, and 20480 gives 20 KiB because one decimal is shown only below 10.
 */
fun bytes(n: Long): String {
    if (n < 1024) return "$n B"
    val units = listOf("KiB", "MiB", "GiB", "TiB")
    var v = n.toDouble() / 1024.0
    var i = 0
    // The index bound keeps huge values in TiB rather than running past the list.
    while (v >= 1024.0 && i < units.size - 1) { v /= 1024.0; i++ }
    return if (v < 10.0) "%.1f %s".format(v, units[i]) else "%.0f %s".format(v, units[i])
}

/** One line per record: "<ts> <level> <msg>". */
fun logText(logs: List<LogRecord>): String =
    logs.joinToString("\n") { "${it.time} ${it.level} ${it.msg}" }

fun share(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
    // The chooser lets the user pick any app that accepts plain text.
    context.startActivity(Intent.createChooser(send, null))
}
