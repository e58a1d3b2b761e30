/*
 * Checks that M3uParser.parse turns a small playlist into channels.
 */
package com.valvovik.one

import com.valvovik.one.data.IptvChannel
import com.valvovik.one.parser.M3uParser
import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    /**
     * A URL counts only when it directly follows an #EXTINF line, so the orphan before any #EXTINF
     * and the second URL after World News are dropped; tvg-logo and group-title fill logo and
     * group, while the plain entry leaves both at their defaults.
     */
    @Test fun parsesNamedEntriesWithLogoAndGroupAndSkipsStrayUrls() {
        val playlist = """
            #EXTM3U
            http://host/orphan.ts
            #EXTINF:-1 tvg-logo="http://host/news.png" group-title="News",World News
            http://host/live/1.ts
            http://host/live/1-copy.ts
            #EXTINF:-1,Plain
            https://host/live/2.m3u8
        """.trimIndent()
        assertEquals(
            listOf(
                IptvChannel("World News", "http://host/live/1.ts", "http://host/news.png", "News"),
                IptvChannel("Plain", "https://host/live/2.m3u8")
            ),
            M3uParser.parse(playlist)
        )
    }
}
