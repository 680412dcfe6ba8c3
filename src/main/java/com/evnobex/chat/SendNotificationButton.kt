/*
 * Renders the Send button of a notification dialog. The button checks the text and login id,
 * writes a document to the system_notifications Firestore collection and reports the outcome in a
 * toast. All inputs are MutableState objects owned by the caller, so clearing them here also
 * updates the dialog. On success the dialog closes and the fields reset, with the login id set
 * back to "everyone". On failure the fields keep what was typed, so the user can send again.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore

internal class SendNotificationButton(
	private val db: FirebaseFirestore,
	private val context: Context,
	private val notifText: MutableState<String>,
	private val notifLoginId: MutableState<String>,
	private val notifLink: MutableState<String>,
	private val showNotifDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = {
            if (notifText.value.isNotBlank() && notifLoginId.value.isNotBlank()) {
                val notifMap = mapOf(
                    "text" to notifText.value,
                    "link" to notifLink.value,
                    "loginId" to notifLoginId.value,
                    "timestamp" to System.currentTimeMillis(),
                    "readBy" to emptyList<String>()
                )
                db.collection("system_notifications")
                    .add(notifMap)
                    .addOnSuccessListener {
                        Toast.makeText(context, "✅ Notification Sent", Toast.LENGTH_SHORT).show()
                        showNotifDialog.value = false
                        notifText.value = ""
                        notifLink.value = ""
                        notifLoginId.value = "everyone"
                    }
                    .addOnFailureListener {
                        Toast.makeText(context, "❌ Failed: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            } else {
                Toast.makeText(context, "Please fill required fields", Toast.LENGTH_SHORT).show()
            }
        }) {
            Text("Send")
        }
    }
}
