/*
 * Lets a logged-in user pick a payment screenshot, uploads it to Firebase Storage under their
 * login ID, then records its download URL with a pending status in Firestore and returns to home.
 * The work is a chain: the picker result starts putFile, whose success asks for downloadUrl, whose
 * success writes the Firestore document, whose success navigates. Each step begins only in the
 * success listener of the one before. isUploading is the only state shared between that chain and
 * the UI: it disables the pick button and changes its label while a transfer runs.
 */
package com.evnobex.chat

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

@Composable
fun UploadProofScreen(navController: NavController) {
    val context = LocalContext.current
    // Read on every composition, not remembered; with no stored login ID the upload path and
    // document become payment_proofs/unknown and uploads/unknown.
    val loginId = SharedPreferencesHelper.getLoginId(context) ?: "unknown"
    // remember keeps the flag across recompositions, so the callbacks below can flip it and redraw
    // the button.
    var isUploading by remember { mutableStateOf(false) }

    // A cancelled pick gives null and changes nothing.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // One proof per user: a new upload replaces the old file and uploads/{loginId}.
            val fileRef = FirebaseStorage.getInstance().reference.child("payment_proofs/$loginId")
            // Set before putFile starts so the button is disabled at once, and a second pick
            // cannot begin another upload of the same path mid-transfer.
            isUploading = true
            fileRef.putFile(uri).addOnSuccessListener {
                fileRef.downloadUrl.addOnSuccessListener { downloadUrl ->
                    // AdminPanel reads uploadedAt as epoch millis and lists the "pending" ones.
                    FirebaseFirestore.getInstance().collection("uploads").document(loginId)
                        .set(mapOf(
                            "fileUrl" to downloadUrl.toString(),
                            "uploadedAt" to System.currentTimeMillis(),
                            "status" to "pending"
                        ))
                        .addOnSuccessListener {
                            // Cleared only after the Firestore write succeeds, so the button stays
                            // disabled until the whole chain has finished.
                            isUploading = false
                            Toast.makeText(context, "Payment proof uploaded. Please wait for approval.", Toast.LENGTH_LONG).show()
                            // Navigation runs from the Firestore success listener, so the user
                            // leaves only once the pending entry exists.
                            navController.navigate("home") {
                                // Drops premium, upi_payment and upload_proof, and the old home.
                                popUpTo("home") { inclusive = true }
                            }
                        }
                }
            }.addOnFailureListener {
                // Re-enables the button so the user can pick and try again.
                isUploading = false
                Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The gradient fills the whole screen behind the padded column.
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
            // Pops one back-stack entry; while an upload runs this stays enabled, and the success
            // callback can still navigate afterwards.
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
                text = "Upload Payment Proof",
                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold),
                color = Color.Black,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = "Choose the screenshot of your UPI payment. An admin will check it and activate Premium.",
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(12.dp))
                    .padding(16.dp)
                    .fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(30.dp))

            Button(
                onClick = { imagePickerLauncher.launch("image/*") },
                enabled = !isUploading,
                modifier = Modifier.fillMaxWidth().padding(8.dp).height(45.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFC107))
            ) {
                // The label follows isUploading, so it reads Uploading... for exactly as long as
                // the button is disabled.
                Text(if (isUploading) "Uploading..." else "Choose Image", fontSize = 18.sp, color = Color.Black)
            }
        }
    }
}
