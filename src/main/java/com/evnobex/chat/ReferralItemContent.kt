/*
 * Draws the referral card for one list position, passing true as its second argument only for the
 * first item.
 */
package com.evnobex.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ReferralItemContent(
	private val items: List<ReferralStat>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        ReferralCard(items[index], index == 0)
    }
}
