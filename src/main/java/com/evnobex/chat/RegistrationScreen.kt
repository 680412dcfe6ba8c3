/*
 * Lets a new user create an account as a Firestore document in the users collection, whose ID is
 * the chosen login ID. The three inputs live in remembered Compose state. Register trims the ID
 * and referral code, rejects an empty ID or password, then chains asynchronous reads: first the
 * ID's own document, to refuse a taken ID, then the referrer's document, but only when a code was
 * typed. Both branches end in the createUser lambda, which writes the new user and, once that
 * write succeeds, raises the referrer's count, shows a toast and calls onRegisterSuccess.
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * onRegisterSuccess fires only after the new user's document is saved; onNavigateUp is tied
 * straight to the Back button and writes nothing.
 */
@Composable
fun RegistrationScreen(onRegisterSuccess: () -> Unit, onNavigateUp: () -> Unit) {
    // remember keeps these values across recomposition but not across a configuration change such
    // as rotation, where the fields start empty again.
    var loginId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var referralCode by remember { mutableStateOf("") }
    val context = LocalContext.current

    // Same three-stop gradient as the payment screen, behind a centred, slightly translucent card.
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
                    text = "Create Account",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFF0D47A1)
                )
                Spacer(modifier = Modifier.height(16.dp))

                OutlinedTextField(
                    value = loginId,
                    onValueChange = { loginId = it },
                    textStyle = LocalTextStyle.current.copy(color = Color.Black),
                    label = { Text("Login ID") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    textStyle = LocalTextStyle.current.copy(color = Color.Black),
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = referralCode,
                    onValueChange = { referralCode = it },
                    textStyle = LocalTextStyle.current.copy(color = Color.Black),
                    label = { Text("Referral Code (Optional)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(16.dp))

                // The ID is trimmed, so " bob " becomes document "bob", while the password is
                // checked and stored exactly as typed, spaces included.
                Button(
                    onClick = {
                        val id = loginId.trim()
                        val code = referralCode.trim()
                        if (id.isEmpty() || password.isEmpty()) {
                            // The early return leaves the click handler before any Firestore call
                            // is made.
                            Toast.makeText(context, "Please enter a login ID and password", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        val users = FirebaseFirestore.getInstance().collection("users")
                        users.document(id).get().addOnSuccessListener { existing ->
                            if (existing.exists()) {
                                // A taken ID stops here with nothing written.
                                Toast.makeText(context, "This login ID is already taken", Toast.LENGTH_SHORT).show()
                                return@addOnSuccessListener
                            }
                            // Receives either null or a code whose document was just found to
                            // exist, since the two calls below pass nothing else. Every new
                            // account starts with premium off, both referral counters at 0 and no
                            // reward given.
                            val createUser = { referredBy: String? ->
                                val user = mutableMapOf<String, Any>(
                                    "password" to password,
                                    "is_premium" to false,
                                    "referrals" to 0,
                                    "premiumReferrals" to 0,
                                    "referralRewardGiven" to false
                                )
                                // approveUser reads referredBy to credit the referrer's premiumReferrals.
                                if (referredBy != null) user["referredBy"] = referredBy
                                users.document(id).set(user).addOnSuccessListener {
                                    // The referrer is credited only after the new user's save
                                    // succeeds. FieldValue.increment(1) adds on the server, so two
                                    // sign-ups with the same code at once both count, taking 3 to
                                    // 5 rather than 4.
                                    if (referredBy != null) {
                                        users.document(referredBy).update("referrals", FieldValue.increment(1))
                                    }
                                    // The toast and navigation do not wait for the referrer's
                                    // update to complete, and they do not check whether it worked.
                                    Toast.makeText(context, "Registered! Please log in.", Toast.LENGTH_SHORT).show()
                                    onRegisterSuccess()
                                }
                            }
                            // With no code the second lookup is skipped and the account is written
                            // at once.
                            if (code.isEmpty()) {
                                createUser(null)
                            } else {
                                // An unknown code is ignored: the account is made without a referrer.
                                users.document(code).get().addOnSuccessListener { referrer ->
                                    createUser(if (referrer.exists()) code else null)
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Register")
                }

                // Leaving here discards whatever was typed.
                TextButton(onClick = onNavigateUp) {
                    Text("Back")
                }
            }
        }
    }
}
