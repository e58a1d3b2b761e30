/*
 * Unit tests of StreamingHelper: findBestStream is run against a MockWebServer that answers 200 on
 * three paths only, and the pure URL, type, MIME and label helpers are checked with fixed inputs.
 */
package com.valvovik.one

import com.valvovik.one.ui.StreamingHelper
import com.valvovik.one.ui.StreamingHelper.StreamType
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamingHelperTest {
    private val server = MockWebServer().apply {
        // Only these paths answer; every other one is a 404.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(
                if (request.path in setOf("/live/1.m3u8", "/live/2.ts", "/movie/3.mp4")) 200 else 404
            )
        }
    }

    @After fun stop() = server.shutdown()

    private fun best(path: String) = runBlocking { StreamingHelper.findBestStream(server.url(path).toString()) }

    @Test fun findBestStreamProbesVariantsWithHeadRequests() {
        // Variants are probed: 1.ts finds 1.m3u8 as HLS, 2.m3u8 falls back to 2.ts, an existing
        // mp4 stays MP4, and when no variant answers the result is null.
        assertEquals(server.url("/live/1.m3u8").toString() to StreamType.HLS, best("/live/1.ts"))
        assertEquals(server.url("/live/2.ts").toString() to StreamType.TS, best("/live/2.m3u8"))
        assertEquals(server.url("/movie/3.mp4").toString() to StreamType.MP4, best("/movie/3.mp4"))
        assertNull(best("/live/9.ts"))
        // Every request recorded across all four probes was HEAD, so probing fetches no bodies.
        assertEquals(setOf("HEAD"), (0 until server.requestCount).map { server.takeRequest().method }.toSet())
    }

    @Test fun typesUrlsAndLabels() {
        // Only the URL's ending counts, without regard to case, so ".ts" earlier in the path is
        // ignored.
        assertEquals(StreamType.HLS, StreamingHelper.detectStreamType("http://h/a.ts/list.M3U8"))
        assertEquals(StreamType.DASH, StreamingHelper.detectStreamType("http://h/a.mpd"))
        assertEquals(StreamType.UNKNOWN, StreamingHelper.detectStreamType("http://h/a"))
        assertEquals("video/mp2t", StreamingHelper.getMimeType(StreamType.TS))
        assertNull(StreamingHelper.getMimeType(StreamType.UNKNOWN))
        assertNull(StreamingHelper.generateHlsVariant("http://h/1.mp4"))
        assertEquals("http://h/movie/u/p/7.mp4", StreamingHelper.buildXtreamStreamUrl("h/", "u", "p", 7, "vod", "mp4"))
        assertEquals("https://h/live/u/p/7.ts", StreamingHelper.buildXtreamStreamUrl("https://h", "u", "p", 7, "other"))
        // The id is the numeric file name; a non-numeric name gives null.
        assertEquals("123", StreamingHelper.extractStreamId("http://h/live/u/p/123.m3u8"))
        assertNull(StreamingHelper.extractStreamId("http://h/live/u/p/abc.ts"))
        // Bandwidth is in Mbps: 5 is HD and 0.4 Very Low, and 1.9 Mbps gets a 40000 ms buffer.
        assertEquals("HD (5Mbps+)", StreamingHelper.getQualityLabel(5f))
        assertEquals("Very Low", StreamingHelper.getQualityLabel(0.4f))
        assertEquals(40000, StreamingHelper.getOptimalBufferTime(1.9f))
        assertEquals(false, StreamingHelper.isValidXtreamFormat("h", "", "p"))
    }
}
