package com.evnobex.chat

/**
 * One user's referral counts, as the admin leaderboard shows them.
 */
data class ReferralStat(
    val userId: String,
    val total: Int,
    val premium: Int,
    val rewardGiven: Boolean
)
