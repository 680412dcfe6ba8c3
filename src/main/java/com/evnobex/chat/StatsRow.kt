/*
 * Shows three room counters side by side, each as a line of label text built from a MutableState
 * value. Reading .value inside the composable subscribes to it, so a new count from any writer
 * redraws the row.
 */
package com.evnobex.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only reads the states. The parameters are MutableState so a caller can pass its own holders
 * straight in, but nothing here writes them.
 */
@Composable
fun StatsRow(
    totalVisitors: MutableState<Int>,
    todayMessages: MutableState<Int>,
    premiumCount: MutableState<Int>
) {
    // SpaceEvenly leaves equal gaps around the three texts, so longer numbers shift the spacing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "\uD83D\uDC65 ${totalVisitors.value} visitors",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer
        )
        Text(
            text = "\uD83D\uDCAC ${todayMessages.value} messages today",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer
        )
        Text(
            text = "\u2B50 ${premiumCount.value} premium",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer
        )
    }
}
