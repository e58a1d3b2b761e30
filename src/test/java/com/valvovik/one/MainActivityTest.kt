/*
 * UI tests of the login and settings screens under Robolectric. StandInsRule("654321") activates
 * that code once before launch, so the users count starts at 1. Activation results are read as
 * screen text, and persisted settings are checked by building a fresh MainViewModel over the same
 * Application, which reads back what the app saved.
 */
package com.valvovik.one

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.valvovik.one.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val stubs = StandInsRule("654321")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun logout() {
        rule.onNodeWithText("Logout").performClick()
        rule.awaitText("Activation code")
    }

    @Test fun loginScreenShowsDeviceDetailsAndUsersCount() {
        // A separate view model supplies the MAC address and device key values the login screen is
        // expected to show.
        val viewModel = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
        rule.awaitText("Users: 1")
        rule.onNodeWithText("MAC: ${viewModel.macAddress.value}").assertExists()
        rule.onNodeWithText("Device key: ${viewModel.deviceKey.value}").assertExists()
    }

    @Test fun codeActivatesOrShowsTheServiceError() {
        // Empty and unknown codes display the message text the activation server sent back.
        rule.activate("")
        rule.awaitText("Enter an activation code")
        rule.activate("999")
        rule.awaitText("Unknown activation code")
        rule.activate("123456")
        rule.awaitText("Expires: 2027-06-30")
    }

    @Test fun savedAccountLogsInWithATapAndGoesWithDelete() {
        rule.activate("123456")
        rule.awaitText("Expires: 2027-06-30")
        logout()
        // The saved account row shows its code inside a longer label, so substring matching is
        // needed; a tap logs in without typing the code again.
        rule.onNodeWithText("123456", substring = true).performClick()
        rule.awaitText("Expires: 2027-06-30")
        logout()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("123456", substring = true).assertDoesNotExist()
    }

    @Test fun formatAndColourPersistAndLogoutReturnsToLogin() {
        rule.activate("123456")
        rule.awaitText("Expires")
        rule.onNodeWithText("m3u8").performClick()
        // Accent buttons are tagged with their ARGB colour in hex, which the restarted view model
        // returns as a Long.
        rule.onNodeWithTag("accent_FF2196F3").performClick()
        logout()
        val restarted = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
        assertEquals("m3u8", restarted.streamFormat.value)
        assertEquals(0xFF2196F3L, restarted.accentColor.value)
        // The saved accounts are still in the iptv_prefs preferences after logout.
        assertTrue(rule.activity.getSharedPreferences("iptv_prefs", 0).contains("saved_accounts"))
    }
}
