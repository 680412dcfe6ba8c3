/*
 * Checks a login id and password against the users collection and, on a match, saves the id before
 * calling onLoginSuccess. Both fields are local remembered state. The button trims the id, reads
 * users/{id} once, and reports each outcome with a toast. Registration is left to the caller
 * through onNavigateToRegister.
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
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, onNavigateToRegister: () -> Unit) {
    // Kept exactly as typed; trimming happens only when the button is pressed, so the field still
    // shows any spaces.
    var loginId by remember { mutableStateOf("") }
    // Never trimmed, so spaces count as part of the password, the same as when ChangePassScreen
    // stores one.
    var password by remember { mutableStateOf("") }
    val context = LocalContext.current

    // Same gradient as ChangePassScreen and ReferralPage; the card is centred in the padded Box.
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
                    text = "Welcome to Evnobex",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFF0D47A1)
                )
                Text(
                    text = "Log in to continue",
                    fontSize = 14.sp,
                    color = Color.DarkGray,
                    modifier = Modifier.padding(top = 4.dp, bottom = 16.dp)
                )

                // Has no visual transformation, so the id stays readable while typing.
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

                Spacer(modifier = Modifier.height(16.dp))

                // The click runs in order: trim the id, reject empty input, read users/{id}, then
                // compare the stored password exactly. Only a full match saves the id and leaves
                // the screen.
                Button(
                    onClick = {
                        val id = loginId.trim()
                        if (id.isEmpty() || password.isEmpty()) {
                            // A blank id such as "   " trims to empty and also lands here.
                            Toast.makeText(context, "Please enter your login ID and password", Toast.LENGTH_SHORT).show()
                            // Leaves the click lambda before any read is started.
                            return@Button
                        }
                        FirebaseFirestore.getInstance().collection("users").document(id)
                            .get()
                            .addOnSuccessListener { doc ->
                                if (!doc.exists()) {
                                    // Kept separate from the wrong-password case, unlike
                                    // ChangePassScreen, which uses one message for both.
                                    Toast.makeText(context, "No account with this login ID", Toast.LENGTH_SHORT).show()
                                } else if (doc.getString("password") != password) {
                                    Toast.makeText(context, "Wrong password", Toast.LENGTH_SHORT).show()
                                } else {
                                    // MainActivity reads the saved id back in onLoginSuccess.
                                    SharedPreferencesHelper.saveLoginId(context, id)
                                    // The trimmed id is the one stored; for example, " ab12 " is
                                    // saved as "ab12".
                                    onLoginSuccess()
                                }
                            }
                            .addOnFailureListener {
                                // A failed read shows the exception's message; if that message is
                                // null, the template prints "null".
                                Toast.makeText(context, "Login failed: ${it.message}", Toast.LENGTH_SHORT).show()
                            }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Login")
                }

                // Only forwards the click; the switch to the registration screen is the caller's
                // work.
                TextButton(onClick = onNavigateToRegister) {
                    Text("Register")
                }
            }
        }
    }
}
