/*
 * Runs the permanent room under permanent_rooms/OWNER through two MainActivity instances at once:
 * a premium owner and a non-premium guest. The test checks both screens and the stored documents.
 * Each User seeds its user document, launches, fills the name screen and lands on home. owner()
 * then opens the room from its tile, and guest() joins through Join Chat and the passcode dialog.
 * Every state-changing step waits for idle so assertions see settled UI. messages() idles the main
 * looper so the query's success listener has run before its list is read.
 */
package com.evnobex.chat

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

// A phone's height: the room's fixed rows leave Robolectric's default 470dp none for the messages.
@Config(qualifiers = "h640dp")
@RunWith(RobolectricTestRunner::class)
class PermanentRoomTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = TestApp.reset()

    private val room = "permanent_rooms/OWNER"

    /**
     * One user's MainActivity, opened to home. Two users' activities may be open at once, so each
     * looks only at nodes in its own windows (its dialogs and menus included).
     */
    private inner class User(id: String, name: String, premium: Boolean) : AutoCloseable {
        /**
         * Set through onActivity at launch and again by recreate. The window matcher compares
         * against it, so it must be current before any node lookup.
         */
        lateinit var activity: Activity
        /**
         * Walks from a node's root view context through each ContextWrapper's baseContext. The
         * node belongs to this user only if that chain reaches this exact activity instance, which
         * also covers dialogs and popups built on the activity's context.
         */
        private val mine = SemanticsMatcher("in $id's windows") { node ->
            generateSequence((node.root as ViewRootForTest).view.context) { (it as? ContextWrapper)?.baseContext }
                .any { it === activity }
        }
        val scenario: ActivityScenario<MainActivity>

        init {
            // Premium flag plus an expiry ten days ahead (10 × 86,400,000 ms = 864,000,000 ms).
            // The guest is seeded the same way with the flag false.
            TestApp.seed("users/$id", mapOf("is_premium" to premium,
                "premium_expires_at" to System.currentTimeMillis() + 10 * 86_400_000L))
            // activity is assigned inside onActivity before text() runs on the next line, because
            // the matcher reads it.
            scenario = TestApp.launch(id).also { s -> s.onActivity { activity = it } }
            // Replacement rather than input, so whatever the name field already holds is
            // overwritten.
            text("Enter Your Name").performTextReplacement(name)
            click("Continue")
        }

        fun node(m: SemanticsMatcher) = rule.onNode(m and mine)
        fun text(t: String) = node(hasText(t))
        fun click(t: String) = click(hasText(t))
        /**
         * Each click waits for idle, so later node lookups and document reads see its effect.
         */
        fun click(m: SemanticsMatcher) {
            node(m).performClick()
            rule.waitForIdle()
        }
        fun send(t: String) {
            text("Message").performTextInput(t)
            click("Send")
        }
        fun back() {
            // Goes through the OnBackPressedDispatcher, so the screen's own back handling runs:
            // closing the zoomed image, or asking before leaving.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
        }
        fun showsPlayer() = TestApp.showsPlayer(activity)
        /** Turns the phone: the activity, and the room screen in it, are built anew. */
        fun recreate() {
            // The rebuilt activity replaces the old reference, so the window matcher keeps finding
            // this user's nodes after the turn.
            scenario.recreate().onActivity { activity = it }
            rule.waitForIdle()
        }
        override fun close() = scenario.close()
    }

    /** OWNER (premium) opens its room from the Premium Chat tile. */
    private fun owner() = User("OWNER", "Olga", true).apply { click("Premium Chat") }

    /** GUEST joins OWNER's room through Join Chat and the passcode dialog. */
    private fun guest(passcode: String = "1234") = User("GUEST", "Gus", false).apply {
        // Join Chat can sit below the visible tiles, so the scrollable grid is scrolled to it
        // before the click.
        node(hasScrollToNodeAction()).performScrollToNode(hasText("Join Chat"))
        click("Join Chat")
        text("Permanent Room ID (10 chars)").performTextInput("OWNER")
        click("Join")
        text("Passcode").performTextInput(passcode)
        click(passcodeJoin)
    }

    /** The passcode dialog's Join, not the Join of the dialog behind it. */
    private val passcodeJoin = hasText("Join") and hasAnyAncestor(hasAnyDescendant(hasText("Enter Passcode")))

    /**
     * Owner OWNER, passcode 1234 (the one guest() types by default), and room name Den, which the
     * joined header shows as Den(Perm).
     */
    private fun seedRoom() = TestApp.seed(room, mapOf("owner" to "OWNER", "passcode" to "1234", "roomName" to "Den"))

    /**
     * Reads the room's messages subcollection. The success listener sets result once the main
     * looper is idled; if it has not fired, the list stays empty.
     */
    private fun messages(): List<DocumentSnapshot> {
        var result: List<DocumentSnapshot> = emptyList()
        TestApp.db.collection("permanent_rooms").document("OWNER").collection("messages").get()
            .addOnSuccessListener { result = it.documents }
        ShadowLooper.idleMainLooper()
        return result
    }

    /** Media players the app creates, told a one-second length for whatever they are given. */
    private fun players() = mutableListOf<ShadowMediaPlayer>().also { list ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Every player the app builds is added here, so tests take the newest with last(). The
        // provider gives any data source a 1000 ms length and no preparation delay.
        ShadowMediaPlayer.setCreateListener { _, shadow -> list += shadow }
    }

    /**
     * Latest toast text, or null when no toast was shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    @Test fun ownerEntersAsAPremiumMember() {
        owner().use { o ->
            assertEquals("1234", TestApp.doc(room).getString("passcode"))
            assertEquals(true, TestApp.doc("$room/users/OWNER").getBoolean("isPremium"))
            // One member, the camera and mic buttons that premium members get, and the join
            // notice.
            o.text("👥 1").assertExists()
            o.text("📷").assertExists()
            o.text("🎙").assertExists()
            o.text("Olga joined the room").assertExists()
            o.send("Welcome")
            // The owner's name is shown with a star on messages.
            o.text("⭐ Olga").assertExists()
        }
    }

    @Test fun guestJoinsWithThePasscodeAndBothSeeTheMessages() {
        owner().use { o ->
            o.send("Welcome")
            guest().use { g ->
                g.text("👥 2").assertExists()
                o.text("👥 2").assertExists()
                g.text("⭐ Olga").assertExists()
                g.text("Welcome").assertExists()
                // not premium: no media buttons and no star
                g.text("📷").assertDoesNotExist()
                g.text("🎙").assertDoesNotExist()
                // Typing without sending shows a typing line on the owner's screen. Sending
                // removes it and posts the text under the guest's name.
                g.text("Message").performTextInput("Hi Olga")
                rule.waitForIdle()
                o.text("Gus is typing...").assertExists()
                g.click("Send")
                o.text("Hi Olga").assertExists()
                o.text("Gus").assertExists()
                o.text("Gus is typing...").assertDoesNotExist()
            }
        }
    }

    @Test fun passcodeChangeRemovesTheGuest() {
        seedRoom()
        guest().use { g ->
            owner().use { o ->
                o.text("👥 2").assertExists()
                // 56 is only two digits.
                o.text("New 4-digit code").performTextInput("56")
                o.click(hasContentDescription("Update"))
                // fewer than four digits: nothing happens
                assertEquals("1234", TestApp.doc(room).getString("passcode"))
                assertTrue(TestApp.doc("$room/users/GUEST").exists())
                // Appending 78 to the field that holds 56 gives 5678, a full code.
                o.text("56").performTextInput("78")
                o.click(hasContentDescription("Update"))
                assertEquals("5678", TestApp.doc(room).getString("passcode"))
                assertTrue(ShadowToast.showedToast("Passcode updated. Users will be logged out."))
                // The guest's kick toast comes after the owner's confirmation, so it is the latest
                // one.
                assertEquals("You have been kicked from the room.", toast())
                // The guest is back on home, whose greeting contains WELCOME.
                g.node(hasText("WELCOME", substring = true)).assertExists()
                assertFalse(TestApp.doc("$room/users/GUEST").exists())
                assertTrue(TestApp.doc("$room/users/OWNER").exists())
                o.text("👥 1").assertExists()
            }
        }
    }

    @Test fun voiceNoteIsRecordedSentAndPlayed() {
        val players = players()
        seedRoom()
        guest().use { g ->
            owner().use { o ->
                o.click("🎙")
                g.text("Olga is recording a voice message...").assertExists()
                o.click("⏹")
                g.text("Olga is recording a voice message...").assertDoesNotExist()
                // The Send inside the confirm dialog, not the message bar's Send.
                o.click(hasText("Send") and hasAnyAncestor(isDialog()))
                // Exactly one message carries an audioUrl. It is a file URI whose path exists on
                // disk.
                val url = messages().mapNotNull { it.getString("audioUrl") }.single()
                assertTrue(File(Uri.parse(url).path!!).isFile)
                g.text("▶ Play voice").assertExists()
                o.click("▶ Play voice")
                o.text("⏹ Stop").assertExists()
                assertEquals(DataSource.toDataSource(url), players.last().dataSource)
                assertTrue(players.last().isReallyPlaying)
                // Advancing 1500 ms passes the 1000 ms length set in players(), so playback
                // completes and the button goes back to Play voice.
                ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
                rule.waitForIdle()
                o.text("▶ Play voice").assertExists()
            }
        }
    }

    @Test fun pickedImageIsUploadedShownAndZoomed() {
        // Three known bytes, so the uploaded copy can be compared byte for byte.
        val picked = File(TestApp.app.cacheDir, "cat.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        owner().use { o ->
            o.click("📷")
            o.scenario.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals("image/*", request.intent.type)
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            rule.waitForIdle()
            val url = messages().mapNotNull { it.getString("attachmentUrl") }.single()
            assertArrayEquals(byteArrayOf(1, 2, 3), File(Uri.parse(url).path!!).readBytes())
            // The attachment image's content description starts with attachment_, so a substring
            // match finds it.
            o.click(hasContentDescription("attachment_", substring = true))
            o.node(hasContentDescription("Zoomed Image")).assertExists()
            // Back closes the zoomed image first
            o.back()
            o.node(hasContentDescription("Zoomed Image")).assertDoesNotExist()
            // Only the zoom closed: the leave dialog that Back otherwise opens did not appear.
            o.text("Leave Room").assertDoesNotExist()
        }
    }

    @Test fun clearDeletesTheMessagesAndTheirFiles() {
        // Uploads a one-character temp file to the storage path. It returns the local file that
        // the path's download URL points at, so deletion can be checked on disk.
        fun stored(path: String): File = File.createTempFile("upload", null).also { tmp ->
            tmp.writeText("x")
            FirebaseStorage.getInstance().reference.child(path).putFile(Uri.fromFile(tmp))
        }.let { File(Uri.parse(FirebaseStorage.getInstance().reference.child(path).downloadUrl.result.toString()).path!!) }
        val voice = stored("voice_messages/v.3gp")
        val image = stored("attachments/a.png")
        seedRoom()
        // A voice message and an attachment message point at those two files. Clear must remove
        // both documents and both files.
        TestApp.seed("$room/messages/m1", mapOf("text" to "[Voice Message]", "audioUrl" to Uri.fromFile(voice).toString(),
            "sender" to "Gus", "loginId" to "GUEST", "timestamp" to 1L, "system" to false))
        TestApp.seed("$room/messages/m2", mapOf("text" to "[Attachment]", "attachmentUrl" to Uri.fromFile(image).toString(),
            "attachmentName" to "a.png", "sender" to "Gus", "loginId" to "GUEST", "timestamp" to 2L, "system" to false))
        owner().use { o ->
            o.node(hasContentDescription("a.png")).assertExists()
            o.click("Clear")
            assertEquals("Messages and Data cleared.", toast())
            assertTrue(messages().isEmpty())
            assertFalse(voice.exists() || image.exists())
            o.node(hasContentDescription("a.png")).assertDoesNotExist()
        }
    }

    @Test fun guestLeavesWithTheLeaveButton() {
        seedRoom()
        guest().use { g ->
            g.click("Leave")
            g.text("WELCOME, GUEST!").assertExists()
            assertFalse(TestApp.doc("$room/users/GUEST").exists())
            assertTrue(messages().any { it.getString("text") == "Gus left the room" })
            // Leaving by choice must not show the kick toast.
            assertNotEquals("You have been kicked from the room.", toast())
        }
    }

    @Test fun hostPicksAThemeAndItsSoundFollowsMute() {
        val players = players()
        owner().use { o ->
            o.click("Theme")
            // The host's pick is written to the room's now_playing/theme document and confirmed by
            // toast.
            o.click("rain")
            assertEquals("Theme set: rain", toast())
            assertEquals("rain", TestApp.doc("$room/now_playing/theme").getString("theme"))
            // Tapping the theme's card starts a player on the rain ambience resource.
            o.click("🌧️ Rain")
            val sound = players.last()
            assertEquals(R.raw.rain_ambience, sound.sourceResId)
            assertTrue(sound.isReallyPlaying)
            o.click("🔊 Music On")
            // Turning music off releases that player (state END). Turning it back on builds a new
            // player rather than resuming the old one.
            assertEquals(ShadowMediaPlayer.State.END, sound.state)
            o.click("🔇 Music Off")
            assertTrue(players.last() !== sound && players.last().isReallyPlaying)
            // the host's leave resets the room's theme
            o.click("Leave")
            assertEquals("default", TestApp.doc("$room/now_playing/theme").getString("theme"))
        }
    }

    @Test fun wrongPasscodeIsRefusedAndBackAsksBeforeLeaving() {
        seedRoom()
        // 1111 does not match the seeded 1234, so the passcode dialog stays open with 1111 in its
        // field.
        guest("1111").use { g ->
            assertEquals("Incorrect passcode", toast())
            g.text("1111").performTextReplacement("1234")
            g.click(passcodeJoin)
            // Den(Perm) 0 is the header once the guest is inside.
            g.text("Den(Perm) 0").assertExists()
            // Back asks first. Stay keeps the guest in the room; a second Back followed by the
            // dialog's Leave takes it home and removes its member entry.
            g.back()
            g.click("Stay")
            g.text("Den(Perm) 0").assertExists()
            g.back()
            g.click(hasText("Leave") and hasAnyAncestor(isDialog()))
            g.text("WELCOME, GUEST!").assertExists()
            assertFalse(TestApp.doc("$room/users/GUEST").exists())
            assertNotEquals("You have been kicked from the room.", toast())
        }
    }

    @Test fun ownerStartsAVideoThatTheGuestSeesToo() {
        seedRoom()
        guest().use { g ->
            owner().use { o ->
                // A blank link writes nothing
                o.click("🎬 Video")
                o.click("Start")
                // The passcode field is still shown because no player took its place.
                assertNull(TestApp.doc(room).getString("youtubeVideoUrl"))
                o.text("New 4-digit code").assertExists()
                o.click("🎬 Video")
                o.text("YouTube Link").performTextInput("https://youtu.be/dQw4w9WgXcQ")
                o.click("Start")
                assertEquals("https://youtu.be/dQw4w9WgXcQ", TestApp.doc(room).getString("youtubeVideoUrl"))
                // The URL is written to the room document, and both users' activities show the
                // player.
                assertTrue(o.showsPlayer() && g.showsPlayer())
                // the tips and the passcode field make way for the player
                o.text("New 4-digit code").assertDoesNotExist()
                o.click("Play")
                // Play and Pause set videoPlaying to true and false; Stop removes the URL.
                assertEquals(true, TestApp.doc(room).getBoolean("videoPlaying"))
                o.click("Pause")
                assertEquals(false, TestApp.doc(room).getBoolean("videoPlaying"))
                o.click("Stop")
                assertNull(TestApp.doc(room).getString("youtubeVideoUrl"))
            }
        }
    }

    @Test fun discardDropsTheRecording() {
        owner().use { o ->
            o.click("🎙")
            o.click("⏹")
            // The recording is a cache file named voice_ plus something. single() fails if there
            // is none or more than one.
            val recorded = TestApp.app.cacheDir.listFiles()!!.single { it.name.startsWith("voice_") }
            o.click("Discard")
            assertFalse(recorded.exists())
            o.text("Send voice message?").assertDoesNotExist()
            // No message with an audioUrl was written.
            assertTrue(messages().none { it.getString("audioUrl") != null })
        }
    }

    @Test fun leavingWhileRecordingClearsTheRecordingIndicator() {
        seedRoom()
        guest().use { g ->
            owner().use { o ->
                o.click("🎙")
                g.text("Olga is recording a voice message...").assertExists()
                o.back()
                o.click(hasText("Leave") and hasAnyAncestor(isDialog()))
                g.text("Olga is recording a voice message...").assertDoesNotExist()
                // The owner's recording entry is deleted along with the indicator.
                assertFalse(TestApp.doc("$room/recording/OWNER").exists())
            }
        }
    }

    @Test fun leavingAfterTheScreenWasRebuiltIsNoKick() {
        seedRoom()
        guest().use { g ->
            g.recreate()
            g.text("Den(Perm) 0").assertExists()
            g.click("Leave")
            g.text("WELCOME, GUEST!").assertExists()
            assertFalse(ShadowToast.showedToast("You have been kicked from the room."))
        }
    }
}
