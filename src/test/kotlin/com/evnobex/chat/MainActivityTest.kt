/*
 * Checks which screen MainActivity opens first under Robolectric. With no login id given to
 * TestApp.launch, the Login ID form shows; with a login id, the name screen shows. Each launch is
 * closed by use before the next one starts.
 */
package com.evnobex.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = TestApp.reset()

    @Test fun startsOnLoginWithoutSavedLoginAndOnNameWithOne() {
        TestApp.launch().use {
            rule.onNodeWithText("Login ID").assertIsDisplayed()
        }
        TestApp.launch(loginId = "alice").use {
            rule.onNodeWithText("Enter Your Name").assertIsDisplayed()
        }
    }
}
