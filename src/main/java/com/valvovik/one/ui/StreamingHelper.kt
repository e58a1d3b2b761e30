package com.valvovik.one.ui

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Helper for advanced streaming operations
 * Handles URL validation, stream detection, and format conversion
 */
object StreamingHelper {
    
    private const val TAG = "StreamingHelper"
    
    // Timeout values (in milliseconds)
    private const val CONNECTION_TIMEOUT_MS = 15000L
    private const val READ_TIMEOUT_MS = 15000L
    
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    
    /**
     * Detect stream type from URL
     */
    fun detectStreamType(url: String): StreamType {
        val urlLower = url.lowercase()
        
        // Order matters because the checks are substring matches anywhere in the URL, including
        // the host and query. A URL containing both ".m3u8" and ".ts" is treated as HLS, and
        // "playlist" applies only when no extension matched.
        return when {
            urlLower.contains(".m3u8") -> StreamType.HLS
            urlLower.contains(".ts") -> StreamType.TS
            urlLower.contains(".mp4") -> StreamType.MP4
            urlLower.contains(".mpd") -> StreamType.DASH
            urlLower.contains("playlist") -> StreamType.HLS
            else -> StreamType.UNKNOWN
        }
    }
    
    /**
     * Get MIME type for stream type
     */
    fun getMimeType(streamType: StreamType): String? {
        return when (streamType) {
            StreamType.HLS -> "application/vnd.apple.mpegurl"
            StreamType.TS -> "video/mp2t"
            StreamType.MP4 -> "video/mp4"
            StreamType.DASH -> "application/dash+xml"
            StreamType.UNKNOWN -> null
        }
    }
    
    /**
     * Check if URL is accessible (HEAD request)
     */
    suspend fun isUrlAccessible(url: String): Boolean = withContext(Dispatchers.IO) {
        // Any exception gives false, including an invalid URL rejected by the request builder, so
        // callers cannot tell an unreachable server from a bad URL.
        try {
            val request = Request.Builder()
                .url(url)
                .head()
                .addHeader("User-Agent", "IPTVPlayer/2.0")
                .addHeader("Connection", "close")
                .build()
            
            // `use` closes the response on every path, releasing the connection.
            httpClient.newCall(request).execute().use { response ->
                val accessible = response.isSuccessful
                Log.d(TAG, "URL check: $url -> ${response.code}")
                accessible
            }
        } catch (e: Exception) {
            Log.w(TAG, "URL accessibility check failed: ${e.message}")
            false
        }
    }
    
    /**
     * Try to find HLS variant of TS stream
     * For example: http://server/play/123.ts -> http://server/play/123.m3u8
     */
    fun generateHlsVariant(tsUrl: String): String? {
        if (!tsUrl.endsWith(".ts", ignoreCase = true)) {
            return null
        }
        // The suffix check guarantees the last '.' is the extension's, so "play/123.ts" becomes
        // "play/123.m3u8".
        return tsUrl.replaceAfterLast(".", "m3u8")
    }
    
    /**
     * Try to find TS variant of HLS stream
     * For example: http://server/play/123.m3u8 -> http://server/play/123.ts
     */
    fun generateTsVariant(hlsUrl: String): String? {
        if (!hlsUrl.endsWith(".m3u8", ignoreCase = true)) {
            return null
        }
        return hlsUrl.replaceAfterLast(".", "ts")
    }
    
    /**
     * Get best stream URL with fallback options
     */
    suspend fun findBestStream(baseUrl: String): Pair<String, StreamType>? = withContext(Dispatchers.IO) {
        // Order of probes: a reachable HLS original wins; a TS URL prefers its .m3u8 sibling; an
        // HLS URL falls back to its .ts sibling; then the original is probed as-is. Each probe is
        // a separate HEAD request bounded by the client timeouts.
        val streamType = detectStreamType(baseUrl)
        
        // If user provided HLS, try it first
        if (streamType == StreamType.HLS && isUrlAccessible(baseUrl)) {
            return@withContext Pair(baseUrl, StreamType.HLS)
        }
        
        // For TS, try the HLS variant first
        if (streamType == StreamType.TS) {
            val hlsVariant = generateHlsVariant(baseUrl)
            if (hlsVariant != null && isUrlAccessible(hlsVariant)) {
                Log.d(TAG, "Found HLS variant of TS stream")
                return@withContext Pair(hlsVariant, StreamType.HLS)
            }
        }
        
        // Try TS variant if HLS fails
        if (streamType == StreamType.HLS) {
            val tsVariant = generateTsVariant(baseUrl)
            if (tsVariant != null && isUrlAccessible(tsVariant)) {
                Log.d(TAG, "Found TS variant of HLS stream (fallback)")
                return@withContext Pair(tsVariant, StreamType.TS)
            }
        }
        
        // Check original URL
        if (isUrlAccessible(baseUrl)) {
            Log.d(TAG, "Using original URL (type: $streamType)")
            return@withContext Pair(baseUrl, streamType)
        }
        
        // Null means every probe failed or returned a non-2xx code.
        Log.e(TAG, "No accessible stream found for: $baseUrl")
        return@withContext null
    }
    
    /**
     * Generate Xtream Codes style URLs
     * Format: http://server/{live|movie|series}/username/password/streamId.{format}
     */
    fun buildXtreamStreamUrl(
        server: String,
        username: String,
        password: String,
        streamId: Int,
        streamType: String, // live, vod, movie, series
        preferredFormat: String = "ts" // ts, m3u8
    ): String {
        val baseServer = server.trimEnd('/')
        // The scheme check uses contains rather than startsWith, and a server without one defaults
        // to plain http.
        val prefix = if (!baseServer.contains("http://") && !baseServer.contains("https://")) {
            "http://$baseServer"
        } else {
            baseServer
        }
        
        return when (streamType) {
            "vod", "movie" -> "$prefix/movie/$username/$password/$streamId.$preferredFormat"
            "series" -> "$prefix/series/$username/$password/$streamId.$preferredFormat"
            else -> "$prefix/live/$username/$password/$streamId.$preferredFormat" // live
        }
    }
    
    /**
     * Extract stream ID from Xtream Codes URL
     */
    fun extractStreamId(url: String): String? {
        // Takes the first "/digits.ext" in the URL, so ".../live/u/p/123.m3u8" yields "123".
        // Returns null when no such segment exists.
        val regex = "\\/(\\d+)\\.(ts|m3u8|mp4)".toRegex()
        val match = regex.find(url)
        return match?.groupValues?.get(1)
    }
    
    /**
     * Validate Xtream Codes credentials format
     */
    fun isValidXtreamFormat(server: String, username: String, password: String): Boolean {
        return server.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()
    }
    
    /**
     * Get streaming quality indicator
     */
    fun getQualityLabel(bitrateMbps: Float): String {
        return when {
            // Bounds are inclusive and tested from highest down, so exactly 5.0 is "HD".
            bitrateMbps >= 8 -> "FHD (8Mbps+)"
            bitrateMbps >= 5 -> "HD (5Mbps+)"
            bitrateMbps >= 2 -> "SD (2Mbps+)"
            bitrateMbps >= 0.5 -> "Low (0.5Mbps+)"
            else -> "Very Low"
        }
    }
    
    /**
     * Get optimal buffer size based on bandwidth
     */
    fun getOptimalBufferTime(bandwidthMbps: Float): Int {
        return when {
            // Values are milliseconds; slower links get a longer buffer.
            bandwidthMbps >= 10 -> 10000  // 10 seconds for high bandwidth
            bandwidthMbps >= 5 -> 15000   // 15 seconds
            bandwidthMbps >= 2 -> 25000   // 25 seconds
            else -> 40000                 // 40 seconds for low bandwidth
        }
    }
    
    /**
     * Stream types supported
     */
    enum class StreamType {
        HLS,    // Apple HTTP Live Streaming (.m3u8)
        TS,     // MPEG Transport Stream (.ts)
        MP4,    // MPEG-4 (.mp4)
        DASH,   // Dynamic Adaptive Streaming over HTTP (.mpd)
        UNKNOWN // Unknown format
    }
}
