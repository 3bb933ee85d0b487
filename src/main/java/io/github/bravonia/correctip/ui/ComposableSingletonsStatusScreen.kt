/*
 * Holds the status screen's fixed Compose lambdas for icons, list headers and button labels. Each
 * is created once, as a property of one object, so every call site passes the same instance. None
 * captures state; each reads only a string resource or a Material icon.
 */
package io.github.bravonia.correctip.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.bravonia.correctip.R

internal object ComposableSingletonsStatusScreen {
    /**
     * The content description uses the tunnels string, so screen readers announce that label
     * instead of a generic back label.
     */
    val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.tunnels),
        )
    }

    val deleteIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.delete),
        )
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed straight to a lazy list's item slot.
     */
    val statusHeader: @Composable LazyItemScope.() -> Unit = {
        Header(stringResource(R.string.status))
    }

    val rulesHeader: @Composable LazyItemScope.() -> Unit = {
        Header(stringResource(R.string.rules))
    }

    val enableRulesText: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.enable_rules))
    }

    val rulesText: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.rules))
    }

    /**
     * A null description marks the arrow as decorative, so accessibility services skip it.
     */
    val arrowRightIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
        )
    }

    val logHeader: @Composable LazyItemScope.() -> Unit = {
        Header(stringResource(R.string.log))
    }

    /**
     * The RowScope receiver places the icon and the text side by side, with 8dp padding between
     * them.
     */
    val shareLogContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = null)
        Text(
            text = stringResource(R.string.share_the_log),
            modifier = Modifier.padding(start = 8.dp),
        )
    }

    /**
     * RowScope receivers here match the content slot of Material buttons.
     */
    val deleteText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.delete))
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }
}
