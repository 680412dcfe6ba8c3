/*
 * Tests private rooms stored under rooms/<code>, using one or two RoomDevice instances, each a
 * MainActivity launched as its own login id and taken past the name screen. One device creates a
 * room from the Private Chat tile and reads its code from the Room code label; another joins with
 * that code. Assertions look only at nodes in that device's own windows. Timed behaviour is driven
 * with rule.mainClock, room state is seeded and read through TestApp, and media players are
 * tracked with ShadowMediaPlayer listeners set inside each test.
 */
package com.evnobex.chat

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

// Robolectric's default small screen: on wider ones a dialog over the room never settles its layout there.
@RunWith(RobolectricTestRunner::class)
class PrivateRoomTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = TestApp.reset()

    /**
     * The room document itself or, with path, a document beneath it such as /users/bob.
     */
    private fun room(roomId: String, path: String = "") = TestApp.doc("rooms/$roomId$path")

    @Test fun messagesShowForTheOtherUserWithTheirSender() {
        RoomDevice(rule, "alice", "Alice").use { alice ->
            val roomId = alice.createRoom()
            RoomDevice(rule, "bob", "Bob").use { bob ->
                bob.join(roomId)
                // Each side sees the other's text with the sender's name.
                bob.send("Hi Alice")
                alice.text("Hi Alice").assertExists()
                alice.text("Bob").assertExists()
                alice.send("Hi Bob")
                bob.text("Hi Bob").assertExists()
                bob.text("Alice").assertExists()
            }
        }
    }

    @Test fun typingShowsTheOtherUsersName() {
        RoomDevice(rule, "alice", "Alice").use { alice ->
            val roomId = alice.createRoom()
            RoomDevice(rule, "bob", "Bob").use { bob ->
                bob.join(roomId)
                // The typing line shows on alice's screen only, not on bob's own.
                bob.type("Hel")
                alice.text("Bob is typing...").assertExists()
                bob.text("Bob is typing...").assertDoesNotExist()
                // The flag drops three seconds after the last keystroke
                rule.mainClock.advanceTimeBy(3_100)
                alice.text("Bob is typing...").assertDoesNotExist()
                // After the timeout, bob's typing entry remains with isTyping false rather than
                // being removed.
                assertEquals(false, room(roomId, "/typing/bob").getBoolean("isTyping"))
            }
        }
    }

    @Test fun statsAndTipsShow() {
        RoomDevice(rule, "alice", "Alice", premium = true).use { alice ->
            val roomId = alice.createRoom()
            alice.send("Hello")
            RoomDevice(rule, "bob", "Bob").use { bob ->
                bob.join(roomId)
                // Two visitors, one message today and one premium member, read from both screens.
                bob.text("👥 2 visitors").assertExists()
                bob.text("💬 1 messages today").assertExists()
                bob.text("⭐ 1 premium").assertExists()
                alice.text("⭐ 1 premium").assertExists()
                bob.text("🔑 Share the room code to invite friends.").assertExists()
                // 6.1 s later a different tip is shown.
                rule.mainClock.advanceTimeBy(6_100)
                bob.text("🎤 Premium users can hold the mic to send voice messages.").assertExists()
            }
        }
    }

    @Test fun roomCodeCanBeCopied() {
        RoomDevice(rule, "alice", "Alice").use { alice ->
            val roomId = alice.createRoom()
            alice.on(hasContentDescription("Copy room code")).performClick()
            rule.waitForIdle()
            alice.text("Room code copied!").assertExists()
            // The clipboard holds exactly the code read from the Room code label.
            assertEquals(roomId, alice.clipboard())
        }
    }

    @Test fun videoModeShowsThePlayerAndAdminEndsIt() {
        RoomDevice(rule, "ADMIN", "Ada").use { admin ->
            val roomId = admin.createRoom()
            // Observer count before the video starts; after End Video it must be back to this
            // value.
            val observers = admin.lifecycleObservers()
            admin.on(hasContentDescription("Video mode")).performClick()
            admin.text("YouTube Link").performTextInput("https://youtu.be/dQw4w9WgXcQ")
            admin.tap("Start")
            assertEquals("🎬 Video mode started!", ShadowToast.getTextOfLatestToast())
            assertEquals("https://youtu.be/dQw4w9WgXcQ", room(roomId).getString("youtubeVideoUrl"))
            assertTrue(admin.showsPlayer())
            admin.tap("❌ End Video")
            assertEquals("🛑 Video mode stopped!", ShadowToast.getTextOfLatestToast())
            assertNull(room(roomId).getString("youtubeVideoUrl"))
            assertFalse(admin.showsPlayer())
            // The ended player no longer follows the activity
            assertEquals(observers, admin.lifecycleObservers())
            admin.text("👥 1 visitors").assertExists()
        }
    }

    @Test fun announcementShowsAndAdminsTapOpensItsEditor() {
        RoomDevice(rule, "ADMIN", "Ada").use { admin ->
            val roomId = admin.createRoom()
            // For ADMIN, tapping the announcement card opens the editor with the current text
            // filled in.
            admin.tap("📢 Welcome to the Public Lounge!")
            admin.text("Edit Announcement").assertExists()
            admin.text("Welcome to the Public Lounge!").performTextReplacement("Movie night at 9")
            admin.tap("Save")
            assertEquals("✅ Announcement updated!", ShadowToast.getTextOfLatestToast())
            assertEquals("Movie night at 9", room(roomId).getString("announcement"))
            admin.text("📢 Movie night at 9").assertExists()
        }
    }

    @Test fun leavingPostsLeftMessageAndRemovesTheMember() {
        RoomDevice(rule, "alice", "Alice").use { alice ->
            val roomId = alice.createRoom()
            RoomDevice(rule, "bob", "Bob").use { bob ->
                bob.join(roomId)
                alice.text("🟢 2 online").assertExists()
                // Back from the room takes bob home, posts a left notice, drops the online count
                // from 2 to 1 and deletes his member entry.
                bob.on(hasContentDescription("Back")).performClick()
                rule.waitForIdle()
                bob.text("Join Chat").assertExists()
                alice.text("Bob left the room").assertExists()
                alice.text("🟢 1 online").assertExists()
                assertFalse(room(roomId, "/users/bob").exists())
            }
        }
    }

    @Test fun leavingStopsListeningToTheRoom() {
        RoomDevice(rule, "alice", "Alice").use { alice ->
            val roomId = alice.createRoom()
            // Counts listeners under this room's path. Leaving must bring the count to zero.
            assertTrue(TestApp.listeners("rooms/$roomId") > 0)
            alice.on(hasContentDescription("Back")).performClick()
            rule.waitForIdle()
            assertEquals(0, TestApp.listeners("rooms/$roomId"))
        }
    }

    @Test fun voiceMessageStopsOnStopAndItsPlayerGoesWithTheRoom() {
        // Every voice note reports 60 s, long enough that playback is still STARTED when Stop is
        // tapped.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // A room seeded with one voice message from carl, so carl joins an existing room with
        // something to play.
        TestApp.seed("rooms/ROOM42", mapOf("creator" to "alice", "active" to true))
        TestApp.seed("rooms/ROOM42/messages/v", mapOf("text" to "[Voice Message]", "audioUrl" to "file:///voice.m4a",
            "sender" to "Carl", "loginId" to "carl", "timestamp" to System.currentTimeMillis(), "system" to false))
        RoomDevice(rule, "carl", "Carl").use { carl ->
            carl.join("ROOM42")
            carl.scrollTo("Play voice message")
            carl.tap("Play voice message")
            val player = players.last()
            assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
            carl.tap("Stop")
            assertEquals(ShadowMediaPlayer.State.STOPPED, player.state)
            carl.on(hasContentDescription("Back")).performClick()
            rule.waitForIdle()
            // Leaving the room releases the stopped player (state END).
            assertEquals(ShadowMediaPlayer.State.END, player.state)
        }
    }

    @Test fun videoModeIgnoresBlankLinksAndOnlyAdminGetsEnd() {
        RoomDevice(rule, "carl", "Carl").use { carl ->
            val roomId = carl.createRoom()
            // A blank link only closes the dialog
            carl.on(hasContentDescription("Video mode")).performClick()
            carl.tap("Start")
            carl.text("Video Mode").assertDoesNotExist()
            assertNull(room(roomId).getString("youtubeVideoUrl"))
            // Anyone may start a video; only ADMIN gets the button that ends it
            carl.on(hasContentDescription("Video mode")).performClick()
            carl.text("YouTube Link").performTextInput("https://www.youtube.com/watch?v=dQw4w9WgXcQ")
            carl.tap("Start")
            assertTrue(carl.showsPlayer())
            // carl is not ADMIN, so while the player shows there is no End Video button and no
            // visitor line.
            carl.text("❌ End Video").assertDoesNotExist()
            carl.text("👥 1 visitors").assertDoesNotExist()
        }
    }

    @Test fun announcementRulesForOtherUsers() {
        TestApp.seed("rooms/ROOM42", mapOf("creator" to "ADMIN", "active" to true, "announcement" to "Be nice"))
        RoomDevice(rule, "carl", "Carl").use { carl ->
            carl.join("ROOM42")
            // carl sees no edit icon, and tapping the card opens no editor.
            carl.on(hasContentDescription("Edit announcement")).assertDoesNotExist()
            carl.tap("📢 Be nice")
            carl.text("Edit Announcement").assertDoesNotExist()
            // A change in the room document shows at once; Close hides the card
            TestApp.db.collection("rooms").document("ROOM42").update("announcement", "Quiz at 8")
            rule.waitForIdle()
            carl.text("📢 Quiz at 8").assertExists()
            carl.on(hasContentDescription("Close announcement")).performClick()
            rule.waitForIdle()
            carl.text("📢 Quiz at 8").assertDoesNotExist()
        }
    }

    @Test fun messagesOlderThanADayAreClearedAndOnlyUserMessagesCount() {
        val now = System.currentTimeMillis()
        TestApp.seed("rooms/ROOM42", mapOf("creator" to "alice", "active" to true))
        // Three messages: one two days old, one a minute old, and a system note from thirty
        // seconds ago.
        TestApp.seed("rooms/ROOM42/messages/old", mapOf("text" to "Stale", "sender" to "Alice", "timestamp" to now - 2 * 86_400_000L))
        TestApp.seed("rooms/ROOM42/messages/new", mapOf("text" to "Fresh", "sender" to "Alice", "timestamp" to now - 60_000L))
        TestApp.seed("rooms/ROOM42/messages/sys", mapOf("text" to "Note", "sender" to "system", "system" to true, "timestamp" to now - 30_000L))
        RoomDevice(rule, "carl", "Carl").use { carl ->
            carl.join("ROOM42")
            // The two-day-old message is deleted when carl joins.
            assertFalse(room("ROOM42", "/messages/old").exists())
            carl.scrollTo("Fresh")
            // The system note is not counted, so today's count is 1.
            carl.text("💬 1 messages today").assertExists()
        }
    }
}

/** One user's device: MainActivity opened as [loginId] and taken through the name screen to home. */
internal class RoomDevice(
    private val rule: ComposeTestRule, val loginId: String, val name: String, premium: Boolean = false
) : AutoCloseable {
    /**
     * Captured in init; the window matcher in on compares against it.
     */
    private val scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    init {
        // Expiry 30 days ahead (30 × 86,400,000 ms).
        TestApp.seed("users/$loginId", mapOf("is_premium" to premium,
            "premium_expires_at" to System.currentTimeMillis() + 30 * 86_400_000L))
        // Stored before launch, so the activity reads the notification-permission question as
        // already asked.
        TestApp.app.getSharedPreferences("evnobex_prefs", 0).edit()
            .putBoolean("asked_notification_permission", true).apply()
        // Launched with only a login id; the name is typed on the name screen below.
        scenario = TestApp.launch(loginId)
        scenario.onActivity { activity = it }
        text("Enter Your Name").performTextInput(name)
        text("Continue").performClick()
        rule.waitForIdle()
    }

    /** Nodes of this device only (its dialogs included), since two devices share the test. */
    fun on(matcher: SemanticsMatcher) = rule.onNode(matcher and SemanticsMatcher("on $loginId's device") { node ->
        generateSequence((node.root as? ViewRootForTest)?.view?.context) { (it as? ContextWrapper)?.baseContext }
            .any { it === activity }
    })

    fun text(text: String) = on(hasText(text))

    /**
     * Clicks, then waits for idle, so the next lookup sees the change.
     */
    fun tap(text: String) = text(text).performClick().also { rule.waitForIdle() }

    /** The "Private Chat" tile: a new room opened as its creator; gives the room code. */
    fun createRoom(): String {
        tap("Private Chat")
        // Takes the label's first text and keeps what follows the colon and space, e.g. Room code:
        // X gives X.
        return on(hasText("Room code:", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.substringAfter(": ")
    }

    /** Scrolls this screen's list (home's tiles, a room's messages) to the text, failing when it has none. */
    fun scrollTo(text: String) = on(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** "Join Chat" with the room code. */
    fun join(roomId: String) {
        // The join dialog's room-id field takes the private room code as well.
        scrollTo("Join Chat")
        tap("Join Chat")
        text("Permanent Room ID (10 chars)").performTextInput(roomId)
        tap("Join")
    }

    /** Types into the message field; the rooms read the saved login and name, which the devices here share. */
    fun type(message: String) {
        // Both devices write the same app preferences, so this device's login and name are saved
        // before typing; otherwise the room would read whichever device saved them last.
        SharedPreferencesHelper.saveLoginId(TestApp.app, loginId)
        SharedPreferencesHelper.saveUserName(TestApp.app, name)
        text("Message").performTextInput(message)
        rule.waitForIdle()
    }

    /**
     * Reuses type, so the saved login and name match this sender when Send is tapped.
     */
    fun send(message: String) = type(message).also { tap("Send") }

    /** The image picker answers with [uri]. */
    fun pickImage(uri: Uri) = shadowOf(activity).run {
        // Answers the most recent pending startActivityForResult with RESULT_OK and the URI as
        // data.
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }.also { rule.waitForIdle() }

    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { rule.waitForIdle() }

    fun showsPlayer() = TestApp.showsPlayer(activity)

    /**
     * Observer count of the activity's LifecycleRegistry, used to check that an ended player
     * stopped observing.
     */
    fun lifecycleObservers() = (activity.lifecycle as LifecycleRegistry).observerCount

    /**
     * Text of the first clip item, or null when nothing is on the clipboard.
     */
    fun clipboard() = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    override fun close() = scenario.close()
}

