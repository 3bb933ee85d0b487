/*
 * Holds the fixed, state-free pieces of the rules screen and its dialogs as composable lambdas:
 * titles, icons, button labels, help text and list items. Each lambda is stored in a val, so it is
 * built once and the same instance is passed to every caller. All visible text comes from string
 * resources, so it follows the device locale.
 */
package io.github.bravonia.correctip.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.bravonia.correctip.R

/**
 * Kotlin initializes the object on first access, and each val is set only once after that.
 */
internal object ComposableSingletonsRulesScreen {
    val rulesTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.rules))
    }
    /**
     * The auto-mirrored arrow flips for right-to-left layouts, and its content description gives
     * screen readers the "done" label.
     */
    val doneIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.done))
    }
    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_a_rule))
    }
    val addARuleText: @Composable () -> Unit = {
        Text(stringResource(R.string.add_a_rule))
    }
    val loadFromFileOrUrl: @Composable () -> Unit = {
        Text(stringResource(R.string.load_from_file_or_url))
    }
    /**
     * The LazyItemScope receiver lets this be passed straight as the content of a lazy list item.
     */
    val rulesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.rules), Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
    }
    /**
     * Any test that finds the empty-list message by the "rules-empty" tag depends on this exact
     * string.
     */
    val rulesEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.no_rules_yet), Modifier.padding(16.dp).testTag("rules-empty"),
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    /**
     * This is a separate instance from rulesTitle even though both show the same text.
     */
    val rulesTitleDialog: @Composable () -> Unit = {
        Text(stringResource(R.string.rules))
    }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, where this label is
     * meant to go.
     */
    val okButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
    val prefixText: @Composable () -> Unit = {
        Text(stringResource(R.string.prefix))
    }
    val prefixHelpText: @Composable () -> Unit = {
        Text(stringResource(R.string.a_prefix_or_an_address_as_10_0_0_0_8))
    }
    /**
     * The error color sets this action apart from the neutral save and cancel labels.
     */
    val deleteRuleButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_rule), color = MaterialTheme.colorScheme.error)
    }
    val saveButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    val loadFromFileOrUrlDialog: @Composable () -> Unit = {
        Text(stringResource(R.string.load_from_file_or_url))
    }
    val fileOrUrlHelpText: @Composable () -> Unit = {
        Text(stringResource(R.string.a_file_or_an_https_url))
    }
    val chooseFileButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.choose_file))
    }
    val loadButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.load))
    }
    val cancelDialogButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
