/*
 * Keeps the tunnels screen's fixed Compose content as lambdas stored once in an object, so callers
 * reuse the same instances; each lambda looks up its string resource when it composes, so the text
 * follows the current locale.
 */
package io.github.bravonia.correctip.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.bravonia.correctip.R

/** Shared, stateless composable lambdas used by the tunnels screen. */
internal object ComposableSingletonsTunnelsScreen {
    val tunnelsTitle: @Composable () -> Unit =
        { Text(stringResource(R.string.tunnels)) }

    /**
     * The settings string is the icon's content description, read by accessibility services.
     */
    val settingsIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Settings, stringResource(R.string.settings)) }

    val connectText: @Composable () -> Unit =
        { Text(stringResource(R.string.connect)) }

    /**
     * The RowScope receiver matches Row-based slots such as Material3 button content; connectText
     * has the same text but cannot fill those slots.
     */
    val connectButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.connect)) }

    val cancelButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }
}
