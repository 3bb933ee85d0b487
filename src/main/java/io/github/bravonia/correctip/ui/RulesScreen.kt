package io.github.bravonia.correctip.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import io.github.bravonia.correctip.model.Rule
import io.github.bravonia.correctip.model.RuleAction
import io.github.bravonia.correctip.model.RuleList
import io.github.bravonia.correctip.model.TunnelStore
import io.github.bravonia.correctip.model.nativeRulesSupported
import io.github.bravonia.correctip.ui.ComposableSingletonsRulesScreen as Texts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The rules of tunnel [name]: the rule list, the fallback for everything else, lists of prefixes
 * loaded from a file or a URL, and native mode. Every change goes through the store, so a running
 * tunnel takes it first; a refusal is shown and nothing is saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RulesScreen(store: TunnelStore, name: String, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tunnels by store.tunnels.collectAsState()
    val tunnel = tunnels.firstOrNull { it.name == name }
    val list = remember(tunnel?.rules) { runCatching { store.rules(name) }.getOrDefault(RuleList()) }
    // The rule being edited (index, or -1 for a new one), the load dialog, and a message to show.
    var editing by remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    fun change(work: suspend () -> Unit) = scope.launch {
        try { work() } catch (e: Exception) { message = errorText(context, e) }
    }
    suspend fun addList(text: String, action: RuleAction) {
        val added = store.addList(name, text, action)
        message = context.getString(R.string.n_prefixes_added, added.toString())
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = Texts.rulesTitle,
                navigationIcon = { IconButton(onDone, Modifier.testTag("rules-done"), content = Texts.doneIcon) },
                actions = { IconButton({ editing = -1 }, Modifier.testTag("rules-add"), content = Texts.addIcon) },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).testTag("rules-list")) {
            item {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.native_mode)) },
                    supportingContent = {
                        Text(stringResource(if (nativeRulesSupported) R.string.the_system_routes_by_the_rules_direct_traffic else R.string.needs_android_13_or_later))
                    },
                    trailingContent = {
                        Switch(
                            nativeRulesSupported && tunnel?.rulesNative == true,
                            { on -> change { store.setRulesNative(name, on) } },
                            Modifier.testTag("rules-native"),
                            enabled = nativeRulesSupported,
                        )
                    },
                )
            }
            item {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.everything_else_through_the_tunnel)) },
                    trailingContent = {
                        Switch(
                            list.fallback == RuleAction.PROXY,
                            { on -> change { store.setRules(name, list.copy(fallback = if (on) RuleAction.PROXY else RuleAction.DIRECT)) } },
                            Modifier.testTag("rules-fallback"),
                        )
                    },
                )
            }
            item(content = Texts.rulesHeader)
            if (list.rules.isEmpty()) item(content = Texts.rulesEmptyText)
            items(list.rules.size) { i ->
                val rule = list.rules[i]
                ListItem(
                    headlineContent = { Text(rule.prefix) },
                    supportingContent = { Text(actionText(rule.action)) },
                    modifier = Modifier.clickable { editing = i }.testTag("rule-${rule.prefix}"),
                )
            }
            item {
                Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ editing = -1 }) { Texts.addARuleText() }
                    TextButton({ loading = true }, Modifier.testTag("rules-load")) { Texts.loadFromFileOrUrl() }
                }
            }
        }
    }

    editing?.let { index ->
        val old = list.rules.getOrNull(index)
        RuleDialog(
            store, old,
            onSave = { rule ->
                val rules = if (old == null) list.rules + rule else list.rules.toMutableList().also { it[index] = rule }
                change { store.setRules(name, list.copy(rules = rules)); editing = null }
            },
            onDelete = { change { store.setRules(name, list.copy(rules = list.rules - old!!)); editing = null } },
            onDismiss = { editing = null },
        )
    }
    if (loading) {
        LoadDialog(
            onUrl = { url, action ->
                loading = false
                change {
                    val text = withContext(Dispatchers.IO) { store.rules.download(url) }
                    addList(text, action)
                }
            },
            onFile = { uri, action ->
                loading = false
                change {
                    val text = withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
                    }
                    addList(text, action)
                }
            },
            onDismiss = { loading = false },
        )
    }
    message?.let {
        AlertDialog(
            onDismissRequest = { message = null },
            title = Texts.rulesTitleDialog,
            text = { Text(it, Modifier.testTag("rules-message")) },
            confirmButton = { TextButton({ message = null }, content = Texts.okButton) },
        )
    }
}

@Composable
private fun actionText(action: RuleAction) =
    stringResource(if (action == RuleAction.DIRECT) R.string.direct else R.string.through_the_tunnel)

/** Direct or through the tunnel, as two chips under the action's label. */
@Composable
private fun ActionChoice(action: RuleAction, onChange: (RuleAction) -> Unit) {
    Column {
        Text(stringResource(R.string.action))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (a in RuleAction.entries) {
                FilterChip(action == a, { onChange(a) }, { Text(actionText(a)) }, Modifier.testTag("action-${a.word}"))
            }
        }
    }
}

/** Add a rule ([old] null) or edit one; a prefix the codec refuses shows its message. */
@Composable
private fun RuleDialog(
    store: TunnelStore,
    old: Rule?,
    onSave: (Rule) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    var prefix by remember { mutableStateOf(old?.prefix.orEmpty()) }
    var action by remember { mutableStateOf(old?.action ?: RuleAction.DIRECT) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { if (old == null) Texts.addARuleText() else Text(stringResource(R.string.edit_a_rule)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    prefix, { prefix = it; error = null },
                    Modifier.testTag("rule-prefix"),
                    label = Texts.prefixText,
                    supportingText = error?.let { { Text(it, Modifier.testTag("rule-error")) } } ?: Texts.prefixHelpText,
                    isError = error != null,
                    singleLine = true,
                )
                ActionChoice(action) { action = it }
            }
        },
        confirmButton = {
            TextButton({
                val rule = Rule(prefix.trim(), action)
                error = runCatching { store.rules.check(rule) }.exceptionOrNull()?.let { it.message ?: it.toString() }
                if (error == null) onSave(rule)
            }, Modifier.testTag("rule-save"), content = Texts.saveButton)
        },
        dismissButton = {
            Row {
                if (old != null) TextButton(onDelete, Modifier.testTag("rule-delete"), content = Texts.deleteRuleButton)
                TextButton(onDismiss, content = Texts.cancelButton)
            }
        },
    )
}

/** A list of prefixes from an https URL or a chosen file, added with one action. */
@Composable
private fun LoadDialog(
    onUrl: (String, RuleAction) -> Unit,
    onFile: (android.net.Uri, RuleAction) -> Unit,
    onDismiss: () -> Unit,
) {
    var url by remember { mutableStateOf("") }
    var action by remember { mutableStateOf(RuleAction.DIRECT) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { onFile(it, action) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Texts.loadFromFileOrUrlDialog,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.add_a_list_of_prefixes_one_a_line_to_the_rules))
                OutlinedTextField(url, { url = it }, Modifier.testTag("load-url"), label = Texts.fileOrUrlHelpText, singleLine = true)
                ActionChoice(action) { action = it }
                TextButton({ pick.launch(arrayOf("*/*")) }, Modifier.testTag("load-file"), content = Texts.chooseFileButton)
            }
        },
        confirmButton = {
            TextButton({ onUrl(url.trim(), action) }, Modifier.testTag("load-url-go"), enabled = url.isNotBlank(), content = Texts.loadButton)
        },
        dismissButton = { TextButton(onDismiss, content = Texts.cancelDialogButton) },
    )
}
