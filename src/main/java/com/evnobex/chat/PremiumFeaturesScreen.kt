/*
 * Shows a premium upgrade screen that lists paid features, counts down to an offer deadline and
 * sends the user to payment unless an earlier purchase request is still pending. On first
 * composition, PremiumScreen reads the user's upload document and an active banner document from
 * Firestore. It stores the results in remembered state, so the UI recomposes when the callbacks
 * fire. The same effect then loops and refreshes the countdown text every minute until leaving
 * composition cancels it. FeatureItem draws one row of the feature list.
 */
package com.evnobex.chat

import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

@Composable
fun PremiumScreen(navController: NavController) {
    // Remembered so the column keeps its scroll position across recompositions.
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    // Without a login id, the literal "unknown" becomes the document id, so the status lookup
    // reads uploads/unknown.
    val loginId = SharedPreferencesHelper.getLoginId(context) ?: "unknown"
    val firestore = FirebaseFirestore.getInstance()
    // Stays null until the Firestore read succeeds on an existing document; while it is null, the
    // Upgrade button goes straight to payment.
    var uploadStatus by remember { mutableStateOf<String?>(null) }
    // Empty until the first pass of the countdown loop assigns it.
    var timeRemaining by remember { mutableStateOf("") }
    // While this is null, the banner image is not composed at all.
    var bannerUrl by remember { mutableStateOf<String?>(null) }

    // Fetch upload status and banner
    LaunchedEffect(Unit) {
        // The get is asynchronous and its listener only assigns state, so the effect does not wait
        // for it before starting the countdown loop below.
        firestore.collection("uploads")
            .document(loginId)
            .get()
            .addOnSuccessListener { document ->
                if (document.exists()) {
                    // getString gives null when the field is missing, which leaves the status
                    // null.
                    uploadStatus = document.getString("status")
                }
            }

        // Runs alongside the status read; a missing document or field yields a null URL and so no
        // banner.
        firestore.collection("buybanner").document("active")
            .get()
            .addOnSuccessListener { doc ->
                bannerUrl = doc.getString("imageUrl")
            }

        // Offer expiry date
        val expiryDateString = "31/05/2025"
        // Parsed with the device's default locale and time zone, so the deadline is the start of
        // that day in local time.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // A null parse result ends the effect before the loop and leaves the countdown text empty.
        val expiryDate = dateFormat.parse(expiryDateString) ?: return@LaunchedEffect

        // The loop has no exit of its own; it stops only when the LaunchedEffect coroutine is
        // cancelled, which delay observes.
        while (true) {
            val now = Date()
            // The difference is positive only while the deadline is still ahead.
            val diffInMillis = expiryDate.time - now.time

            // Example: 90,061,000 ms gives toDays 1, toHours 25 % 24 = 1 and toMinutes 1501 % 60 =
            // 1, so the text reads "1 days, 1 hrs, 1 min left"; seconds are dropped.
            timeRemaining = if (diffInMillis > 0) {
                val days = TimeUnit.MILLISECONDS.toDays(diffInMillis)
                val hours = TimeUnit.MILLISECONDS.toHours(diffInMillis) % 24
                val minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis) % 60
                "⏳ $days days, $hours hrs, $minutes min left"
            } else {
                "⏳ Offer expired"
            }
            // The text is refreshed once a minute, so the minutes shown can lag by up to a minute.
            delay(60000)
        }
    }

    // Gradient animation
    val infiniteTransition = rememberInfiniteTransition()
    // The offset runs from 0 to 1000 over 12 seconds and back again (Reverse). It feeds the
    // gradient's start and end points, so the background colours drift continuously.
    val offset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 12000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        )
    )

    // Main UI
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFBBDEFB),
                        Color(0xFF81D4FA),
                        Color(0xFFB2EBF2)
                    ),
                    start = Offset(0f, offset),
                    end = Offset(offset, 0f)
                )
            )
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // verticalScroll lets the content grow taller than the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Pops back to the "home" destination and keeps it on the stack; if "home" is not on
            // the back stack, popBackStack returns false and nothing changes.
            IconButton(
                onClick = {
                    navController.popBackStack("home", inclusive = false)
                },
                modifier = Modifier
                    .align(Alignment.Start)
                    .padding(bottom = 16.dp),
                content = {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Back to Home",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            )

            Text(
                text = "Evnobex Pro - Premium Features",
                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold),
                color = Color.Black,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(20.dp))

            // Feature card on the theme's surfaceVariant colour.
            Column(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(12.dp))
                    .padding(16.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Every entry is passed isPremium = true below, so each row shows the gold star.
                val features = listOf(
                    "🔒 Permanent Room Access",
                    "🔐 Lock Rooms with a Passcode",
                    "🖼 Image Sending Option",
                    "🎙 Voice Message Option",
                    "🌟 Premium Badge (Golden Star)",
                    "🎨 Colored Display Name",
                    "⚡ Priority Support",
                    "📎 File Attachments (Coming Soon)",
                    "🎬 Watch Together YouTube"
                )

                features.forEach { feature ->
                    FeatureItem(feature, isPremium = true)
                }
            }

            Spacer(modifier = Modifier.height(30.dp))

            // Call-to-action panel with a fixed diagonal gradient, unlike the animated page
            // background.
            Box(
                modifier = Modifier
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(Color(0xFF00C8B5), Color(0xFF00796B)),
                            start = Offset(0f, 0f),
                            end = Offset(1000f, 1000f)
                        ),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {

                    Text(
                        text = "Unlock Now",
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp),
                        color = Color.White,
                        textAlign = TextAlign.Center
                    )
                    // The offer countdown that the effect above refreshes.
                    Text(text = timeRemaining, color = Color.White, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(8.dp))

                    // Only the exact status "pending" blocks payment. Any other value, or null
                    // (not loaded yet, no document, or a read that never succeeded), navigates to
                    // "upi_payment".
                    Button(
                        onClick = {
                            if (uploadStatus == "pending") {
                                Toast.makeText(context, "Your old purchase request is in progression. Kindly wait.", Toast.LENGTH_LONG).show()
                            } else {
                                navController.navigate("upi_payment")
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(8.dp).height(45.dp),
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFC107)),
                        content = {
                            Text(
                                "Upgrade Now",
                                fontSize = 18.sp,
                                color = Color.Black,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = FontWeight.Medium
                                )
                            )
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Composed only once the banner URL is known; Coil loads the image. aspectRatio 2.5
            // sets the height to width / 2.5, so a 360 dp width gives 144 dp, and Crop fills that
            // box by trimming the overflow.
            bannerUrl?.let { imageUrl ->
                Spacer(modifier = Modifier.height(16.dp))
                Image(
                    painter = rememberAsyncImagePainter(imageUrl),
                    contentDescription = "Promotional Banner",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp)
                        .aspectRatio(2.5f)
                )
            }

            // Trailing space so the banner is not flush with the bottom when scrolled to the end.
            Spacer(modifier = Modifier.height(30.dp))
        }
    }
}

/**
 * Draws an icon followed by the text. isPremium picks a gold star or a lock tinted with the
 * theme's primary colour; it defaults to false, so callers must pass true to get the star.
 */
@Composable
fun FeatureItem(text: String, isPremium: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (isPremium) Icons.Filled.Star else Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (isPremium) Color(0xFFFFC107) else MaterialTheme.colorScheme.primary
        )
        // Fixed gap between the icon and the label.
        Spacer(modifier = Modifier.width(10.dp))
        // Uses the theme's onSurface colour so the label follows the theme rather than a fixed
        // colour.
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Normal),
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
