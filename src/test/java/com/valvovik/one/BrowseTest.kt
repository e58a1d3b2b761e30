/*
 * Drives the whole app under Robolectric against the local activation and panel servers. Each test
 * activates a code, walks the Movies or Series browser by clicking texts and test tags, and proves
 * playback by waiting until the panel has logged a GET of the expected file. Rule order matters:
 * StandInsRule (order 0) must have started the servers and set the URL properties before the
 * compose rule (order 1) launches MainActivity. Tiles carry tags built from stream ids, so
 * "tile_302" is stream 302.
 */
package com.valvovik.one

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule(order = 0) val stubs = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls instead of asserting at once, because tiles appear only after the panel's answer comes
     * back from a background dispatcher.
     */
    private fun awaitTag(tag: String) =
        awaitThat { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    @Before fun activate() {
        rule.activate("123456")
        rule.awaitText("Movies")
    }

    @Test fun movieCategoryFillsTheGridSearchNarrowsItAndAPosterPlays() {
        rule.onNodeWithText("Movies").performClick()
        awaitTag("tile_302")
        rule.onNodeWithTag("tile_301").assertExists()
        rule.onNodeWithText("COMEDY").performClick()
        awaitTag("tile_311")
        rule.onNodeWithText("ACTION").performClick()
        awaitTag("tile_301")
        // Search filters by title: "night" keeps 302, whose title holds Night, and drops 301;
        // replacing the text with "" brings back the whole category.
        rule.onNodeWithTag("search").performTextReplacement("night")
        rule.onNodeWithTag("tile_301").assertDoesNotExist()
        rule.onNodeWithTag("tile_302").assertExists()
        rule.onNodeWithTag("search").performTextReplacement("")
        rule.onNodeWithTag("tile_301").assertExists()
        rule.onNodeWithTag("tile_302").performClick()
        stubs.awaitRequest(rule, "/movie/viewer/pass1/302.mkv")
        rule.onNodeWithText("Day/Night Chase").assertExists()
        // Back closes one player layer per press, so two presses are sent before the grid is shown
        // again.
        repeat(2) { rule.onNodeWithTag("unified_player").performKeyInput { pressKey(Key.Back) } }
        rule.onNodeWithTag("grid").assertExists()
    }

    @Test fun seriesOpensItsDetailAndAnEpisodePlays() {
        rule.onNodeWithText("Movies").performClick()
        awaitTag("tile_301")
        // Going back through the activity's dispatcher leaves the Movies grid for the main menu,
        // where Series can be chosen.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Series").performClick()
        awaitTag("tile_401")
        rule.onNodeWithTag("tile_401").performClick()
        rule.awaitText("Rating: 8.1")
        rule.onNodeWithText("1. Arrival").assertExists()
        // Choosing Season 2 swaps the episode list, so the first season's episode disappears; the
        // episode's own id 5101, not series id 401, ends up in the /series/ request path.
        rule.onNodeWithText("Season 2").performClick()
        rule.onNodeWithText("1. Arrival").assertDoesNotExist()
        rule.onNodeWithText("1. Bridge/Tunnel").performClick()
        stubs.awaitRequest(rule, "/series/viewer/pass1/5101.mkv")
    }
}
