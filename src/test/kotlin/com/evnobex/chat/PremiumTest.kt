/*
 * Covers the premium purchase path, the admin panel's proof review, notifications and the referral
 * board, all through MainActivity under Robolectric. home() stores the notification-permission
 * flag, launches as a login id, fills the name with Random and reaches home; tile() scrolls the
 * grid and opens a tile. Documents are seeded before launch and read back with TestApp.doc. docs()
 * reads a whole collection after idling the main looper so its listener has filled the list.
 * pick() answers the image picker the screen started, with a file URI or a cancel.
 */
package com.evnobex.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.firestore.DocumentSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = TestApp.reset()

    /** Opens MainActivity as [loginId] and goes through the name screen to home. */
    private fun home(loginId: String): ActivityScenario<MainActivity> {
        // Stored before launch, so the activity reads the notification-permission question as
        // already asked.
        TestApp.app.getSharedPreferences("evnobex_prefs", 0).edit()
            .putBoolean("asked_notification_permission", true).apply()
        val scenario = TestApp.launch(loginId = loginId, name = "Tester")
        // Random fills the name, so Continue passes the name screen without typing.
        rule.onNodeWithText("Random").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.waitForIdle()
        return scenario
    }

    /** Opens a home tile, scrolling the tile grid to it first. */
    private fun tile(title: String) {
        // Scrolls the one scrollable container to the title and fails if it holds no such node.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        rule.onNodeWithText(title).performClick()
        rule.waitForIdle()
    }

    /**
     * result is filled only when the main looper runs the success listener; an empty list can also
     * mean it did not run.
     */
    private fun docs(collection: String): List<DocumentSnapshot> {
        var result: List<DocumentSnapshot> = emptyList()
        TestApp.db.collection(collection).get().addOnSuccessListener { result = it.documents }
        ShadowLooper.idleMainLooper()
        return result
    }

    /** Answers the GetContent picker the screen started with [uri], or a cancel when null. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri?) {
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals("image/*", request.intent.type)
            // A null uri answers RESULT_CANCELED with no data; otherwise RESULT_OK with the URI as
            // the Intent's data.
            shadowOf(it).receiveResult(request.intent,
                if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { u -> Intent().setData(u) })
        }
        rule.waitForIdle()
    }

    @Test fun premiumPathUploadsProofAsPendingAndThenRefusesAnotherUpgrade() {
        // Not premium, so home offers the Go Premium tile.
        TestApp.seed("users/bob", mapOf("is_premium" to false))
        home("bob").use { scenario ->
            tile("Go Premium")
            rule.onNodeWithText("🔒 Permanent Room Access").assertExists()
            rule.onNodeWithText("🎬 Watch Together YouTube").assertExists()
            // The offer's date is fixed in the screen (31/05/2025) and has passed.
            rule.onNodeWithText("⏳ Offer expired").assertExists()
            rule.onNodeWithText("Upgrade Now").performScrollTo().performClick()
            rule.onNodeWithText("Pay with UPI").assertExists()
            rule.onNodeWithText("Upload Payment Proof").performScrollTo().performClick()
            rule.waitForIdle()

            // A cancelled pick changes nothing.
            rule.onNodeWithText("Choose Image").performClick()
            pick(scenario, null)
            // Cancelling writes no upload document and leaves the Choose Image button in place.
            assertFalse(TestApp.doc("uploads/bob").exists())
            rule.onNodeWithText("Choose Image").assertExists()

            val image = File.createTempFile("proof", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
            rule.onNodeWithText("Choose Image").performClick()
            pick(scenario, Uri.fromFile(image))
            // The upload is keyed by login id, marked pending, timestamped, and its fileUrl is a
            // local file holding the same four bytes.
            val upload = TestApp.doc("uploads/bob")
            assertEquals("pending", upload.getString("status"))
            assertTrue(upload.getLong("uploadedAt")!! > 0)
            assertTrue(File(Uri.parse(upload.getString("fileUrl")).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3, 4)))
            assertEquals("Payment proof uploaded. Please wait for approval.", ShadowToast.getTextOfLatestToast())
            // Uploading proof alone does not grant premium.
            assertEquals(false, TestApp.doc("users/bob").getBoolean("is_premium"))

            // Back home; with the upload pending, Upgrade Now refuses and stays.
            tile("Go Premium")
            rule.onNodeWithText("Upgrade Now").performScrollTo().performClick()
            rule.waitForIdle()
            // With an upload pending for this id, Upgrade Now shows this toast and stays put
            // instead of opening the payment view.
            assertEquals("Your old purchase request is in progression. Kindly wait.", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("Pay with UPI").assertDoesNotExist()
            rule.onNodeWithText("Upgrade Now").assertExists()
            rule.onNodeWithContentDescription("Back to Home").performScrollTo().performClick()
            rule.onNodeWithText("Go Premium").assertExists()
        }
    }

    @Test fun adminListsFiltersApprovesAndRejectsProofs() {
        TestApp.seed("users/ADMIN", mapOf("is_premium" to false))
        TestApp.seed("users/alice", mapOf("is_premium" to false, "referredBy" to "carol"))
        TestApp.seed("users/carol", mapOf("is_premium" to false, "referrals" to 1L, "premiumReferrals" to 0L))
        TestApp.seed("users/dave", mapOf("is_premium" to false))
        // Two pending, one approved, one rejected, so the filter chips read 2, 1 and 1, and All
        // lists all four users.
        TestApp.seed("uploads/alice", mapOf("fileUrl" to "file:///a.png", "uploadedAt" to 3L, "status" to "pending"))
        TestApp.seed("uploads/dave", mapOf("fileUrl" to "file:///d.png", "uploadedAt" to 2L, "status" to "pending"))
        TestApp.seed("uploads/erin", mapOf("fileUrl" to "file:///e.png", "uploadedAt" to 1L, "status" to "approved"))
        TestApp.seed("uploads/frank", mapOf("fileUrl" to "file:///f.png", "uploadedAt" to 0L, "status" to "rejected"))
        home("ADMIN").use {
            tile("Admin Panel")
            rule.onNodeWithText("Admin Dashboard").assertExists()
            rule.onNode(hasText("Pending") and hasText("(2)")).assertExists()
            rule.onNode(hasText("Approved") and hasText("(1)")).assertExists()
            rule.onNode(hasText("Rejected") and hasText("(1)")).assertExists()
            listOf("alice", "dave", "erin", "frank").forEach { rule.onNodeWithText("User: $it").assertExists() }

            // Rejected narrows the list to frank. After All, searching DAV still matches dave, so
            // the search ignores case.
            rule.onNode(hasText("Rejected") and hasText("(1)")).performScrollTo().performClick()
            rule.waitForIdle()
            rule.onNodeWithText("User: frank").assertExists()
            rule.onNodeWithText("User: alice").assertDoesNotExist()
            rule.onNodeWithText("All").performClick()
            rule.onNodeWithText("Search by User ID").performScrollTo().performTextInput("DAV")
            rule.waitForIdle()
            rule.onNodeWithText("User: dave").assertExists()
            rule.onNodeWithText("User: alice").assertDoesNotExist()

            // Only dave's card is shown, so this Reject and its Yes act on dave's upload and leave
            // him non-premium.
            rule.onNodeWithText("❌ Reject").performScrollTo().performClick()
            rule.onNodeWithText("Yes").performClick()
            rule.waitForIdle()
            assertEquals("rejected", TestApp.doc("uploads/dave").getString("status"))
            assertEquals(false, TestApp.doc("users/dave").getBoolean("is_premium"))

            rule.onNodeWithText("Search by User ID").performTextClearance()
            rule.onNodeWithText("Search by User ID").performTextInput("alice")
            rule.waitForIdle()
            // alice's user document names carol as referrer, so approving her also credits carol.
            rule.onNodeWithText("✅ Approve").performScrollTo().performClick()
            rule.onNodeWithText("Yes").performClick()
            rule.waitForIdle()
            assertEquals("✅ Approved alice as premium!", ShadowToast.getTextOfLatestToast())
        }
        val alice = TestApp.doc("users/alice")
        assertEquals(true, alice.getBoolean("is_premium"))
        // Expiry minus activation is exactly 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
        // days_left is accepted as either 29 or 30.
        assertEquals(30L * 24 * 60 * 60 * 1000, alice.getLong("premium_expires_at")!! - alice.getLong("premium_activated_at")!!)
        assertTrue(alice.getLong("days_left")!! in 29L..30L)
        assertEquals("approved", TestApp.doc("uploads/alice").getString("status"))
        // carol's premiumReferrals goes from 0 to 1.
        assertEquals(1L, TestApp.doc("users/carol").getLong("premiumReferrals"))

        // Builds the expiry as dd MMM yyyy in the default locale, matching the home banner's text.
        val till = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(alice.getLong("premium_expires_at")!!))
        home("alice").use {
            rule.onNodeWithText("Premium till $till").assertExists()
            rule.onNodeWithText("Premium Chat").assertExists()
            rule.onNodeWithText("Go Premium").assertDoesNotExist()
            rule.onNodeWithContentDescription("Notifications").performClick()
            rule.onNodeWithText("Your payment has been approved. Enjoy all premium features!").performClick()
            rule.waitForIdle()
        }
        // Tapping the approval notification leaves exactly alice in its readBy list.
        assertEquals(listOf("alice"), docs("system_notifications").single { it.getString("loginId") == "alice" }.get("readBy"))
        home("dave").use {
            rule.onNodeWithContentDescription("Notifications").performClick()
            rule.onNodeWithText("Your payment proof was rejected. Please upload a clearer image.").assertExists()
        }
    }

    @Test fun adminPanelKeepsTwoListenersWhileFilteringAndDropsThemOnBack() {
        TestApp.seed("users/ADMIN", mapOf("is_premium" to false))
        home("ADMIN").use {
            // Listener counts on home and on the panel. Searching and filtering must not change
            // the panel's count, and Back must restore the home count.
            val onHome = TestApp.listeners()
            tile("Admin Panel")
            val shown = TestApp.listeners()
            rule.onNodeWithText("Search by User ID").performScrollTo().performTextInput("al")
            rule.onNode(hasText("Pending") and hasText("(0)")).performScrollTo().performClick()
            rule.waitForIdle()
            assertEquals(shown, TestApp.listeners())
            rule.onNodeWithContentDescription("Back").performScrollTo().performClick()
            rule.waitForIdle()
            assertEquals(onHome, TestApp.listeners())
        }
    }

    @Test fun adminNotificationsRefuseApostrophesAndReachTheirUser() {
        TestApp.seed("users/ADMIN", mapOf("is_premium" to false))
        TestApp.seed("users/bob", mapOf("is_premium" to false))
        home("ADMIN").use {
            tile("Admin Panel")
            fun send(text: String, target: String? = null) {
                rule.onNodeWithText("Create Notification").performClick()
                rule.onNodeWithText("Notification Text").performTextClearance()
                rule.onNodeWithText("Notification Text").performTextInput(text)
                if (target != null) {
                    rule.onNodeWithText("Target Login ID (or 'everyone')").performTextClearance()
                    rule.onNodeWithText("Target Login ID (or 'everyone')").performTextInput(target)
                }
                rule.onNodeWithText("Send").performClick()
                rule.waitForIdle()
            }
            // A straight apostrophe and a curly one are both refused, the dialog is cancelled each
            // time, and nothing is written.
            send("It's free")
            assertEquals("Error: Remove apostrophes ' from the text.", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("Cancel").performClick()
            send("It’s free")
            assertEquals("Error: Remove apostrophes ' from the text.", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("Cancel").performClick()
            assertTrue(docs("system_notifications").isEmpty())

            send("Hello all")
            assertEquals("Notification sent!", ShadowToast.getTextOfLatestToast())
            // carol has no user document, yet the notification is still stored under her id.
            send("Hello bob", "bob")
            send("Hello carol", "carol")
        }
        // Maps each notification's text to its loginId; the one sent with no target is stored as
        // everyone.
        val sent = docs("system_notifications").associate { it.getString("text") to it.getString("loginId") }
        assertEquals(mapOf("Hello all" to "everyone", "Hello bob" to "bob", "Hello carol" to "carol"), sent)

        home("bob").use {
            rule.onNodeWithContentDescription("Notifications").performClick()
            // bob sees the everyone notification and his own, but not carol's.
            rule.onNodeWithText("Hello all").assertExists()
            rule.onNodeWithText("Hello bob").assertExists()
            rule.onNodeWithText("Hello carol").assertDoesNotExist()
        }
    }

    @Test fun referralLeaderboardCrownsTheTopInviterAndShowsTopFive() {
        TestApp.seed("users/ADMIN", mapOf("is_premium" to false))
        // Invites out of id order: u3 leads, u1 is last.
        listOf(1L, 4L, 9L, 7L, 6L, 5L, 3L).forEachIndexed { i, n ->
            TestApp.seed("users/u${i + 1}", mapOf("is_premium" to false, "referrals" to n, "premiumReferrals" to 1L))
        }
        // Sorted by invites: u3 9, u4 7, u5 6, u6 5, u2 4, u7 3, u1 1. So the top five end at u2,
        // and View All adds u7 and u1.
        home("ADMIN").use {
            tile("Admin Panel")
            val board = rule.onNode(hasScrollToNodeAction())
            rule.onNodeWithText("👑 u3").assertExists()
            // Only the leader gets the crown; the other rows show 👤.
            rule.onAllNodesWithText("👑", substring = true).assertCountEquals(1)
            // Fifth by invites is u2 (4); u7 (3) would come right below it were it in the top 5.
            board.performScrollToIndex(4)
            rule.onNodeWithText("👤 u2").assertExists()
            rule.onNodeWithText("👤 u7").assertDoesNotExist()
            // View All extends the board to seven rows, so index 6 reaches u1.
            rule.onNodeWithText("View All").performScrollTo().performClick()
            board.performScrollToIndex(6)
            rule.onNodeWithText("👤 u7").assertExists()
            rule.onNodeWithText("👤 u1").assertExists()
            // View Top 5 cuts the board back, so at index 4 u7 is gone again and View All returns.
            rule.onNodeWithText("View Top 5").performScrollTo().performClick()
            board.performScrollToIndex(4)
            rule.onNodeWithText("👤 u7").assertDoesNotExist()
            rule.onNodeWithText("View All").assertExists()
        }
    }
}
