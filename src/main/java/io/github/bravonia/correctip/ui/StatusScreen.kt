/*
 * Shows one tunnel's live status by combining the store's tunnel list and per-name states,
 * collected as Compose state, with a once-a-second poll of the store's controller for status, byte
 * counters and new log records. The polled values go into state remembered per name, and a lazy
 * list renders them as label/value rows: a transfer rate derived from successive counter readings,
 * drop totals with their causes, a rules switch and link, and the newest log lines with a share
 * button. The top bar holds back (only when onBack is non-null), edit, and a delete that goes
 * through a confirmation dialog. Header, Row and time supply the shared list styling and the clock
 * format.
 */
package io.github.bravonia.correctip.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.LogRecord
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.model.TunnelStats
import io.github.bravonia.correctip.model.TunnelStatus
import io.github.bravonia.correctip.model.TunnelStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Renders the screen for the tunnel called name; the edit and rules navigation is left to the
 * caller's callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusScreen(
    store: TunnelStore,
    name: String,
    onBack: (() -> Unit)?,
    onEdit: () -> Unit,
    onRules: () -> Unit,
) {
    val states by store.states.collectAsState()
    val tunnels by store.tunnels.collectAsState()
    // Null when no tunnel in the list has this name, so rulesEnabled then falls back to false.
    val tunnel = tunnels.firstOrNull { it.name == name }
    val rulesEnabled = tunnel?.rulesEnabled ?: false
    // A name with no entry in the states map is shown as DISCONNECTED.
    val state = states[name] ?: TunnelState.DISCONNECTED
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept per tunnel, so another name shown here starts with nothing of the last one's.
    var status by remember(name) { mutableStateOf<TunnelStatus?>(null) }
    var cstats by remember(name) { mutableStateOf<TunnelStats?>(null) }
    var rate by remember(name) { mutableStateOf<Pair<Double, Double>?>(null) }
    val logs = remember(name) { mutableStateListOf<LogRecord>() }
    // Not keyed by name, so an open confirmation survives a change of name.
    var confirmDelete by remember { mutableStateOf(false) }

    // Poll the controller once a second while this tunnel is shown.
    LaunchedEffect(name, state) {
        // Last counters paired with the instant they were read, the baseline for the next rate.
        var prev: Pair<TunnelStats, Instant>? = null
        while (true) {
            val controller = store.controller
            status = controller.status(name)
            val now = Instant.now()
            val current = controller.stats(name)
            // Without stats all derived values are cleared, so no stale transfer row or rate
            // remains.
            if (current == null) {
                cstats = null
                rate = null
                prev = null
            } else {
                // Rate is byte delta over elapsed seconds: rx going from 10000 to 15000 over 1250
                // ms gives 5000 / 1.25 = 4000 bytes per second.
                prev?.let { (old, at) ->
                    val dt = Duration.between(at, now).toMillis() / 1000.0
                    // A zero elapsed time is skipped to avoid dividing by zero, which leaves the
                    // previous rate shown.
                    if (dt > 0) rate = (current.rxBytes - old.rxBytes) / dt to (current.txBytes - old.txBytes) / dt
                }
                cstats = current
                prev = current to now
            }
            // Passes the seq of the newest record held, or 0 when none are held yet.
            logs.addAll(controller.logs(name, logs.lastOrNull()?.seq ?: 0L))
            // Caps the buffer at the newest 1000: with 1030 records the first 30 are removed.
            if (logs.size > 1000) logs.removeRange(0, logs.size - 1000)
            // The delay is a suspension point where the loop stops once the effect leaves
            // composition or its keys change.
            delay(1000)
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name) },
                navigationIcon = {
                    onBack?.let { back ->
                        IconButton(back) { Icon(Icons.Default.ArrowBack, null) }
                    }
                },
                actions = {
                    IconButton(onEdit, Modifier.testTag("status-edit")) {
                        Icon(Icons.Default.Edit, stringResource(R.string.edit_tunnel, name))
                    }
                    IconButton({ confirmDelete = true }, Modifier.testTag("status-delete")) {
                        Icon(Icons.Default.Delete, null)
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).testTag("status-list")) {
            item { Header(stringResource(R.string.status)) }
            // stateText also gets the transport and whether any last error is set.
            item { Row(stringResource(R.string.state), stateText(state, status?.transport, status?.lastError != null), Modifier.testTag("status-state")) }
            // Copied into a local val because the delegated var cannot be smart-cast to non-null.
            val s = status
            if (s != null) {
                s.server?.let { v -> item { Row(stringResource(R.string.server), v) } }
                // Null or empty lists produce no row; other lists show one entry per line.
                s.addresses?.takeIf { it.isNotEmpty() }?.let { v ->
                    item { Row(stringResource(R.string.addresses), v.joinToString("\n")) }
                }
                s.routes?.takeIf { it.isNotEmpty() }?.let { v ->
                    item { Row(stringResource(R.string.routes), v.joinToString("\n")) }
                }
                s.dns?.takeIf { it.isNotEmpty() }?.let { v ->
                    item { Row(stringResource(R.string.dns_offered), v.joinToString("\n")) }
                }
                // Instants show as local wall-clock time through the shared formatter.
                s.since?.let { v -> item { Row(stringResource(R.string.since), time(v)) } }
                s.lastError?.let { v -> item { Row(stringResource(R.string.last_error), v) } }
                s.nextRetry?.let { v -> item { Row(stringResource(R.string.next_try), time(v)) } }
                s.movedTo?.let { v -> item { Row(stringResource(R.string.tunnel_moved), v) } }
            }
            cstats?.let { stats ->
                item {
                    val summary = stringResource(R.string.received_received_sent_sent, bytes(stats.rxBytes), bytes(stats.txBytes))
                    // The rate is truncated by toLong, so 4000.9 bytes per second shows as 4000
                    // per second.
                    val value = rate?.let { (down, up) ->
                        "$summary\n↓ ${bytes(down.toLong())}/s  ↑ ${bytes(up.toLong())}/s"
                    } ?: summary
                    Row(stringResource(R.string.transfer), value, Modifier.testTag("status-transfer"))
                }
                // The row appears only when the total is positive; its first line is the total,
                // followed by each nonzero cause in the fixed order not ours, disconnected,
                // session ending, malformed, device write.
                if (stats.dropped > 0) item {
                    val causes = listOfNotNull(
                        stats.drops.notOurs.takeIf { it > 0 }?.let {
                            stringResource(R.string.n_with_a_source_not_the_tunnel_s, it.toString())
                        },
                        stats.drops.disconnected.takeIf { it > 0 }?.let {
                            stringResource(R.string.n_while_disconnected, it.toString())
                        },
                        stats.drops.sessionEnding.takeIf { it > 0 }?.let {
                            stringResource(R.string.n_as_the_session_ended, it.toString())
                        },
                        stats.drops.malformed.takeIf { it > 0 }?.let {
                            stringResource(R.string.n_malformed, it.toString())
                        },
                        stats.drops.deviceWrite.takeIf { it > 0 }?.let {
                            stringResource(R.string.n_the_device_could_not_take, it.toString())
                        },
                    )
                    Row(
                        stringResource(R.string.dropped),
                        (listOf(stats.dropped.toString()) + causes).joinToString("\n"),
                        Modifier.testTag("status-dropped"),
                    )
                }
            }
            item { Header(stringResource(R.string.rules)) }
            item {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.enable_rules)) },
                    trailingContent = {
                        Switch(
                            rulesEnabled,
                            { on -> scope.launch { setRulesEnabled(store, name, on, ctx) } },
                            Modifier.testTag("status-rules-enable"),
                        )
                    },
                )
            }
            item {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.rules)) },
                    modifier = Modifier.clickable(onClick = onRules).testTag("status-rules"),
                    trailingContent = { Icon(Icons.Default.ChevronRight, null) },
                )
            }
            item { Header(stringResource(R.string.log)) }
            // Only the newest 200 of up to 1000 held records are rendered; seq serves as the item
            // key, which LazyColumn requires to be unique.
            val visible = logs.takeLast(200)
            items(visible, key = { it.seq }) { record ->
                ListItem(
                    headlineContent = { Text(record.msg) },
                    overlineContent = { Text(record.level) },
                    supportingContent = { Text(clock.format(record.time)) },
                )
            }
            if (logs.isNotEmpty()) item {
                // The shared text covers every held record, not just the 200 shown.
                TextButton({ share(ctx, logText(logs)) }, Modifier.padding(8.dp)) { Text(stringResource(R.string.share_the_log)) }
            }
        }
    }
    if (confirmDelete) {
        // Confirming closes the dialog first, then launches deleteTunnel in the screen's scope.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.delete_tunnel, name)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        scope.launch { deleteTunnel(store, name, ctx) }
                    },
                    Modifier.testTag("status-delete-confirm"),
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * Section title styled small in the theme's primary color, with extra space above.
 */
@Composable
internal fun Header(text: String) =
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)

/**
 * A label with its value trailing; the value sits in a SelectionContainer so it can be selected
 * and copied.
 */
@Composable
private fun Row(label: String, value: String, modifier: Modifier = Modifier) = ListItem(
    headlineContent = { Text(label) },
    trailingContent = {
        SelectionContainer { Text(value, style = MaterialTheme.typography.bodyMedium) }
    },
    modifier = modifier,
)

/**
 * 24-hour clock in the zone that is the default when this is first loaded; that zone is kept for
 * the rest of the process.
 */
private val clock = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())

/**
 * Formats an instant with the shared clock, leaving out the date.
 */
internal fun time(t: Instant): String = clock.format(t)
