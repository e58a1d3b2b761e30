/*
 * Opens Live TV after activation in every test and checks the preview, the full-screen player's
 * key handling and its controls. Which channel plays is proven by the panel's GET of
 * /live/viewer/pass1/<id>.ts. View models come from the activity's ViewModelProvider on each
 * access, so the test reads the same instances the screens use, and keys are sent to the node
 * tagged unified_player.
 */
package com.valvovik.one

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.AspectRatioFrameLayout
import com.valvovik.one.ui.MainViewModel
import com.valvovik.one.ui.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    @get:Rule(order = 0) val stubs = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val mainViewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private val playerViewModel get() = ViewModelProvider(rule.activity)[PlayerViewModel::class.java]

    /**
     * The .ts extension is the default stream format; MainViewModelTest shows it stays ts until
     * setStreamFormat changes it.
     */
    private fun awaitStreamRequest(id: Int) = stubs.awaitRequest(rule, "/live/viewer/pass1/$id.ts")

    private fun press(key: Key) = rule.onNodeWithTag("unified_player").performKeyInput { pressKey(key) }

    @Before fun openLiveTv() {
        rule.activate("123456")
        rule.awaitText("Live TV")
        rule.onNodeWithText("Live TV").performClick()
        rule.awaitText("City News")
    }

    @Test fun categoryShowsItsChannelsAndThePreviewPlaysTheSelectedOne() {
        // The preview starts playing the opening category's first channel, 101, without any click.
        awaitStreamRequest(101)
        rule.onNodeWithText("SPORTS").performClick()
        rule.awaitText("Tennis Live")
        rule.onNodeWithText("City News").assertDoesNotExist()
        rule.onNodeWithText("Tennis Live").performClick()
        awaitStreamRequest(202)
    }

    @Test fun fullScreenPlayerZapsJumpsAndClosesLayerByLayer() {
        // The name alone could match more than one node; also requiring a click action narrows it
        // to the clickable entry, which opens the full-screen player.
        rule.onNode(hasText("World News") and hasClickAction()).performClick()
        rule.onNodeWithTag("unified_player").assertExists()
        // DirectionDown zaps to the next channel, from 101 to 102, and the shared selectedStream
        // follows.
        press(Key.DirectionDown)
        awaitStreamRequest(102)
        assertEquals("City News", mainViewModel.selectedStream.value?.name)
        // Digit keys build a number shown on screen; only after 2000 ms of the compose clock is it
        // applied, and stream 103 is then requested.
        press(Key.Three)
        rule.onNodeWithText("3").assertExists()
        rule.mainClock.advanceTimeBy(2000)
        awaitStreamRequest(103)
        // Left opens the channel list; each Back then closes one layer: list, controls, then the
        // player, leaving the category list.
        press(Key.DirectionLeft)
        rule.onNodeWithTag("channel_list").assertExists()
        press(Key.Back)
        rule.onNodeWithTag("channel_list").assertDoesNotExist()
        rule.onNodeWithText("Mute").assertExists()
        press(Key.Back)
        rule.onNodeWithText("Mute").assertDoesNotExist()
        press(Key.Back)
        rule.onNodeWithTag("unified_player").assertDoesNotExist()
        rule.onNodeWithText("City News").assertExists()
    }

    @Test fun controlsMuteAndResizeThePlayerAndHideWhenIdle() {
        rule.onNode(hasText("World News") and hasClickAction()).performClick()
        rule.onNodeWithText("Mute").performClick()
        // Mute sets the player volume to exactly 0.
        assertEquals(0f, playerViewModel.player.volume)
        rule.onNodeWithText("Fit").performClick()
        // Pressing the button labelled Fit sets RESIZE_MODE_FILL on the view model.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerViewModel.resizeMode.value)
        // After 6000 ms without input the controls hide, so the Unmute label is gone until Enter
        // shows them again.
        rule.mainClock.advanceTimeBy(6000)
        rule.onNodeWithText("Unmute").assertDoesNotExist()
        press(Key.Enter)
        rule.onNodeWithText("Unmute").assertExists()
    }
}
