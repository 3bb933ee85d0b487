/*
 * Renders one log record, picked by index from the list, as a single small monospace line in a
 * lazy list.
 */
package io.github.bravonia.correctip.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import io.github.bravonia.correctip.model.LogRecord

@Composable
internal fun LazyItemScope.StatusLogItem(items: List<LogRecord>, index: Int) {
    // The index must lie within items or this lookup throws.
    val record = items[index]
    // Fields are joined by single spaces in the order formatted time, level, message.
    Text(
        text = "${time(record.time)} ${record.level} ${record.msg}",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
    )
}
