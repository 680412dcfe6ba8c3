/*
 * Checks what the app sets up around its screens: Firebase data messages turned into notifications
 * that open MainActivity, the sign-in and token request at launch, the secure window and
 * permission requests, and the one-time notification question. receive() passes a message through
 * firebase-messaging's own broadcast processor and then builds and starts the service the library
 * picked, so the manifest's intent filter is exercised too. Work that comes back from Firebase is
 * waited for with poll(), which idles the main looper until a condition holds.
 */
package com.evnobex.chat

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartupServicesTest {
    // MainActivity's compose content runs on the test's clock, so its animations don't keep the looper busy.
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Each test starts from TestApp.reset; the notification-question test also clears its prefs
     * itself before each answer.
     */
    @Before fun setUp() = TestApp.reset()

    /** Idles the main looper until [done] holds, for work that Firebase threads hand back to it. */
    private fun poll(done: () -> Boolean) {
        // Waits at most ten seconds of wall time, idling and sleeping 20 ms between checks so
        // other threads can run; if done still fails, the assertion reports "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    /** Hands a data message to the app as firebase-messaging does and waits for its notification. */
    private fun receive(vararg data: Pair<String, String>): Notification {
        val app = TestApp.app
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Notifications already posted are kept, so the new one can be picked out when a test
        // receives more than one.
        val before = nm.allNotifications
        // The intent is the c2dm receive action addressed to this package, and each pair becomes a
        // string extra.
        val message = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        data.forEach { (k, v) -> message.putExtra(k, v) }
        FcmBroadcastProcessor(app).process(message.addFlags(Intent.FLAG_RECEIVER_FOREGROUND))
        ShadowLooper.idleMainLooper()
        // The processor answers by starting a service, taken here from the application's queue of
        // started services.
        val event = shadowOf(app).nextStartedService
        assertEquals("com.google.firebase.MESSAGING_EVENT", event.action)
        // The library found the service through the manifest's intent filter.
        assertEquals(MyFirebaseMessagingService::class.java.name, event.component?.className)
        // Robolectric only records started services, so the test builds the service from that
        // intent and gives it one start command.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, event).create().startCommand(0, 1)
        poll { nm.allNotifications.size > before.size }
        return nm.allNotifications.first { it !in before }
    }

    @Test fun dataMessagePostsNotificationThatOpensMainActivity() {
        val n = receive("title" to "Room open", "body" to "Join now")
        // Notifications go to evnobex_channel and carry the message's title and body.
        assertEquals("evnobex_channel", n.channelId)
        assertEquals("Room open", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Join now", n.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(n.contentIntent)
        assertTrue(open.isActivity)
        assertEquals(MainActivity::class.java.name, open.savedIntent.component!!.className)

        // A message with neither title nor body gets the default title and text.
        val plain = receive("other" to "x")
        assertEquals("New Notification", plain.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("You have a new message", plain.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun eachNotificationOpensTheAppOnItsOwnTap() {
        val first = receive("title" to "One")
        val second = receive("title" to "Two")
        // Both intents start MainActivity in turn, so posting the second notification left the
        // first one's intent usable.
        first.contentIntent.send()
        second.contentIntent.send()
        val app = shadowOf(TestApp.app)
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test fun startSignsInAndAsksForTheTokenWhoseFailureIsLogged() {
        TestApp.launch().use { scenario ->
            poll { ShadowLog.getLogsForTag("FCM").any { it.msg == "Fetching token failed" } }
            assertTrue(ShadowLog.getLogsForTag("Auth").any { it.msg == "Signed in anonymously" })
            assertTrue(FirebaseApp.getApps(TestApp.app).isNotEmpty())
            assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
            // setAutoInitEnabled(true) is stored, not merely the default.
            assertEquals(true, TestApp.app.getSharedPreferences("com.google.firebase.messaging", 0).all["auto_init"])
            scenario.onActivity {
                // The launched window has FLAG_SECURE set.
                assertNotEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
                val request = shadowOf(it).lastRequestedPermission
                // At start the activity asks for all five permissions in one request with code
                // 1001.
                assertEquals(1001, request.requestCode)
                assertEquals(
                    listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS),
                    request.requestedPermissions.toList()
                )
            }
        }
    }

    @Test fun notificationQuestionIsAskedOnceWhicheverAnswer() {
        val prefs = TestApp.app.getSharedPreferences("evnobex_prefs", 0)
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            // The prefs are cleared for each answer, so the question shows again.
            prefs.edit().clear().commit()
            // Shown dialogs pile up across launches, so counts are compared with the count from
            // before.
            val shown = ShadowDialog.getShownDialogs().size
            TestApp.launch().use { scenario ->
                rule.waitForIdle()
                assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
                val dialog = ShadowDialog.getShownDialogs().last() as AlertDialog
                assertEquals("Enable Notifications", shadowOf(dialog).title)
                dialog.getButton(button).performClick()
                rule.waitForIdle()
                // Either answer records that the question was asked.
                assertTrue(prefs.getBoolean("asked_notification_permission", false))
                // Only yes leads to a request for POST_NOTIFICATIONS alone, with code 1002.
                if (button == DialogInterface.BUTTON_POSITIVE) scenario.onActivity {
                    val request = shadowOf(it).lastRequestedPermission
                    assertEquals(1002, request.requestCode)
                    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
                }
            }
            // A restart doesn't ask again.
            TestApp.launch().use {
                rule.waitForIdle()
                // The relaunch shows no new dialog.
                assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
            }
        }
    }
}
