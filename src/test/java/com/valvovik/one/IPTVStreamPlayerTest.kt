/*
 * Exercises IPTVStreamPlayer on a real PlayerViewModel, with the panel server from StandInsRule
 * and no activity. Each test reads the URL the ExoPlayer actually loaded from its current media
 * item and compares it with the panel's request log, which records method and path in arrival
 * order, to see how the URL was chosen.
 */
package com.valvovik.one

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.valvovik.one.ui.IPTVStreamPlayer
import com.valvovik.one.ui.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IPTVStreamPlayerTest {
    @get:Rule val stubs = StandInsRule()

    private val playerViewModel = PlayerViewModel(ApplicationProvider.getApplicationContext<Application>())
    private val streamPlayer = IPTVStreamPlayer(playerViewModel)
    private val server get() = stubs.standIns.panel.url

    private fun playingUri() = playerViewModel.player.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test fun xtreamStreamPlaysTheProbedHlsUrl() {
        streamPlayer.playXtreamStream(server, "viewer", "pass1", 101, "live", "World News")
        awaitThat { playingUri() != null }
        assertEquals("$server/live/viewer/pass1/101.m3u8", playingUri())
        // The first request is a HEAD probe of the m3u8 URL; the later GET of 101.ts shows
        // playback itself reaching the server.
        assertEquals("HEAD /live/viewer/pass1/101.m3u8", stubs.standIns.panel.requests.first())
        assertEquals("World News", streamPlayer.currentStream.value?.name)
        awaitThat { stubs.standIns.panel.requests.contains("GET /live/viewer/pass1/101.ts") }

        streamPlayer.updateConnectionStats()
        assertEquals("live", streamPlayer.connectionStats.value.streamType)
        streamPlayer.stop()
        assertNull(streamPlayer.currentStream.value)
    }

    @Test fun unreachableStreamStillPlaysTheUncheckedUrl() {
        // A wrong password makes the probe fail, yet the requested m3u8 URL is still played and
        // stored as the current stream's url.
        streamPlayer.playXtreamStream(server, "viewer", "wrong", 101, "live")
        awaitThat { playingUri() != null }
        assertEquals("$server/live/viewer/wrong/101.m3u8", playingUri())
        assertEquals(playingUri(), streamPlayer.currentStream.value?.url)

        streamPlayer.playStream("$server/movie/viewer/pass1/301.mp4", "Fast Road")
        awaitThat { playingUri() == "$server/movie/viewer/pass1/301.mp4" }
        // A plain URL passed to playStream is recorded with type "custom".
        assertEquals("custom", streamPlayer.currentStream.value?.type)
    }
}
