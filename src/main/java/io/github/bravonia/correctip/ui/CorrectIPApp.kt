package io.github.bravonia.correctip.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.TunnelStore
import io.github.bravonia.correctip.qr.QrScannerScreen

val TWO_PANES = 600.dp

/**
 * Top-level navigation: the tunnel list home, a status/config screen per
 * tunnel, and an edit screen (create/import when [EditTarget.Adding], or
 * modify an existing tunnel when [EditTarget.Editing]) when one is open.
 * [adding] opens straight into [EditTarget.Adding] for the received config
 * text, after which [onAddingTaken] is called.
 *
 * On a wide screen (>= [TWO_PANES]) the list and the selected tunnel's
 * status/config view sit side by side instead of the list and detail taking
 * turns. Picking a tunnel on a wide screen just swaps which tunnel the
 * right-hand pane shows, so there the selection registers no BackHandler;
 * the edit/settings/scanner/rules routes, which always take over the whole
 * window, and the compact detail view do.
 */
@Composable
fun CorrectIPApp(
    store: TunnelStore,
    appVersion: String,
    goVersion: String,
    adding: NewTunnel? = null,
    onAddingTaken: () -> Unit = {},
) {
    var selectedName by rememberSaveable { mutableStateOf<String?>(null) }
    // Held with remember rather than rememberSaveable, so unlike the other route flags an open
    // edit screen is not restored when saved state is recreated.
    var edit by remember { mutableStateOf<EditTarget?>(null) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showQrScanner by rememberSaveable { mutableStateOf(false) }
    var rulesTunnelName by rememberSaveable { mutableStateOf<String?>(null) }

    val tunnels by store.tunnels.collectAsState()
    val error by store.error.collectAsState()

    // Keyed on adding, so each new value opens the edit screen once; recomposing with the same
    // value does not reopen it.
    LaunchedEffect(adding) {
        if (adding != null) {
            edit = EditTarget.Adding(adding)
            onAddingTaken()
        }
    }
    // Clears a selected or rules name once its tunnel is gone, so no screen
    // points at a dead name.
    if (selectedName != null && tunnels.none { it.name == selectedName }) selectedName = null
    if (rulesTunnelName != null && tunnels.none { it.name == rulesTunnelName }) rulesTunnelName = null

    // Branch order sets precedence when several routes are set at once: edit, then scanner, then
    // rules, then settings, then the list/detail layout.
    when {
        edit != null -> {
            BackHandler { edit = null }
            // The delegated var cannot be smart-cast, so the null check above is restated here.
            EditScreen(store, edit!!) { edit = null }
        }
        showQrScanner -> {
            BackHandler { showQrScanner = false }
            QrScannerScreen(
                store.config,
                onScanned = { text ->
                    showQrScanner = false
                    edit = EditTarget.Adding(NewTunnel(text))
                },
                onCancel = { showQrScanner = false },
            )
        }
        rulesTunnelName != null -> {
            BackHandler { rulesTunnelName = null }
            RulesScreen(store, rulesTunnelName!!) { rulesTunnelName = null }
        }
        showSettings -> {
            BackHandler { showSettings = false }
            SettingsScreen(store, appVersion, goVersion) { showSettings = false }
        }
        else -> BoxWithConstraints(Modifier.fillMaxSize()) {
            val wide = maxWidth >= TWO_PANES

            val tunnelsPane: @Composable (Modifier) -> Unit = { mod ->
                Box(mod) {
                    TunnelsScreen(
                        store = store,
                        selected = selectedName,
                        onSelect = { selectedName = it },
                        onAdd = { edit = EditTarget.Adding(it) },
                        onScan = { showQrScanner = true },
                        onSettings = { showSettings = true },
                        beside = wide,
                    )
                }
            }

            // onBack is null on a wide screen, where the list stays visible beside the detail.
            val detailPane: @Composable ((() -> Unit)?) -> Unit = { onBack ->
                val name = selectedName
                if (name == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.status))
                    }
                } else {
                    StatusScreen(
                        store = store,
                        name = name,
                        onBack = onBack,
                        onEdit = { edit = EditTarget.Editing(name) },
                        onRules = { rulesTunnelName = name },
                    )
                }
            }

            // The list is fixed at 360dp and the detail takes the rest; at 800dp wide the detail
            // gets about 440dp, less the divider.
            if (wide) {
                Row(Modifier.testTag("two-panes")) {
                    tunnelsPane(Modifier.width(360.dp).fillMaxHeight())
                    VerticalDivider()
                    Box(Modifier.weight(1f)) { detailPane(null) }
                }
            } else if (selectedName != null) {
                // Only the compact detail view registers back here, returning to the list.
                BackHandler { selectedName = null }
                detailPane { selectedName = null }
            } else {
                tunnelsPane(Modifier.fillMaxSize())
            }
        }
    }

    // Drawn after every route, so an error shows over whichever screen is open; both dismiss paths
    // clear store.error.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { store.error.value = null },
            confirmButton = { TextButton(onClick = { store.error.value = null }) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.error)) },
            text = { Text(message) },
        )
    }
}
