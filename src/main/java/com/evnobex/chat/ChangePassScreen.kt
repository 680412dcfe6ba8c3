/*
 * Lets the logged-in user replace the password stored in their users document. The login id is
 * read from SharedPreferencesHelper on each composition. The Update button reads users/{loginId},
 * compares its password field with what was typed, and only on a match writes the new value and
 * pops back. Both fields are local remembered state, so they start empty each time the screen is
 * opened.
 */
package com.evnobex.chat

import android.widget.Toast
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun ChangePassScreen(navController: NavController) {
    // Holds the raw typed text; the password transformation below only changes how it is drawn.
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Used both for the preference read just below and for every toast the button shows.
    val context = LocalContext.current
    // As in PremiumScreen, a missing login id reads the document "unknown", which matches nothing.
    val loginId = SharedPreferencesHelper.getLoginId(context) ?: "unknown"

    // Same gradient and centred-card layout as LoginScreen; only the back button sits outside the
    // card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFFBBDEFB), Color(0xFF81D4FA), Color(0xFFB2EBF2))
                )
            )
            .padding(24.dp)
    ) {
        // Aligned TopStart in the Box, so it stays above the centred card rather than inside it;
        // pressing it leaves without writing anything.
        IconButton(
            onClick = { navController.popBackStack() },
            modifier = Modifier.align(Alignment.TopStart)
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = MaterialTheme.colorScheme.primary
            )
        }

        // With fillMaxWidth and the Box's 24dp padding, the card spans the screen width minus 24dp
        // on each side.
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f)),
            elevation = CardDefaults.cardElevation(10.dp),
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
        ) {
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Change Password",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFF0D47A1)
                )
                Spacer(modifier = Modifier.height(16.dp))

                OutlinedTextField(
                    value = currentPassword,
                    onValueChange = { currentPassword = it },
                    textStyle = LocalTextStyle.current.copy(color = Color.Black),
                    label = { Text("Current Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Any non-empty value is accepted as the new password. Nothing is trimmed, so
                // leading or trailing spaces become part of it.
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    textStyle = LocalTextStyle.current.copy(color = Color.Black),
                    label = { Text("New Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(16.dp))

                // A check runs in three steps: both fields must be non-empty, then users/{loginId}
                // is read, then the password field is updated. Each step starts only after the
                // previous one succeeded. A failed read or write has no listener here, so the
                // screen simply stays as it is.
                Button(
                    onClick = {
                        if (currentPassword.isEmpty() || newPassword.isEmpty()) {
                            Toast.makeText(context, "Please fill in both passwords", Toast.LENGTH_SHORT).show()
                            // Leaves only the click lambda, before any Firestore call is made.
                            return@Button
                        }
                        val userRef = FirebaseFirestore.getInstance().collection("users").document(loginId)
                        userRef.get().addOnSuccessListener { doc ->
                            if (!doc.exists() || doc.getString("password") != currentPassword) {
                                // A missing document and a wrong current password give the same
                                // message. The compare is exact and case-sensitive, so "Abc" does
                                // not match "abc".
                                Toast.makeText(context, "Current password is wrong", Toast.LENGTH_SHORT).show()
                            } else {
                                // The write happens only after the comparison passed. popBackStack
                                // waits for the write to succeed, so a failed write leaves the
                                // user here with both fields still filled.
                                userRef.update("password", newPassword).addOnSuccessListener {
                                    Toast.makeText(context, "Password changed", Toast.LENGTH_SHORT).show()
                                    navController.popBackStack()
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Update Password")
                }
            }
        }
    }
}
