/*
 * Shows the user's referral code and, once loaded, their referral counts. A LaunchedEffect keyed
 * on loginId reads users/{loginId} once and builds a ReferralStat from three fields. Until then
 * only the header and the code box are drawn; ReferralCard appears when the stat arrives. The page
 * only reads and never changes the referral fields.
 */
package com.evnobex.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun ReferralPage(navController: NavController, loginId: String) {
    // Null until users/{loginId} is read; a missing document shows zero counts.
    var stat by remember { mutableStateOf<ReferralStat?>(null) }

    // Keyed on loginId, so a different id starts a new read. The effect only starts the read; the
    // success callback, not the coroutine, sets stat.
    LaunchedEffect(loginId) {
        // A failed read has no listener, so stat stays null and no card is shown. On success,
        // getLong is null for an absent field, so each count falls back to 0.
        FirebaseFirestore.getInstance().collection("users").document(loginId)
            .get()
            .addOnSuccessListener { doc ->
                stat = ReferralStat(
                    userId = loginId,
                    total = (doc.getLong("referrals") ?: 0).toInt(),
                    premium = (doc.getLong("premiumReferrals") ?: 0).toInt(),
                    rewardGiven = doc.getBoolean("referralRewardGiven") ?: false
                )
            }
    }

    // Same gradient as the login and password screens, but with 16dp padding and no card around
    // the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFFBBDEFB), Color(0xFF81D4FA), Color(0xFFB2EBF2))
                )
            )
            .padding(16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // align(Alignment.Start) overrides the column's centring for this button alone;
            // popBackStack returns to whichever screen navigated here.
            IconButton(
                onClick = { navController.popBackStack() },
                modifier = Modifier
                    .align(Alignment.Start)
                    .padding(bottom = 16.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Back",
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            Text(
                text = "Invite Friends",
                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold),
                color = Color.Black,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(20.dp))

            // The login id is the code: registration looks the entered code up as users/{code}.
            Column(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(12.dp))
                    .padding(16.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Your referral code", color = MaterialTheme.colorScheme.onSurface)
                // Drawn exactly as passed in, with no case change, since the code has to match the
                // document id.
                Text(
                    text = loginId,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF0D47A1)
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Friends enter it as their referral code when they register.",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center
                )
            }

            // Below this gap, ReferralCard appears only once stat is set; before the read returns,
            // the page ends here.
            Spacer(modifier = Modifier.height(20.dp))

            // The same card the admin leaderboard shows for this user.
            stat?.let { ReferralCard(it) }
        }
    }
}
