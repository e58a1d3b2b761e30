/*
 * Tests MainViewModel directly, without UI, against the local activation and panel servers. Its
 * work hops to Dispatchers.IO and back, so every check polls with awaitThat, which keeps the main
 * looper running. Login outcomes are gathered from the loginSuccess and loginError flows by the
 * login helper; persisted accounts and format are checked by constructing a new view model over
 * the same Application. One test adds an HttpServer filter to the panel to hold back a reply and
 * show that a late answer for an older category is dropped.
 */
package com.valvovik.one

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.Filter
import com.sun.net.httpserver.HttpExchange
import com.valvovik.one.ui.MainViewModel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @get:Rule val stubs = StandInsRule()

    private fun newViewModel() = MainViewModel(ApplicationProvider.getApplicationContext<Application>())

    /** Logs in with [code] and returns what loginSuccess ("ok") and loginError emitted. */
    private fun MainViewModel.login(code: String): String {
        // Collectors start before loginWithCode so no emission is missed; single() fails if both
        // flows emitted, or one emitted twice.
        val events = mutableListOf<String>()
        viewModelScope.launch { loginSuccess.collect { events += "ok" } }
        viewModelScope.launch { loginError.collect { events += it } }
        loginWithCode(code)
        awaitThat { events.isNotEmpty() }
        return events.single()
    }

    @Test fun knownCodeLogsInAndUnknownOrEmptyCodesShowTheServiceMessage() {
        val viewModel = newViewModel()
        assertEquals("Unknown activation code", viewModel.login("000000"))
        assertEquals("Enter an activation code", viewModel.login(""))
        // Failed codes leave neither a saved account nor auth data.
        assertEquals(emptyList<Any>(), viewModel.accounts.value)
        assertNull(viewModel.currentAuthData.value)

        assertEquals("ok", viewModel.login("123456"))
        val auth = viewModel.currentAuthData.value!!
        // The server in the auth data is whatever the activation reply names, here the panel URL;
        // totalUses is 1 because this is the code's first activation in the test.
        assertEquals(stubs.standIns.panel.url, auth.server)
        assertEquals("viewer" to "pass1", auth.username to auth.password)
        assertEquals(1, auth.totalUses)
        assertEquals("2027-06-30", viewModel.expiryDate.value)
        assertEquals(listOf("123456"), viewModel.accounts.value.map { it.code })
    }

    @Test fun unreachableOrUnsetActivationServiceShowsAnError() {
        val viewModel = newViewModel()
        // A stopped activation server gives a connection failure message; clearing iptv.api_url
        // afterwards changes the error, so the property is read on each login rather than once at
        // construction.
        stubs.standIns.activation.server.stop(0)
        assertTrue(viewModel.login("123456").startsWith("Failed to connect"))
        System.clearProperty("iptv.api_url")
        assertEquals("Activation service is not configured", viewModel.login("123456"))
        assertEquals(emptyList<Any>(), viewModel.accounts.value)
    }

    @Test fun savedAccountsComeBackNewestFirstAndDeleteRemovesOne() {
        val first = newViewModel()
        first.login("123456")
        first.login("654321")
        val restarted = newViewModel()
        // Accounts come back newest first: 654321 was activated last, so it leads; a deletion is
        // persisted too, as a third instance shows.
        assertEquals(listOf("654321", "123456"), restarted.accounts.value.map { it.code })
        restarted.deleteAccount("654321")
        assertEquals(listOf("123456"), newViewModel().accounts.value.map { it.code })
    }

    @Test fun panelFillsCategoriesStreamsAndSeriesInfoForEachType() {
        val viewModel = newViewModel()
        viewModel.login("123456")
        // For each type the loop fetches categories, waits for a known category id, then fetches
        // that category's streams and waits for the exact names in order.
        for ((type, category, names) in listOf(
            Triple("live", "2", listOf("Football One", "Tennis Live")),
            Triple("vod", "11", listOf("Funny Days")),
            Triple("series", "20", listOf("River Town", "Old Harbour"))
        )) {
            viewModel.fetchXtreamCategories(type)
            awaitThat { viewModel.xtreamCategories.value.any { it.categoryId == category } }
            viewModel.fetchXtreamStreams(type, category)
            awaitThat { viewModel.xtreamStreams.value.map { it.name } == names }
        }
        // The loop ends on series, so the first stream is series 401, whose info lists season
        // numbers and keys its episodes by season number as a string.
        assertEquals(401, viewModel.xtreamStreams.value.first().streamId)
        viewModel.fetchSeriesInfo(401)
        awaitThat { viewModel.xtreamSeriesInfo.value != null }
        val info = viewModel.xtreamSeriesInfo.value!!
        assertEquals(listOf(1, 2), info.seasons)
        assertEquals(listOf("Arrival", "The Flood"), info.episodes["1"]!!.map { it.title })
        assertEquals("mkv", info.episodes["2"]!!.single().containerExtension)
    }

    @Test fun aLateAnswerForAnEarlierCategoryDoesNotReplaceTheSelectedOnesStreams() {
        val viewModel = newViewModel()
        viewModel.login("123456")
        val held = AtomicReference<() -> Unit>()
        // The filter holds back the category 1 request by storing the chain call instead of
        // running it; the reply goes out only when the test invokes it.
        stubs.standIns.panel.context.filters += object : Filter() {
            override fun description() = "holds back the answer for category 1"
            override fun doFilter(exchange: HttpExchange, chain: Chain) {
                if (exchange.requestURI.query.orEmpty().endsWith("category_id=1")) held.set { chain.doFilter(exchange) }
                else chain.doFilter(exchange)
            }
        }
        viewModel.fetchXtreamStreams("live", "1")
        awaitThat { held.get() != null }
        // Category 2 is requested while category 1 is still pending, so its sports streams arrive
        // first.
        viewModel.fetchXtreamStreams("live", "2")
        val sports = listOf("Football One", "Tennis Live")
        awaitThat { viewModel.xtreamStreams.value.map { it.name } == sports }
        // Releasing the held reply, then waiting up to 1000 ms for the list to change: the timeout
        // is the expected outcome, runCatching swallows it, and the list must still hold category
        // 2.
        held.get()()
        runCatching { awaitThat(1_000) { viewModel.xtreamStreams.value.map { it.name } != sports } }
        assertEquals(sports, viewModel.xtreamStreams.value.map { it.name })
    }

    @Test fun streamUrlsFollowTheFormatAndZappingStopsAtTheEnds() {
        val viewModel = newViewModel()
        viewModel.login("123456")
        val server = stubs.standIns.panel.url
        // URLs take the form server/path/user/password/id.extension: live uses the chosen format
        // (ts, then m3u8 after setStreamFormat), vod maps to /movie/ with the given extension, and
        // series without one gets mp4.
        assertEquals("$server/live/viewer/pass1/101.ts", viewModel.getStreamUrl(101, "live"))
        viewModel.setStreamFormat("m3u8")
        assertEquals("$server/live/viewer/pass1/101.m3u8", viewModel.getStreamUrl(101, "live"))
        assertEquals("$server/movie/viewer/pass1/302.mkv", viewModel.getStreamUrl(302, "vod", "mkv"))
        assertEquals("$server/series/viewer/pass1/5001.mp4", viewModel.getStreamUrl(5001, "series"))

        viewModel.fetchXtreamStreams("live", "2")
        // Fetching streams selects the first one; previous at the first stays put, and two nexts
        // in this two-item list stop at the last.
        awaitThat { viewModel.selectedStream.value != null }
        assertEquals("Football One", viewModel.selectedStream.value!!.name)
        viewModel.playPreviousStream()
        assertEquals("Football One", viewModel.selectedStream.value!!.name)
        viewModel.playNextStream()
        viewModel.playNextStream()
        assertEquals("Tennis Live", viewModel.selectedStream.value!!.name)
    }
}
