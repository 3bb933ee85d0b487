/*
 * Compose screen for adding a new tunnel or editing an existing one, plus a function that proposes
 * a tunnel name from configuration text. EditScreen seeds its name and configuration state from
 * the EditTarget and the TunnelStore, shows three text fields, and its save action passes every
 * state holder to save. save calls the store inside a coroutine and then either calls onDone or
 * writes a message into the error state that the screen renders. The saving flag keeps the save
 * button disabled while a store call is running.
 */
package io.github.bravonia.correctip.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.TunnelStore
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(store: TunnelStore, target: EditTarget, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Non-null only when editing; it selects the title, the password placeholder and whether save
    // calls update or add.
    val editName = (target as? EditTarget.Editing)?.name
    // remember has no keys here, so the initial values are computed on the first composition only;
    // a different target passed later does not reset the fields.
    val name = remember {
        mutableStateOf(
            when (target) {
                is EditTarget.Editing -> target.name
                is EditTarget.Adding -> target.new.name.ifEmpty {
                    // An empty name in an Adding target falls back to suggestName, which can
                    // itself return "", leaving save disabled until the user types a name.
                    suggestName(store, target.new.text)
                }
            },
        )
    }
    val text = remember {
        mutableStateOf(
            when (target) {
                is EditTarget.Editing -> store.tunnel(target.name)?.config ?: ""
                is EditTarget.Adding -> target.new.text
            },
        )
    }
    // The password always starts empty, also when editing, and is handed to the store exactly as
    // typed, empty or not.
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    // The save button is enabled only while no save is running and both name and configuration are
    // non-empty; an empty password does not disable it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (editName != null) stringResource(R.string.edit_tunnel, editName) else
                            stringResource(R.string.add_a_tunnel),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onDone) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.cancel),
                        )
                    }
                },
                actions = {
                    TextButton(
                        modifier = Modifier.testTag("edit-save"),
                        onClick = {
                            save(scope, saving, editName, store, onDone, context, name, text, password, error)
                        },
                        enabled = !saving.value && name.value.isNotEmpty() && text.value.isNotEmpty(),
                    ) { Text(stringResource(R.string.save)) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth().testTag("edit-name"),
                label = { Text(stringResource(R.string.name)) },
                supportingText = { Text(stringResource(R.string.n_1_to_15_of_a_z_a_z_0_9)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
                ),
                singleLine = true,
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth().testTag("edit-password"),
                label = { Text(stringResource(R.string.password)) },
                placeholder = {
                    Text(
                        if (editName == null) stringResource(R.string.the_client_s_password) else
                            stringResource(R.string.stored_leave_empty_to_keep_it),
                    )
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp).testTag("edit-config"),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                label = { Text(stringResource(R.string.configuration)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
                ),
            )
            // error is written only by save and is never reset to null here, so the last failure
            // stays visible while the user edits.
            error.value?.let {
                Text(stringResource(R.string.the_tunnel_cannot_be_saved), style = MaterialTheme.typography.titleSmall)
                Text(it, modifier = Modifier.testTag("edit-error"), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Receives the state holders themselves rather than their values, so that it can both read the
 * fields and write saving and error from inside the coroutine.
 */
private fun save(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    editName: String?,
    store: TunnelStore,
    onDone: () -> Unit,
    context: android.content.Context,
    name: MutableState<String>,
    text: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
) {
    // Set before launching, so the button is disabled on the next recomposition while the store
    // call is pending.
    saving.value = true
    scope.launch {
        try {
            if (editName != null) {
                // The field values are read inside the coroutine when the call is made, and the
                // old name identifies the tunnel while name.value carries the possibly changed
                // name.
                store.update(editName, name.value, text.value, password.value)
            } else {
                store.add(name.value, text.value, password.value)
            }
            // Reached only if the store call returned without throwing; any failure skips leaving
            // the screen.
            onDone()
        } catch (e: Exception) {
            // Any Exception from add or update is turned into display text by errorText with the
            // context.
            error.value = errorText(context, e)
        } finally {
            // Runs on success and on failure, so the button becomes usable again after an error.
            saving.value = false
        }
    }
}

// Candidates: the server path's last segment, then the client
fun suggestName(store: TunnelStore, text: String): String {
    // A configuration that check rejects yields no suggestion at all.
    val parsed = try { store.config.check(text) } catch (_: Exception) { return "" }
    val candidates = buildList {
        try {
            val path = URI(parsed.server).path.orEmpty().trimEnd('/')
            add(path.substringAfterLast('/'))
        } catch (_: Exception) { /* unparsable server URL */ }
        // Added after the path segment, so the client is used only when the segment is empty or
        // invalid.
        add(parsed.client)
    }
    // Returns the first non-empty candidate that validName accepts; if none passes, the result is
    // "".
    return candidates.firstNotNullOfOrNull {
        if (!it.isNullOrEmpty() && store.config.validName(it)) it else null
    } ?: ""
}
