/*
 * Orders ReferralStat entries from highest premium to lowest by swapping the compared arguments.
 */
package com.evnobex.chat

internal class ReferralPremiumDescending : Comparator<ReferralStat> {
    override fun compare(a: ReferralStat, b: ReferralStat): Int =
        compareValues(b.premium, a.premium)
}
