package io.github.bravonia.correctip.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.ConfigCodec

/**
 * The top bar's add button: paste a configuration, import a file, or scan a QR code. Paste is
 * offered only while the clipboard holds text that [config] accepts.
 */
@Composable
fun AddMenu(config: ConfigCodec, onAdd: (NewTunnel) -> Unit, onScan: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var open by remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { readConfig(context, it) }?.let(onAdd)
    }
    Box {
        IconButton({ open = true }, Modifier.testTag("add")) {
            Icon(Icons.Default.Add, stringResource(R.string.add_a_tunnel))
        }
        DropdownMenu(open, { open = false }) {
            val pasted = if (open) clipboard.getText()?.text.orEmpty() else ""
            DropdownMenuItem(
                text = { Text(stringResource(R.string.paste_a_configuration)) },
                onClick = { open = false; onAdd(NewTunnel(pasted)) },
                modifier = Modifier.testTag("add-paste"),
                enabled = runCatching { config.check(pasted) }.isSuccess,
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.import_a_file)) },
                onClick = { open = false; pick.launch(arrayOf("*/*")) },
                modifier = Modifier.testTag("add-import"),
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.scan_a_qr_code)) },
                onClick = { open = false; onScan() },
                modifier = Modifier.testTag("add-scan"),
            )
        }
    }
}

/**
 * The config behind a file or content [uri], named after the file without its extension; null
 * when it cannot be read.
 */
fun readConfig(context: Context, uri: Uri): NewTunnel? = try {
    context.contentResolver.openInputStream(uri)?.use { input ->
        NewTunnel(input.readBytes().decodeToString(), displayName(context, uri).substringBeforeLast('.'))
    }
} catch (_: Exception) {
    null
}

// A file Uri has no provider to ask, so its last segment names it.
private fun displayName(context: Context, uri: Uri): String = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
}.getOrNull() ?: uri.lastPathSegment.orEmpty()
