/*
 * Renders the tunnel list screen. It collects the store's tunnel list and per-tunnel states, picks
 * the first active tunnel, and watches its live status through rememberLive. That Live value goes
 * only to that tunnel's row and to a status card placed after the rows. Each row's switch goes
 * through switchTo, which either launches setConnected or puts the other active tunnel's name into
 * a confirm state that opens a dialog. RowLine fetches a stopped or refused tunnel's last error
 * from the controller, because such rows get no live status.
 */
package io.github.bravonia.correctip.ui

import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.Tunnel
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.model.TunnelStore
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The tunnel list, with a status card summarizing the active tunnel's
 * rates, address, server, and rules.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TunnelsScreen(
    store: TunnelStore,
    selected: String?,
    onSelect: (String) -> Unit,
    onAdd: (NewTunnel) -> Unit,
    onScan: () -> Unit,
    onSettings: () -> Unit,
    beside: Boolean = false,
) {
    // collectAsState recomposes the screen whenever the store's tunnel list or state map emits, so
    // the active tunnel and the card follow those flows.
    val tunnels by store.tunnels.collectAsState()
    val states by store.states.collectAsState()
    // The first active tunnel: the one the status card describes, and the
    // one whose live status is watched here.
    val active = tunnels.firstOrNull { (states[it.name] ?: TunnelState.DISCONNECTED).isActive }
    // When no tunnel is active, a null name and DISCONNECTED are passed, so the same remembered
    // watcher is reused as activity moves between tunnels.
    val live = rememberLive(store, active?.name, active?.let { states[it.name] ?: TunnelState.DISCONNECTED } ?: TunnelState.DISCONNECTED)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    AddMenu(store.config, onAdd, onScan)
                    IconButton(
                        onClick = onSettings,
                        modifier = Modifier.testTag("settings"),
                    ) { Icon(Icons.Default.Settings, stringResource(R.string.settings)) }
                },
            )
        },
    ) { padding ->
        if (tunnels.isEmpty()) {
            // With no tunnels there can be no active tunnel either, since it is picked from this
            // list, so only the centered message is shown.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.no_tunnels_yet),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        } else {
            LazyColumn(Modifier.padding(padding)) {
                // Rows are keyed by tunnel name, so each row keeps its remembered dialog state and
                // coroutine scope when the list reorders. Names must therefore be unique in the
                // list. Only the active tunnel's row gets the live status; every other row gets
                // null and falls back to the fetched error in RowLine.
                items(tunnels, key = { it.name }) { tunnel ->
                    TunnelRow(
                        store,
                        tunnel,
                        selected = tunnel.name == selected,
                        live = if (tunnel.name == active?.name) live else null,
                        onClick = { onSelect(tunnel.name) },
                    )
                }
                // The card is a last item appended after all rows, and it exists only while some
                // tunnel is active.
                active?.let { tunnel ->
                    // On dual-pane the card is hidden while its tunnel is the
                    // selected one, shown in the detail pane beside the list.
                    if (!beside || selected != tunnel.name) item(key = "status-card") {
                        StatusCard(
                            store,
                            tunnel,
                            states[tunnel.name] ?: TunnelState.DISCONNECTED,
                            live,
                            onDetails = { onSelect(tunnel.name) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One tunnel: its name, a one-line state, and a switch to connect or
 * disconnect it.
 */
@Composable
fun TunnelRow(
    store: TunnelStore,
    tunnel: Tunnel,
    selected: Boolean,
    live: Live? = null,
    onClick: () -> Unit,
) {
    // Each row collects the state map itself, so its line and switch update without the parent
    // passing the state in.
    val states by store.states.collectAsState()
    val state = states[tunnel.name] ?: TunnelState.DISCONNECTED
    val scope = rememberCoroutineScope()
    // The name of another active tunnel while asking whether to disconnect it.
    val confirm = remember { mutableStateOf<String?>(null) }

    // The selected row stays highlighted when browsing into details: two panes, one subject.
    val colors =
        if (selected) {
            // The secondaryContainer background marks the tunnel whose details are open;
            // unselected rows use the default colors.
            ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        } else {
            ListItemDefaults.colors()
        }

    ListItem(
        headlineContent = { Text(tunnel.name) },
        modifier = Modifier
            .clickable(onClick = onClick)
            .testTag("tunnel-${tunnel.name}"),
        supportingContent = { RowLine(store, tunnel.name, state, live) },
        trailingContent = {
            Switch(
                checked = state.isActive,
                onCheckedChange = { switchTo(store, tunnel, scope, confirm, it) },
                modifier = Modifier.testTag("switch-${tunnel.name}"),
            )
        },
        colors = colors,
    )

    // The dialog is shown while confirm holds another tunnel's name. Confirm is cleared before
    // connecting so the dialog closes at once, and cancelling or dismissing only clears it,
    // leaving the switch as the state map says.
    confirm.value?.let { other ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text(stringResource(R.string.connect)) },
            text = {
                Text(stringResource(R.string.connecting_tunnel_disconnects_other, tunnel.name, other))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm.value = null
                        scope.launch { store.setConnected(tunnel.name, true) }
                    },
                ) { Text(stringResource(R.string.connect)) }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
}

/**
 * Apply the row switch for [tunnel]: switching ON a tunnel while another is
 * active asks the user before disconnecting the active tunnel. Otherwise
 * the switch is applied directly.
 */
internal fun switchTo(
    store: TunnelStore,
    tunnel: Tunnel,
    scope: CoroutineScope,
    confirm: MutableState<String?>,
    on: Boolean,
) {
    // The store's current active tunnel is read at tap time rather than from the collected states.
    // For example, turning on "b" while "a" is active sets confirm to "a" and launches nothing.
    // Turning a switch off, or turning on a tunnel while none or only itself is active, connects
    // or disconnects right away.
    val active = store.active
    if (on && active != null && active != tunnel.name) {
        confirm.value = active
        return
    }
    scope.launch { store.setConnected(tunnel.name, on) }
}

/**
 * The state line under a tunnel's name: the state, then the server and the
 * time connected while connected, or the last error otherwise.
 */
@Composable
private fun RowLine(
    store: TunnelStore,
    name: String,
    state: TunnelState,
    live: Live?,
) {
    // The last error of a stopped or refused tunnel, fetched once per state change.
    val stoppedError = remember(name) { mutableStateOf<String?>(null) }
    // This effect is keyed by name and state, so it reruns on every state change. It clears the
    // error for any state other than stopped or refused, which keeps an old error from showing
    // after a reconnect.
    LaunchedEffect(name, state) {
        stoppedError.value = if (state != TunnelState.STOPPED && state != TunnelState.REFUSED) {
            null
        } else {
            // A null status from the controller leaves the error null.
            store.controller.status(name)?.lastError
        }
    }
    // Live status while connected; the fetched one while stopped/refused.
    val lastError = live?.status?.lastError ?: stoppedError.value
    val line =
        buildList {
            // The third argument is true only for a tunnel that is stopped and has a known error.
            add(stateText(state, live?.status?.transport, lastError != null && state == TunnelState.STOPPED))
            when (state) {
                TunnelState.CONNECTED -> {
                    // Either part is skipped when live status lacks it. A connected row reads like
                    // state, server host and duration, joined with middle dots.
                    live?.status?.server?.let { add(serverHost(it)) }
                    live?.status?.since?.let { add(durationText(it)) }
                }
                // A reconnecting row shows the reason too, but isError below colors it as an error
                // only when stopped or refused.
                TunnelState.RECONNECTING, TunnelState.STOPPED, TunnelState.REFUSED -> {
                    // The reason, when one is known.
                    lastError?.let { add(shortError(it)) }
                }
                else -> {}
            }
        }
    // Refused counts as an error only when an error text is known; a refused row with no reason
    // keeps the normal color.
    val isError =
        lastError != null &&
            (state == TunnelState.STOPPED || state == TunnelState.REFUSED)
    // The line is capped at two lines so a long error cannot make the row grow without bound.
    Text(
        text = line.joinToString(" \u00b7 "),
        modifier = Modifier.testTag("line-$name"),
        color = if (isError) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        maxLines = 2,
    )
}

/**
 * The status card: the active tunnel's rates or state, address, server,
 * time connected, and rules. Tapping it opens the details.
 */
@Composable
private fun StatusCard(
    store: TunnelStore,
    tunnel: Tunnel,
    state: TunnelState,
    live: Live?,
    onDetails: () -> Unit,
) {
    // Status is null until live data arrives, and then every status-based row below is left out.
    val status = live?.status
    OutlinedCard(
        onClick = onDetails,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag("status-card"),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(tunnel.name, style = MaterialTheme.typography.titleMedium)
            // Connected: live throughput, then the total transfer.
            if (state == TunnelState.CONNECTED) {
                // Before the first rate sample, both directions show zero.
                val (rx, tx) = live?.rate ?: (0.0 to 0.0)
                Row(
                    Modifier.testTag("card-rate"),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Rates are fractional bytes per second and are truncated to whole bytes
                    // before formatting; a value of 1536.9 is passed as 1536.
                    Text("\u2193 ${bytes(rx.toLong())}/s", style = MaterialTheme.typography.titleLarge)
                    Text("\u2191 ${bytes(tx.toLong())}/s", style = MaterialTheme.typography.titleLarge)
                }
                // Without stats, the total-transfer line is omitted rather than showing zeros.
                live?.stats?.let { s ->
                    Text(
                        stringResource(
                            R.string.received_received_sent_sent,
                            bytes(s.rxBytes),
                            bytes(s.txBytes),
                        ),
                        modifier = Modifier.testTag("card-transfer"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // Not connected: the state text replaces the rates, with the error, if any, in the
                // error color.
                Text(stateText(state, status?.transport), style = MaterialTheme.typography.titleMedium)
                status?.lastError?.let { error ->
                    Text(shortError(error), color = MaterialTheme.colorScheme.error)
                }
            }
            status?.addresses?.firstOrNull { ':' !in it }?.let { address ->
                CardRow(stringResource(R.string.address), address.substringBefore('/'))
            }
            // A non-empty transport is appended in parentheses after the server; a null or empty
            // one shows the server alone.
            status?.server?.let { server ->
                val outer = status.transport?.takeIf { it.isNotEmpty() }
                CardRow(
                    stringResource(R.string.server),
                    if (outer != null) "$server ($outer)" else server,
                )
            }
            // The formatter follows the device's locale and its 12 or 24 hour setting.
            val formatter = DateFormat.getTimeFormat(LocalContext.current)
            status?.since?.let { since ->
                // Clock time in the locale's format, with the duration since.
                val clock = formatter.format(Date.from(since))
                CardRow(stringResource(R.string.since), "$clock (${durationText(since)})")
            }
            val rulesText =
                if (!tunnel.rulesEnabled) {
                    stringResource(R.string.off)
                } else {
                    // The count is the size of the store's rule list for this tunnel. Exactly one
                    // rule picks the singular string, and every other count, zero included, uses
                    // the counted form.
                    val count = store.rules(tunnel.name).rules.size
                    if (count == 1) {
                        stringResource(R.string.on_1_rule)
                    } else {
                        stringResource(R.string.on_n_rules, count.toString())
                    }
                }
            // The rules row is always shown, even when status is null, because it reads the tunnel
            // and the store rather than live data.
            CardRow(stringResource(R.string.rules), rulesText)
            Text(
                stringResource(R.string.details) + " ›",
                modifier = Modifier.testTag("card-details"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Lays out one card row with the label in a fixed 88 dp column, so the values in all rows start at
 * the same position.
 */
@Composable
private fun CardRow(
    label: String,
    value: String,
) {
    // Top alignment keeps the label level with the first line of a value that wraps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            label,
            modifier = Modifier.width(88.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value)
    }
}
