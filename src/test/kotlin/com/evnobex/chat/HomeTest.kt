/*
 * Robolectric UI tests for the home screen. They cover the tile grid and where each tile leads,
 * premium status and expiry, rotating banners, the notification bell, outgoing links, the join
 * dialog, logout, Firestore listener bookkeeping and the tap lock. Each test seeds documents
 * through TestApp and opens home with the home helper. That helper launches as a login, answers
 * the notification question and steps through the name screen. Tests then assert on nodes, toasts,
 * documents and the last activity the app tried to start.
 */
package com.evnobex.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The h640dp qualifier fixes a short screen height, so grid tiles can fall off screen; that is why
 * tile scrolls them into view first.
 */
@Config(qualifiers = "h640dp")
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    @Before fun setUp() = TestApp.reset()

    /** Opens home as [loginId], whose user document is seeded with [user]. */
    private fun home(loginId: String, user: Map<String, Any?> = mapOf("is_premium" to false)) =
        TestApp.run {
            // The user document must exist before launch, because home reads it for premium state
            // and account removal.
            seed("users/$loginId", user)
            // Every home session is named Tester, and the notification question is answered before
            // any other node is touched.
            launch(loginId, "Tester").also { answerNotificationQuestion() }
        }.also {
            // Random then Continue passes the name screen, so the test lands on home with a name
            // set.
            rule.onNodeWithText("Random").performClick()
            rule.onNodeWithText("Continue").performClick()
            // The welcome heading carries the login ID, which confirms home opened for the right
            // account.
            rule.onNodeWithText("WELCOME, $loginId!").assertIsDisplayed()
        }

    /** A tile of the home grid, scrolled into view. */
    private fun tile(label: String) = rule.onNode(hasScrollToNodeAction())
        .performScrollToNode(hasText(label)).let { rule.onNodeWithText(label) }

    /**
     * Takes the next intent the app started from Robolectric's queue and returns its data URI, or
     * null when nothing was started; each call consumes one intent.
     */
    private fun lastLink(): String? = shadowOf(TestApp.app).nextStartedActivity?.dataString

    @Test fun tilesOpenTheirPages() {
        home("bob").use {
            // four tiles: the Admin Panel tile is only for the login ADMIN
            rule.onNode(hasScrollToNodeAction()).performScrollToIndex(3)
            rule.onNodeWithText("Admin Panel").assertDoesNotExist()
            tile("Go Premium").performClick()
            rule.onNodeWithText("Upgrade Now").assertExists()
        }
        home("carl").use {
            tile("Private Chat").performClick()
            rule.waitForIdle()
            // The room code is read from the semantics text and the Room code: prefix stripped,
            // leaving the generated ID.
            val roomId = rule.onNodeWithText("Room code: ", substring = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first().text.removePrefix("Room code: ")
            assertEquals(6, roomId.length)
            // Opening Private Chat must create rooms/{code} with this login as creator and active
            // set to true.
            val room = TestApp.doc("rooms/$roomId")
            assertEquals("carl", room.getString("creator"))
            assertEquals(true, room.getBoolean("active"))
        }
        home("dora").use {
            tile("Join Public Chat").performClick()
            rule.onNodeWithText("online", substring = true).assertExists()
        }
        home("ADMIN").use {
            tile("Admin Panel").performClick()
            rule.onNodeWithText("Admin Dashboard").assertExists()
        }
    }

    @Test fun premiumUserGetsBadgeAndPermanentRoomWithItsOnlineCount() {
        // Expiry is ten days ahead of a moment taken before home opens.
        val expires = System.currentTimeMillis() + 10 * day
        TestApp.seed("permanent_rooms/PAT/users/GUEST", mapOf("joinedAt" to System.currentTimeMillis()))
        home("PAT", mapOf("is_premium" to true, "premium_expires_at" to expires)).use {
            val date = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(expires))
            rule.onNodeWithText("Premium till $date").assertIsDisplayed()
            // With that expiry, home stores days_left as 9.
            assertEquals(9L, TestApp.doc("users/PAT").getLong("days_left"))
            rule.onNodeWithText("1 users are online").assertExists()
            tile("Premium Chat").performClick()
            rule.onNodeWithText("Theme").assertExists()
            // Opening Premium Chat leaves PAT's permanent room with passcode 1234.
            assertEquals("1234", TestApp.doc("permanent_rooms/PAT").getString("passcode"))
        }
    }

    @Test fun expiredPremiumIsSwitchedOffAndRemovedAccountLogsOut() {
        // premium_expires_at is one day in the past, so home must switch is_premium off and show
        // Go Premium again.
        home("EVE", mapOf("is_premium" to true, "premium_expires_at" to System.currentTimeMillis() - day)).use {
            rule.waitForIdle()
            assertEquals(false, TestApp.doc("users/EVE").getBoolean("is_premium"))
            rule.onNodeWithText("Go Premium").assertExists()
            // The user document is deleted while home listens to it, which must toast the removal
            // and clear the stored login ID.
            TestApp.db.collection("users").document("EVE").delete()
            rule.waitForIdle()
            assertEquals("Your account has been removed. Logging out...", ShadowToast.getTextOfLatestToast())
            assertNull(SharedPreferencesHelper.getLoginId(TestApp.app))
        }
    }

    @Test fun bannersRotateSwipeAndOpenTheirLinks() {
        // An empty imageUrl shows the Error placeholder for banner a. banner c is premiumOnly and
        // is not shown to non-premium bob.
        TestApp.seed("banner/a", mapOf("url" to "https://a.example", "imageUrl" to ""))
        TestApp.seed("banner/b", mapOf("url" to "https://b.example", "imageUrl" to "file:///none.png"))
        TestApp.seed("banner/c", mapOf("url" to "https://c.example", "premiumOnly" to true))
        home("bob").use {
            rule.onNodeWithContentDescription("Error").assertExists()
            rule.onNodeWithContentDescription("Banner").performClick()
            assertEquals("https://a.example", lastLink())
            // 5100 ms is enough for one automatic rotation from a to b, whose image no longer
            // shows Error.
            rule.mainClock.advanceTimeBy(5100)
            rule.onNodeWithContentDescription("Error").assertDoesNotExist()
            rule.onNodeWithContentDescription("Banner").performClick()
            assertEquals("https://b.example", lastLink())
            // two banners only: the premium one is left out, so a swipe wraps round to the first
            rule.onNodeWithContentDescription("Banner").performTouchInput { swipeLeft(centerX, centerX - 100f) }
            rule.onNodeWithContentDescription("Banner").performClick()
            assertEquals("https://a.example", lastLink())
        }
    }

    @Test fun oneSwipeMovesOneBannerAndLinksNoAppOpensAreIgnored() {
        TestApp.seed("banner/a", mapOf("url" to "https://a.example"))
        TestApp.seed("banner/b", mapOf("url" to "https://b.example"))
        // banner c has an empty url, so tapping it must start nothing that leaves home.
        TestApp.seed("banner/c", mapOf("url" to ""))
        TestApp.seed("system_notifications/n1", mapOf("loginId" to "bob", "text" to "Odd link", "link" to "nowhere:x", "timestamp" to 1L))
        home("bob").use {
            // a long swipe still moves one banner
            rule.onNodeWithContentDescription("Banner").performTouchInput { swipeLeft(centerX + 100f, centerX - 100f) }
            rule.onNodeWithContentDescription("Banner").performClick()
            assertEquals("https://b.example", lastLink())
            // A second passes between swipes, so the next one is taken as a new gesture.
            rule.mainClock.advanceTimeBy(1000)
            rule.onNodeWithContentDescription("Banner").performTouchInput { swipeLeft(centerX + 100f, centerX - 100f) }
            // no app opens an empty link or an unknown scheme: home stays
            shadowOf(TestApp.app).checkActivities(true)
            rule.onNodeWithContentDescription("Banner").performClick()
            rule.onNodeWithContentDescription("Notifications").performClick()
            rule.onNodeWithText("Odd link").performClick()
            rule.onNodeWithText("WELCOME, bob!").assertIsDisplayed()
            // An unopenable link still marks the notification read by bob.
            assertEquals(listOf("bob"), TestApp.doc("system_notifications/n1").get("readBy"))
        }
    }

    @Test fun homeKeepsOneSetOfListenersAndRemovesThemWhenItLeaves() {
        home("bob").use {
            // The listener count with home shown is the baseline for the checks below.
            val shown = TestApp.listeners()
            // turning premium recomposes home
            TestApp.seed("users/bob", mapOf("is_premium" to true, "premium_expires_at" to System.currentTimeMillis() + 10 * day))
            rule.onNodeWithText("Premium Chat").assertExists()
            assertEquals(shown, TestApp.listeners())
            // A second passes before the Logout tap; oneTapAtATime shows a tap can hold a lock for
            // 800 ms.
            rule.mainClock.advanceTimeBy(1000)
            rule.onNodeWithText("Logout").performClick()
            rule.waitForIdle()
            // Leaving home through Logout must remove every listener it registered.
            assertEquals(0, TestApp.listeners())
        }
    }

    @Test fun bellListsThisLoginsNotificationsNewestFirstAndMarksThemRead() {
        // n1 is addressed to everyone and n3 to carl; bob must see n1 and n2 but not n3.
        TestApp.seed("system_notifications/n1", mapOf("loginId" to "everyone", "text" to "Old news", "link" to "", "timestamp" to 1L))
        TestApp.seed("system_notifications/n2", mapOf("loginId" to "bob", "text" to "For bob", "link" to "https://n.example", "timestamp" to 2L))
        TestApp.seed("system_notifications/n3", mapOf("loginId" to "carl", "text" to "For carl", "timestamp" to 3L))
        home("bob").use {
            rule.onNodeWithContentDescription("Notifications").performClick()
            rule.onNodeWithText("For carl").assertDoesNotExist()
            val texts = rule.onAllNodes(hasText("Old news") or hasText("For bob")).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].first().text }
            // Newest first: n2 with timestamp 2 lists above n1 with timestamp 1.
            assertEquals(listOf("For bob", "Old news"), texts)
            rule.onNodeWithText("For bob").performClick()
            assertEquals("https://n.example", lastLink())
            // Opening a notification adds the login to its readBy list.
            assertEquals(listOf("bob"), TestApp.doc("system_notifications/n2").get("readBy"))
        }
    }

    @Test fun howToUseOpensItsLinkAndLogoutForgetsTheLogin() {
        home("bob").use {
            rule.onNodeWithText("How to Use?").performClick()
            assertEquals("https://tutorial.example/how-to-use", lastLink())
            // A second passes before Logout, so the tap follows the link tap as a separate action.
            rule.mainClock.advanceTimeBy(1000)
            rule.onNodeWithText("Logout").performClick()
            assertNull(SharedPreferencesHelper.getLoginId(TestApp.app))
        }
    }
    /**
     * Three cases of the join dialog. A short ID is refused. A private room ID is matched
     * case-insensitively. A permanent room asks for its passcode. An unknown ID offers to create a
     * room.
     */
    @Test fun joinDialogOpensPrivateAndPermanentRoomsOrOffersToCreate() {
        TestApp.seed("rooms/ABC123", mapOf("creator" to "someone", "active" to true))
        TestApp.seed("permanent_rooms/heron", mapOf("owner" to "heron", "passcode" to "4321", "roomName" to "Den"))
        fun join(id: String) {
            tile("Join Chat").performClick()
            rule.onNodeWithText("Permanent Room ID (10 chars)").performTextInput(id)
            rule.onNodeWithText("Join").performClick()
            rule.waitForIdle()
        }
        home("GUEST").use {
            join("ab")
            assertEquals("Enter valid Room ID", ShadowToast.getTextOfLatestToast())
            // abc123 in lower case opens rooms/ABC123, so the typed ID is upper-cased before
            // lookup.
            rule.onNodeWithText("Permanent Room ID (10 chars)").performTextReplacement("abc123")
            rule.onNodeWithText("Join").performClick()
            rule.onNodeWithText("Room code: ABC123").assertExists()
        }
        home("GUEST").use {
            join("heron")
            rule.onNodeWithText("Enter Passcode").assertIsDisplayed()
            rule.onNodeWithText("Passcode").performTextInput("1111")
            // The join dialog's Join and the passcode dialog's Join both match, and onLast picks
            // the passcode one.
            rule.onAllNodesWithText("Join").onLast().performClick()
            assertEquals("Incorrect passcode", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("Passcode").performTextReplacement("4321")
            rule.onAllNodesWithText("Join").onLast().performClick()
            rule.onNodeWithText("Den(Perm)", substring = true).assertExists()
        }
        home("GUEST").use {
            join("new42")
            rule.onNodeWithText("Create Room").assertIsDisplayed()
            // The unknown ID new42 is offered for creation as NEW42, and the room is created under
            // that code with GUEST as creator.
            rule.onNodeWithText("NEW42", substring = true).assertIsDisplayed()
            rule.onNodeWithText("Create").performClick()
            rule.onNodeWithText("Room code: NEW42").assertExists()
            assertEquals("GUEST", TestApp.doc("rooms/NEW42").getString("creator"))
        }
    }

    @Test fun oneTapAtATime() {
        home("bob").use {
            tile("Join Chat")
            // With autoAdvance off, time moves only when the test advances it, so the lock window
            // can be measured.
            rule.mainClock.autoAdvance = false
            // The first tap opens the dialog and starts the lock, and Cancel closes the dialog a
            // frame later.
            rule.onNodeWithText("Join Chat").performClick()
            rule.mainClock.advanceTimeByFrame()
            rule.onNodeWithText("Cancel").performClick()
            rule.mainClock.advanceTimeByFrame()
            // the join handler keeps the lock for 800 ms
            rule.onNodeWithText("Join Chat").performClick()
            rule.mainClock.advanceTimeBy(500)
            rule.onNodeWithText("Join Room").assertDoesNotExist()
            rule.mainClock.advanceTimeBy(400)
            // Roughly 900 ms after the first tap the lock has passed, so this tap opens Join Room.
            rule.onNodeWithText("Join Chat").performClick()
            rule.mainClock.advanceTimeByFrame()
            rule.onNodeWithText("Join Room").assertExists()
        }
    }
}
