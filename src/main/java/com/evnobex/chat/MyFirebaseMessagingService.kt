/*
 * Turns each incoming Firebase Cloud Messaging message into a high-priority notification that
 * opens MainActivity when tapped. onMessageReceived takes the title and body from the data map,
 * falling back to fixed texts when a key is absent. It then hands them to showNotification, which
 * builds the tap intent, creates the channel on Android 8+ and posts. The channel id string is
 * written both in the builder and in the channel, so the two must change together. onNewToken only
 * defers to the superclass, so the token is not stored here.
 */
package com.evnobex.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    // title and body are read from the data payload
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val title = data["title"] ?: "New Notification"
        val body  = data["body"]  ?: "You have a new message"

        showNotification(title, body)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    private fun showNotification(title: String, message: String) {
        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Keeps the low 32 bits of the current milliseconds, so notifications posted at different
        // moments get different ids and stack rather than replace one another.
        val notificationId = System.currentTimeMillis().toInt()
        // The id is also the request code, so each notification gets its own intent, which
        // FLAG_ONE_SHOT lets be sent once; a shared one would be spent by the first tap. Android
        // 12+ targets must set a mutability flag.
        val pi = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, "evnobex_channel")
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // reset the importance the user has chosen for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "evnobex_channel",
                "Evnobex Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Evnobex chat and room alerts"
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
        }

        nm.notify(notificationId, builder.build())
    }
}
