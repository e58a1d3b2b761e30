/*
 * Shared test helpers: a JUnit rule that starts the local servers around each test, a polling wait
 * that drives Robolectric's main looper, and Compose shortcuts to wait for text and to submit an
 * activation code.
 */
package com.valvovik.one

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.StandIns
import java.net.URL
import java.time.Duration

/**
 * Starts the stand-ins before the activity rule launches MainActivity, and stops them after;
 * [usedCodes] are activated once at start, as other devices would have done.
 */
class StandInsRule(private vararg val usedCodes: String) : ExternalResource() {
    lateinit var standIns: StandIns
    override fun before() {
        // The default view-model factory keeps the first test's Application in a static field;
        // each Robolectric test has its own, so the activity's view models must not see an old one.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        standIns = StandIns()
        // Each code is activated with a plain GET so the server counts it as used before the app
        // starts; readText throws on a 4xx reply, so only known codes may be passed.
        usedCodes.forEach { URL(standIns.activation.url + "/activate/" + it).readText() }
    }
    override fun after() { standIns.stop() }

    /** Lets [rule] recompose until the panel stand-in has had a GET of [path]. */
    fun awaitRequest(rule: ComposeTestRule, path: String) =
        awaitThat { rule.waitForIdle(); "GET $path" in standIns.panel.requests }
}

/**
 * Runs the main looper until [condition] holds: view-model work hops to Dispatchers.IO and back,
 * and the player's delays run on the looper's clock.
 */
fun awaitThat(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline uses wall-clock time; each round advances the looper by 50 ms of its own clock,
    // then sleeps 10 ms so IO threads can progress, and check throws IllegalStateException once
    // time runs out.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/**
 * Substring matching lets partial labels such as "Users: 1" or "Expires" be found.
 */
fun ComposeTestRule.awaitText(text: String) =
    awaitThat { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Types an activation code on the login screen and sends it. */
fun ComposeTestRule.activate(code: String) {
    // performTextReplacement overwrites any earlier code in the field, so repeated calls don't
    // concatenate codes.
    onNodeWithTag("code").performTextReplacement(code)
    onNodeWithText("Activate").performClick()
}
