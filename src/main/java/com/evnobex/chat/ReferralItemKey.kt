/*
 * Builds a list item key by passing the index and its ReferralStat to the supplied key function.
 */
package com.evnobex.chat

internal class ReferralItemKey(
	private val key: (Int, Any) -> Any,
	private val items: List<ReferralStat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
