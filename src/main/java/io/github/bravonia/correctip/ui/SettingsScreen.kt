/*
 * Renders the settings page: a top bar whose Done action calls onDone, an about section listing
 * the app and Go versions, and a button that shares a tunnel log once one has loaded. The log is
 * fetched once, when the screen enters composition, and kept in local state. The share button
 * appears only after that fetch fills the text.
 */
package io.github.bravonia.correctip.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.TunnelStore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(store: TunnelStore, appVersion: String, goVersion: String, onDone: () -> Unit) {
    val context = LocalContext.current
    // Starts empty, and the share button stays hidden while it is empty: before the fetch
    // finishes, when no tunnel exists, or when the log text comes back empty.
    var log by remember { mutableStateOf("") }
    
    // Fetch the log of the active tunnel, or of the first one
    LaunchedEffect(Unit) {
        // The Unit key runs this effect only on first composition, so a tunnel added or activated
        // later is not picked up until the screen is recomposed from scratch.
        val name = store.active ?: store.tunnels.value.firstOrNull()?.name
        // With no active tunnel and an empty tunnel list there is no name, so the log stays empty.
        if (name != null) {
            log = logText(store.controller.logs(name, 0L))
        }
    }

    // Scaffold hands its content the top bar's padding, and applying it to the Column keeps the
    // about section from sliding under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { 
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.settings), fontWeight = FontWeight.Bold)
                    }
                },
                actions = {
                    TextButton(onClick = onDone) {
                        Text(stringResource(R.string.done), fontWeight = FontWeight.SemiBold)
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            Text(
                text = stringResource(R.string.about_correctip),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp)
            )

            ListItem(
                modifier = Modifier.testTag("about-app"),
                headlineContent = {
                    Text(stringResource(R.string.app_name))
                },
                trailingContent = {
                    Text(stringResource(R.string.version_version, appVersion))
                },
            )
            // Reuses the app row's version string format, filled with goVersion instead of
            // appVersion.
            ListItem(
                headlineContent = {
                    Text("Go")
                },
                trailingContent = {
                    Text(stringResource(R.string.version_version, goVersion))
                },
            )

            
            if (log.isNotEmpty()) {
                // Passes the captured composition context and the current log text to share.
                TextButton(
                    onClick = { share(context, log) },
                    modifier = Modifier.padding(8.dp)
                ) {
                    Text("分享最新日志", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
