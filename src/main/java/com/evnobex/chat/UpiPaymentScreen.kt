/*
 * Tells the user how to pay for premium through UPI outside the app, and leads on to the proof
 * upload screen. Nothing is paid, checked or saved here. The screen only draws fixed text, pops
 * the back stack from the arrow and navigates to the upload_proof route from the button. The
 * layout is one scrolling column on a gradient background, with the steps in a rounded panel.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

/**
 * Takes only the NavController and keeps no state, so recomposition always redraws the same
 * content.
 */
@Composable
fun UpiPaymentScreen(navController: NavController) {

    // Same three-stop gradient as the registration screen.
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
        // verticalScroll keeps the steps and the button reachable on short screens or with large
        // font sizes.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // popBackStack returns to the previous destination; its Boolean result is ignored
            // here.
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
                text = "Pay with UPI",
                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold),
                color = Color.Black,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(20.dp))

            // Payment happens outside the app; premium comes only when an admin approves the proof.
            Column(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(12.dp))
                    .padding(16.dp)
                    .fillMaxWidth()
            ) {
                // Fixed text only: the payee ID and the 30-day length shown are not read from or
                // checked against anything in this screen.
                val steps = listOf(
                    "1. Open any UPI app (Google Pay, PhonePe, Paytm, BHIM).",
                    "2. Pay the premium amount to the UPI ID: evnobex@upi",
                    "3. Take a screenshot of the successful payment.",
                    "4. Upload the screenshot on the next screen.",
                    "5. An admin checks it and activates Premium for 30 days."
                )
                steps.forEach { step ->
                    Text(
                        text = step,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(vertical = 6.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(30.dp))

            // navigate throws if the graph holds no destination with the route upload_proof, so
            // this name must match the registered one. RoundedCornerShape(50) means 50 percent,
            // which gives fully round ends at any height.
            Button(
                onClick = { navController.navigate("upload_proof") },
                modifier = Modifier.fillMaxWidth().padding(8.dp).height(45.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFC107))
            ) {
                Text("Upload Payment Proof", fontSize = 18.sp, color = Color.Black)
            }
        }
    }
}
