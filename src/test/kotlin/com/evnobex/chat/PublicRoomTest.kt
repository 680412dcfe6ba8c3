/*
 * Drives the public lounge with Compose UI tests on Robolectric and checks the room both on screen
 * and in the Firestore documents under rooms/public_lounge. Each test opens one device with
 * lounge() and acts as that user. It plays the other users by writing their presence, typing and
 * message documents directly, then waits for idle so the screen's listeners catch up. The tests
 * cover join and leave messages, the presence count, message order, the message rules, typing, the
 * admin's announcement and video, premium media, and when voice players start and end.
 */
package com.evnobex.chat

import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

// Robolectric's default small screen, as PrivateRoomTest says why; RoomDevice is there too.
@RunWith(RobolectricTestRunner::class)
class PublicRoomTest {
    /**
     * An empty rule starts no activity itself, so the screen under test is whatever the RoomDevice
     * built with this rule opens.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Every test starts from TestApp.reset; the message counts below expect the join message
     * alone, so they depend on that clean start.
     */
    @Before fun setUp() = TestApp.reset()

    /**
     * A user's device in the public room, reached through home's "Join Public Chat" tile. The lounge reads the
     * saved login id when it opens, and devices here share it: so one device at a time, and the other
     * users' messages, presence and typing are written straight into Firestore.
     */
    private fun lounge(loginId: String, name: String, premium: Boolean = false) =
        RoomDevice(rule, loginId, name, premium).also {
            // The tile is scrolled into view before the tap, since on the small default screen it
            // can sit below the visible area.
            it.scrollTo("Join Public Chat")
            it.tap("Join Public Chat")
        }

    /**
     * Path of the room document; presence, typing and messages are its subcollections, and the
     * document itself holds announcement and videoUrl.
     */
    private val lounge = "rooms/public_lounge"

    /**
     * Ordered by timestamp, so last() is the newest message, and size counts joins, leaves and
     * posts alike.
     */
    private fun messages() = TestApp.db.collection("rooms").document("public_lounge").collection("messages")
        .orderBy("timestamp").get().result.documents

    @Test fun joiningPostsTheJoinMessageAndCountsPresence() {
        lounge("alice", "Alice").use { alice ->
            alice.text("🟢 1 online").assertExists()
            alice.text("Alice Joined the Room!").assertExists()
            // Joining wrote a presence document keyed by the login id and holding the nickname.
            assertEquals("Alice", TestApp.doc("$lounge/presence/alice").getString("nickname"))
            // Bob's presence is written as his device would write it; after idle the count goes
            // from 1 to 2.
            TestApp.seed("$lounge/presence/bob", mapOf("nickname" to "Bob"))
            rule.waitForIdle()
            alice.text("🟢 2 online").assertExists()
        }
    }

    @Test fun messagesShowInTimeOrderWithTheNewestInView() {
        lounge("alice", "Alice").use { alice ->
            fun post(id: String, text: String, time: Long, sender: String = "Zed") = TestApp.seed("$lounge/messages/$id",
                mapOf("text" to text, "sender" to sender, "loginId" to sender.lowercase(), "timestamp" to time, "system" to false))
            // Alice's own message is written before the seeded ones, so the order shown has to
            // come from timestamps, not from write order.
            alice.send("Hi all")
            // Written last, yet the oldest: it goes first
            post("a", "Early bird", 1L)
            rule.waitForIdle()
            // A smaller top in root coordinates means higher on screen, hence earlier in the list.
            fun top(text: String) = alice.text(text).fetchSemanticsNode().boundsInRoot.top
            assertTrue(top("Early bird") < top("Alice Joined the Room!"))
            // Twelve fillers one second apart after now, then Bob's message at now+60s, are more
            // rows than the screen holds, so Hello Alice being displayed shows the list keeps the
            // newest in view.
            val now = System.currentTimeMillis()
            (1..12).forEach { post("f$it", "Filler $it", now + it * 1000) }
            post("b", "Hello Alice", now + 60_000, "Bob")
            rule.waitForIdle()
            alice.text("Hello Alice").assertIsDisplayed()
            assertTrue(top("Filler 12") < top("Hello Alice"))
            // Bob's message carries his name, yet no node reads just "Alice" while "Alice Joined
            // the Room!" shows, so Alice's own messages get no sender label.
            alice.text("Bob").assertExists()
            alice.text("Alice").assertDoesNotExist()
        }
    }

    @Test fun messageRulesBlockRudeWordsAndLongText() {
        lounge("alice", "Alice").use { alice ->
            alice.send("You are a BITCH!")
            // A rude word blocks the send with a toast, keeps the text in the field, and leaves
            // the join as the only stored message.
            assertEquals("⚠️ Be polite. Message not sent.", ShadowToast.getTextOfLatestToast())
            alice.text("You are a BITCH!").assertExists()
            assertEquals(1, messages().size)
            alice.text("You are a BITCH!").performTextClearance()
            // 251 characters never show in full, so the field does not keep input of that length
            // as typed.
            alice.type("x".repeat(251))
            alice.on(hasText("x".repeat(251))).assertDoesNotExist()
            alice.send("Good evening")
            assertEquals("Good evening", messages().last().getString("text"))
            // Whole words count: "skill" and "class" hold "kill" and "ass" but pass
            alice.send("Skill class tonight")
            assertEquals("Skill class tonight", messages().last().getString("text"))
        }
    }

    @Test fun typingShowsTheOtherUsersName() {
        lounge("alice", "Alice").use { alice ->
            TestApp.seed("$lounge/typing/bob", mapOf("nickname" to "Bob"))
            rule.waitForIdle()
            // Another user's typing document shows as "<nickname> is typing...".
            alice.text("Bob is typing...").assertExists()
            alice.type("Hel")
            // Typing writes Alice's own typing document with her nickname, but the indicator
            // leaves out the local user.
            assertEquals("Alice", TestApp.doc("$lounge/typing/alice").getString("nickname"))
            alice.text("Alice is typing...").assertDoesNotExist()
            // Clearing the field deletes her typing document; the idle wait lets the delete land
            // before the check.
            alice.text("Hel").performTextClearance()
            rule.waitForIdle()
            assertFalse(TestApp.doc("$lounge/typing/alice").exists())
        }
    }

    @Test fun adminsAnnouncementShows() {
        // Login id ADMIN makes this device the admin; Bob's test shows a plain user has no Admin
        // button.
        lounge("ADMIN", "Ada").use { admin ->
            admin.on(hasContentDescription("Admin")).performClick()
            admin.text("Announcement").performTextInput("Quiz at 8")
            admin.tap("Announce")
            assertEquals("Announcement posted", ShadowToast.getTextOfLatestToast())
            // The banner shows the stored announcement after the "📢 Announcement: " prefix.
            admin.text("📢 Announcement: Quiz at 8").assertExists()
        }
    }

    @Test fun adminsSharedVideoPlaysUntilStopped() {
        lounge("ADMIN", "Ada").use { admin ->
            admin.tap("Share video")
            admin.text("YouTube link").performTextInput("https://youtu.be/dQw4w9WgXcQ")
            admin.tap("Share")
            // The link is stored as videoUrl on the room document itself, which Bob's test shows
            // other devices follow.
            assertEquals("https://youtu.be/dQw4w9WgXcQ", TestApp.doc(lounge).getString("videoUrl"))
            assertTrue(admin.showsPlayer())
            admin.tap("Stop video")
            assertEquals("Video stopped", ShadowToast.getTextOfLatestToast())
            // Stopping the video removes the player for the admin as well.
            assertFalse(admin.showsPlayer())
        }
    }

    @Test fun othersSeeAdminsAnnouncementAndVideoButCannotChangeThem() {
        lounge("ADMIN", "Ada").use { admin ->
            admin.tap("Share video")
            // A link that is not a YouTube link is refused with a toast, so no video is shared
            // before Bob joins.
            admin.text("YouTube link").performTextInput("https://example.com/clip")
            admin.tap("Share")
            assertEquals("Invalid YouTube link", ShadowToast.getTextOfLatestToast())
        }
        // The announcement is seeded only after the admin's device is closed, keeping to one
        // device at a time.
        TestApp.seed(lounge, mapOf("announcement" to "Quiz at 8"))
        lounge("bob", "Bob").use { bob ->
            bob.text("📢 Announcement: Quiz at 8").assertExists()
            bob.text("Share video").assertDoesNotExist()
            bob.on(hasContentDescription("Admin")).assertDoesNotExist()
            // The player takes the banner's place while a video is shared
            TestApp.db.collection("rooms").document("public_lounge").update("videoUrl", "https://youtu.be/dQw4w9WgXcQ")
            rule.waitForIdle()
            assertTrue(bob.showsPlayer())
            bob.text("Stop video").assertDoesNotExist()
        }
    }

    @Test fun premiumUsersSendImages() {
        // The picker returns this file; the bytes read back through attachmentUrl must equal these
        // three.
        val picture = File(TestApp.app.cacheDir, "cat.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        lounge("alice", "Alice", premium = true).use { alice ->
            alice.on(hasText("1 premium", substring = true)).assertExists()
            alice.on(hasContentDescription("Attach image")).performClick()
            alice.pickImage(Uri.fromFile(picture))
            val sent = messages().last()
            // Image messages are stored with "[Image]" as text; attachmentName becomes the shown
            // image's content description.
            assertEquals("[Image]", sent.getString("text"))
            assertTrue(File(Uri.parse(sent.getString("attachmentUrl")).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
            alice.on(hasContentDescription(sent.getString("attachmentName")!!)).assertExists()
        }
    }

    @Test fun premiumUsersSendVoiceThatPlays() {
        // Every player reports a 1000 ms clip with no prepare delay, so playback can start at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        lounge("alice", "Alice", premium = true).use { alice ->
            fun record() = alice.tap("🎤").also { alice.tap("⏹") }
            record()
            alice.tap("Discard")
            // A recording discarded from the dialog is never sent, so only the join message
            // remains.
            assertEquals(1, messages().size)
            record()
            alice.text("Send this voice message?").assertExists()
            // The dialog's Send is matched through its dialog ancestor, because another node can
            // also read Send.
            alice.on(hasText("Send") and hasAnyAncestor(isDialog())).performClick()
            rule.waitForIdle()
            val sent = messages().last()
            assertEquals("[Voice]", sent.getString("text"))
            // audioUrl is a file URI, and the recorded clip must exist at that path.
            assertTrue(File(Uri.parse(sent.getString("audioUrl")).path!!).isFile)
            alice.scrollTo("Play Voice")
            alice.tap("Play Voice")
            // While the clip plays, its button reads Stop.
            alice.text("Stop").assertExists()
        }
    }

    @Test fun mediaIsForPremiumUsersOnly() {
        lounge("bob", "Bob").use { bob ->
            bob.on(hasContentDescription("Attach image")).performClick()
            assertEquals("Image sharing is for premium users", ShadowToast.getTextOfLatestToast())
            bob.tap("🎤")
            assertEquals("Voice messages are for premium users", ShadowToast.getTextOfLatestToast())
            // No recording started, so the stop button never appears.
            bob.text("⏹").assertDoesNotExist()
        }
    }

    @Test fun leavingRemovesPresenceAndPostsLeft() {
        lounge("alice", "Alice").use { alice ->
            alice.type("Bye")
            alice.back()
            alice.text("Join Public Chat").assertExists()
            assertFalse(TestApp.doc("$lounge/presence/alice").exists())
            assertFalse(TestApp.doc("$lounge/typing/alice").exists())
            assertEquals("Alice left the Room", messages().last().getString("text"))
            // Leaving also detaches every listener the lounge held on the room path.
            assertEquals(0, TestApp.listeners(lounge))
        }
    }

    @Test fun aMissingLoginIdStaysOneUserForTheVisit() {
        lounge("alice", "Alice").use { alice ->
            SharedPreferencesHelper.clearLoginId(TestApp.app)
            // Two typing updates after the id is gone still count as Alice, so her presence stays
            // and no left message is posted.
            alice.text("Message").performTextInput("Hi")
            rule.waitForIdle()
            alice.text("Message").performTextInput(" there")
            rule.waitForIdle()
            assertTrue(TestApp.doc("$lounge/presence/alice").exists())
            assertFalse(messages().any { it.getString("text") == "Alice left the Room" })
        }
    }

    @Test fun aSlowVoiceMessageLoadsWithoutHoldingTheScreenAndItsPlayerGoesWithIt() {
        // Each player now takes 5 s to prepare a 60 s clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 5_000) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every shadow player created is collected, so the test can follow the one the tap
        // creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        lounge("alice", "Alice").use { alice ->
            TestApp.seed("$lounge/messages/v", mapOf("text" to "[Voice]", "audioUrl" to "file:///voice.m4a",
                "sender" to "Alice", "loginId" to "alice", "timestamp" to System.currentTimeMillis(), "system" to false))
            alice.scrollTo("Play Voice")
            // Robolectric's uptime clock is simulated; less than 5 s passing means the tap did not
            // wait out the prepare delay on the main thread.
            val before = SystemClock.uptimeMillis()
            alice.tap("Play Voice")
            assertTrue(SystemClock.uptimeMillis() - before < 5_000)
            val player = players.last()
            // Advancing the looper by the prepare delay lets preparation finish, and the player
            // starts.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
            // Leaving the screen releases the player, which puts it in END.
            alice.back()
            assertEquals(ShadowMediaPlayer.State.END, player.state)
        }
    }

    // PlayAudioAction, a play tap's action for a voice message
    @Test fun repeatedPlayTapsKeepOnePlayerThatEndsWithItsClip() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // The action is built directly from a ChatMessage with an audioUrl and is called like a
        // function, with no screen.
        val play = PlayAudioAction(ChatMessage("[Voice]", "Alice", audioUrl = "file:///voice.m4a"))
        play()
        play()
        ShadowLooper.idleMainLooper()
        // The second call ended the first player and started its own, so the list reads END, then
        // STARTED.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { it.state })
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Once the 1 s clip has run, the second player is released too.
        assertEquals(ShadowMediaPlayer.State.END, players[1].state)
    }
}
