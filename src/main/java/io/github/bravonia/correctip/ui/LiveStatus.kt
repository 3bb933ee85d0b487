package io.github.bravonia.correctip.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.model.TunnelStats
import io.github.bravonia.correctip.model.TunnelStore

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.delay

/**
 * Collects a [Live] for [name] once a second, only while the owner is at
 * least started (`repeatOnLifecycle`). Sets null when [name] is null.
 * Rates are the byte diff between consecutive samples per second.
 */
@Composable
fun rememberLive(
    store: TunnelStore,
    name: String?,
    state: TunnelState,
): Live? {
    // Keyed on name so a previous tunnel's values are dropped at once.
    val liveState = remember(name) { mutableStateOf<Live?>(null) }
    val owner = LocalLifecycleOwner.current

    LaunchedEffect(name, state, owner) {
        if (name == null) {
            liveState.value = null
            return@LaunchedEffect
        }
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Reset on each restart, so the first sample after resuming has no rates.
            var last: Pair<TunnelStats, Instant>? = null
            while(true) {
                val controller = store.controller
                val status = controller.status(name)
                val now = Instant.now()
                val stats = controller.stats(name)

                val rates = stats?.let {
                    last?.let { (last, lastAt) ->
                        val seconds = Duration.between(lastAt, now).toMillis() / 1000.0
                        // Bytes per second; rx 1000 then 3000 two seconds later gives 1000.0. A
                        // zero interval yields null rather than dividing by zero.
                        if (seconds > 0.0) (it.rxBytes - last.rxBytes) / seconds to (it.txBytes - last.txBytes) / seconds
                        else null
                    }
                }
                // Null stats clear the baseline, so the next rate never spans the gap.
                last = stats?.let { it to now }
                liveState.value = Live(status, stats, rates)
                
                delay(1000)
            }
        }
    }

    return liveState.value
}

/** Human-readable uptime since [since], in minutes or hours and minutes. */
@Composable
fun durationText(since: Instant, now: Instant = Instant.now()): String {
    // A future since shows 0 min; 135 min renders as 2 h 15 min.
    val mins = Duration.between(since, now).toMinutes().coerceAtLeast(0)
    return if (mins < 60) stringResource(R.string.n_min, mins.toString())
    else stringResource(R.string.h_h_m_min, (mins / 60).toString(), (mins % 60).toString())
}

/** Host part of a `host:port`, bracket-stripped: "eu.example.com", "2001:db8::1". */
fun serverHost(server: String): String {
    val idx = server.lastIndexOf(':')
    // && binds tighter than ||: the port is cut only with exactly one colon not at index 0, or
    // when bracketed. "eu.example.com:51820" gives "eu.example.com"; a bare "2001:db8::1" is kept
    // whole.
    val host = if (idx > 0 && server.indexOf(':') == idx || server.startsWith("[")) {
        server.substring(0, idx)
    } else {
        server
    }
    return host.removePrefix("[").removeSuffix("]")
}

/** Collapses an engine error to something a list card can show. */
fun shortError(e: String): String =
    if (e.length <= 60) e else e.take(57) + "…"
