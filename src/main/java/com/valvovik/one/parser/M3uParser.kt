/*
 * Turns M3U playlist text into IptvChannel entries by pairing each #EXTINF metadata line with the
 * next line that starts with "http". Name, logo and group are held in local variables between
 * those two lines and cleared after every URL line, so each entry takes only the metadata that
 * directly precedes it.
 */
package com.valvovik.one.parser

import com.valvovik.one.data.IptvChannel

object M3uParser {

    fun parse(content: String): List<IptvChannel> {
        val channels = mutableListOf<IptvChannel>()
        val lines = content.lines()

        var currentName = ""
        var currentLogo: String? = null
        var currentGroup: String? = null

        for (line in lines) {
            val trimmed = line.trim()

            if (trimmed.startsWith("#EXTINF:")) {
                // Extract metadata
                currentName = trimmed.substringAfterLast(",").trim()
                currentLogo = if (trimmed.contains("tvg-logo=\"")) {
                    // The value runs up to the next quote, and a missing attribute leaves null
                    // rather than an empty string.
                    trimmed.substringAfter("tvg-logo=\"").substringBefore("\"")
                } else null
                currentGroup = if (trimmed.contains("group-title=\"")) {
                    trimmed.substringAfter("group-title=\"").substringBefore("\"")
                } else null

            } else if (trimmed.startsWith("http")) {
                // A URL line with no #EXTINF before it has an empty name and is skipped, but the
                // reset below still runs.
                if (currentName.isNotEmpty()) {
                    channels.add(
                        IptvChannel(
                            name = currentName,
                            url = trimmed,
                            logoUrl = currentLogo,
                            group = currentGroup
                        )
                    )
                }
                // Reset for next entry
                currentName = ""
                currentLogo = null
                currentGroup = null
            }
        }

        return channels
    }
}
