package com.evnobex.chat

internal class ReferralItemType(
	private val items: List<ReferralStat>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is read only for its bounds check; no content type is used
        items[index]
        // Null puts every referral item under the same content type.
        return null
    }
}
