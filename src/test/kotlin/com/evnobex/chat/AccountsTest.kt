/*
 * Robolectric UI tests that drive the app through TestApp and check toasts, on-screen text, stored
 * preferences and seeded Firestore documents. They cover login, registration, name choice, the
 * home menu, sign-in on a second device and the forced-update dialog. Each test starts with
 * TestApp.reset, seeds documents and launches the app inside use so it is closed at the end. The
 * helpers find nodes by visible text or content description. click waits for idle, so any toast or
 * navigation caused by a tap has happened before the next assertion.
 */
package com.evnobex.chat

import android.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * An empty compose rule starts no activity itself; the tests get their screens from
     * TestApp.launch and use the rule only to find and drive nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = TestApp.reset()

    /**
     * performTextReplacement overwrites the field, so typing again replaces the old value; bob at
     * 266 replaces nobody rather than appending to it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }
    /**
     * Only the latest toast is read, so each assertion checks the message produced by the click
     * just before it.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * Opens the home overflow menu by its Menu description, then taps the item and waits for idle.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        click(item)
    }

    /**
     * Walks login through empty fields, an unknown ID and a wrong password, each with its own
     * toast, before a correct login opens the name screen.
     */
    @Test fun loginRefusesBadInputAndOpensNameKeepingTheId() {
        TestApp.seed("users/bob", mapOf("password" to "pw"))
        TestApp.launch().use {
            click("Login")
            assertEquals("Please enter your login ID and password", toast())
            type("Login ID", "nobody")
            type("Password", "pw")
            click("Login")
            assertEquals("No account with this login ID", toast())
            type("Login ID", "bob")
            type("Password", "bad")
            click("Login")
            assertEquals("Wrong password", toast())
            // After a wrong password the login screen is still shown, with no navigation.
            rule.onNodeWithText("Log in to continue").assertExists()
            type("Password", "pw")
            click("Login")
            rule.onNodeWithText("Enter Your Name").assertExists()
        }
        // Checked after use has closed the app: the login ID persists in preferences.
        assertEquals("bob", SharedPreferencesHelper.getLoginId(TestApp.app))
        // A second launch with the stored login skips the login screen and goes straight to name
        // entry.
        TestApp.launch().use { rule.onNodeWithText("Enter Your Name").assertExists() }
    }

    /**
     * Registering carol fails because the ID is taken, and the form stays open; registering dave
     * with carol as referrer succeeds.
     */
    @Test fun registerRefusesTakenIdAndCreditsTheReferrer() {
        TestApp.seed("users/carol", mapOf("password" to "c", "referrals" to 2))
        TestApp.launch().use {
            click("Register")
            rule.onNodeWithText("Create Account").assertExists()
            type("Login ID", "carol")
            type("Password", "x")
            click("Register")
            assertEquals("This login ID is already taken", toast())
            rule.onNodeWithText("Create Account").assertExists()
            type("Login ID", "dave")
            type("Referral Code (Optional)", "carol")
            click("Register")
            rule.onNodeWithText("Log in to continue").assertExists()
        }
        val dave = TestApp.doc("users/dave")
        assertEquals("x", dave.getString("password"))
        assertEquals("carol", dave.getString("referredBy"))
        assertEquals(false, dave.getBoolean("is_premium"))
        // carol's referrals were seeded as 2, and one successful registration naming her raises
        // them to 3.
        assertEquals(3L, TestApp.doc("users/carol").getLong("referrals"))
    }

    /**
     * The name screen rejects an empty name. Random fills a name and hides the text field; Custom
     * brings it back. The chosen name is saved. The home menu's Change Name then replaces it.
     */
    @Test fun nameScreenPicksANameThenHomeMenuChangesIt() {
        TestApp.seed("users/bob", mapOf("password" to "pw"))
        TestApp.launch(loginId = "bob").use {
            click("Continue")
            assertEquals("Please enter a name", toast())
            click("Random")
            rule.onNodeWithText("Your Random Name", substring = true).assertExists()
            rule.onNodeWithText("Enter Your Name").assertDoesNotExist()
            click("Custom")
            type("Enter Your Name", " Zed ")
            click("Continue")
            rule.onNodeWithContentDescription("Menu").assertExists()
            assertEquals("Zed", SharedPreferencesHelper.getUserName(TestApp.app))
            menu("Change Name")
            click("Random")
            click("Continue")
            assertEquals("Name updated successfully!", toast())
            rule.onNodeWithContentDescription("Menu").assertExists()
            // A random name replaced Zed after Change Name.
            assertFalse(SharedPreferencesHelper.getUserName(TestApp.app) == "Zed")
        }
    }

    /**
     * Change Password must refuse a wrong current password and leave the stored one alone. The
     * Referral entry must show the seeded counts.
     */
    @Test fun homeMenuChangesPasswordAndShowsReferrals() {
        TestApp.seed("users/bob", mapOf("password" to "old", "referrals" to 4, "premiumReferrals" to 2,
            "referralRewardGiven" to true))
        TestApp.launch(loginId = "bob", name = "Bob").use {
            click("Random")
            click("Continue")
            menu("Change Password")
            type("Current Password", "wrong")
            type("New Password", "new")
            click("Update Password")
            assertEquals("Current password is wrong", toast())
            assertEquals("old", TestApp.doc("users/bob").getString("password"))
            type("Current Password", "old")
            click("Update Password")
            assertEquals("Password changed", toast())
            assertEquals("new", TestApp.doc("users/bob").getString("password"))
            menu("Referral")
            rule.onNodeWithText("Your referral code").assertExists()
            rule.onNodeWithText("bob").assertExists()
            // The invite and premium counts shown are the seeded referrals 4 and premiumReferrals
            // 2.
            rule.onNodeWithText("📨 Invites: 4").assertExists()
            rule.onNodeWithText("💎 Premium: 2").assertExists()
            rule.onNodeWithText("🏅 Reward Unlocked").assertExists()
        }
    }

    /**
     * Two launches for the same login are nested. The second start makes the first session post
     * its toast and clear the stored login ID.
     */
    @Test fun loginOnAnotherDeviceSignsTheFirstOut() {
        TestApp.seed("users/bob", mapOf("password" to "pw"))
        TestApp.launch(loginId = "bob").use {
            rule.waitForIdle()
            TestApp.launch(loginId = "bob").use {
                rule.waitForIdle()
                assertEquals("Logged in on another device.", toast())
                assertNull(SharedPreferencesHelper.getLoginId(TestApp.app))
            }
        }
    }

    /**
     * Each start seeds app_config/android and opens and closes the app. 1.0 and 0.9 must not raise
     * the dialog, and neither must force_update false even with 2.0. Only 1.0.1 must raise it.
     */
    @Test fun forcedUpdateDialogOnlyForANewerVersion() {
        fun updateDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .firstOrNull { shadowOf(it).title == "Update Required" }
        fun start(config: Map<String, Any>) {
            TestApp.seed("app_config/android", config + ("update_url" to "https://example.com/app.apk"))
            TestApp.launch().use { rule.waitForIdle() }
        }
        start(mapOf("force_update" to true, "latest_version" to "1.0"))
        start(mapOf("force_update" to true, "latest_version" to "0.9"))
        start(mapOf("force_update" to false, "latest_version" to "2.0"))
        // One check after all three launches finds no dialog titled Update Required among every
        // dialog shown so far.
        assertNull(updateDialog())
        TestApp.seed("app_config/android", mapOf("force_update" to true, "latest_version" to "1.0.1",
            "update_url" to "https://example.com/app.apk"))
        TestApp.launch().use {
            rule.waitForIdle()
            val dialog = updateDialog()!!
            // The dialog cannot be cancelled, so back cannot dismiss it.
            assertFalse(shadowOf(dialog).isCancelable)
            assertTrue(dialog.isShowing)
        }
    }
}
