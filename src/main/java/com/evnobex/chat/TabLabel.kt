/*
 * Produces the label for one tab of a filter row, reading the live count for that tab's status so
 * the label recomposes when the count changes.
 */
package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class TabLabel(
	private val index: Int,
	private val pendingCount: MutableState<Int>,
	private val approvedCount: MutableState<Int>,
	private val rejectedCount: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Index 0, and any index outside 1 to 3, shows "All" with no count.
        val text = when (index) {
            1 -> "Pending (${pendingCount.value})"
            2 -> "Approved (${approvedCount.value})"
            3 -> "Rejected (${rejectedCount.value})"
            else -> "All"
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}
