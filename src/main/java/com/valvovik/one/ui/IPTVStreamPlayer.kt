/*
 * Plays IPTV streams through the player held by PlayerViewModel and publishes what is playing as
 * StateFlows. Each play call launches a coroutine that builds or takes a URL and may ask
 * StreamingHelper for a best stream. It then records a StreamInfo in currentStream and passes the
 * chosen URL to playChannel. If no stream is found, the unchecked URL is played anyway.
 * connectionStats changes only when updateConnectionStats is called, and stop clears
 * currentStream.
 */
package com.valvovik.one.ui

import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stream player with HLS preference and connection statistics
 */
class IPTVStreamPlayer(internal val playerViewModel: PlayerViewModel) {

    /**
     * Play coroutines run on the main thread. SupervisorJob keeps one failed launch from
     * cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _currentStream = MutableStateFlow<StreamInfo?>(null)
    val currentStream: StateFlow<StreamInfo?> = _currentStream

    private val _streamQuality = MutableStateFlow("Auto")
    val streamQuality: StateFlow<String> = _streamQuality

    private val _connectionStats = MutableStateFlow(ConnectionStats())
    val connectionStats: StateFlow<ConnectionStats> = _connectionStats

    data class StreamInfo(
        val streamId: Int,
        val name: String,
        val type: String,
        val url: String,
        val icon: String? = null,
        val category: String? = null
    )

    /**
     * The defaults describe no playback and are the initial value of connectionStats.
     */
    data class ConnectionStats(
        val isConnected: Boolean = false,
        val bandwidth: Float = 0f,
        val bufferHealth: Int = 0, // Percentage
        val resolution: String = "N/A",
        val streamType: String = "Unknown"
    )

    /**
     * Play Xtream stream with HLS preference
     */
    fun playXtreamStream(
        server: String,
        username: String,
        password: String,
        streamId: Int,
        streamType: String,
        streamName: String = "Stream",
        preferHls: Boolean = true
    ) {
        /**
         * The call returns at once. Any exception from building, probing or playing is caught
         * below and only logged.
         */
        scope.launch {
            try {
                Log.d(TAG, "Playing Xtream stream: $streamName (ID: $streamId)")

                // Build URL with HLS preference
                val format = if (preferHls) "m3u8" else "ts"
                // preferHls picks "m3u8" for the format argument, and false picks "ts".
                val streamUrl = StreamingHelper.buildXtreamStreamUrl(
                    server, username, password, streamId, streamType, format
                )

                // Check stream availability
                val bestStream = if (preferHls) {
                    // Only this HLS path probes the URL and can yield null. The TS path always
                    // builds a pair, so the fallback branch is reached only when preferHls is
                    // true.
                    StreamingHelper.findBestStream(streamUrl)
                } else {
                    Pair(streamUrl, StreamingHelper.detectStreamType(streamUrl))
                }

                if (bestStream != null) {
                    // detectedType is only logged. StreamInfo keeps the caller's streamType in
                    // both type and category.
                    val (finalUrl, detectedType) = bestStream
                    val streamInfo = StreamInfo(
                        streamId = streamId,
                        name = streamName,
                        type = streamType,
                        url = finalUrl,
                        category = streamType
                    )
                    _currentStream.value = streamInfo

                    // The URL carries the account credentials, so it is not logged
                    Log.d(TAG, "Stream ready: type=$detectedType")

                    // finalUrl comes from findBestStream and may differ from the URL built above.
                    playerViewModel.playChannel(finalUrl)
                } else {
                    Log.e(TAG, "Failed to find accessible stream")
                    // The unchecked URL is played, and currentStream describes it.
                    _currentStream.value = StreamInfo(
                        streamId = streamId, name = streamName, type = streamType, url = streamUrl, category = streamType
                    )
                    playerViewModel.playChannel(streamUrl) // Fallback
                }
            } catch (e: Exception) {
                // If playChannel throws, currentStream has already been set to the stream it was
                // given.
                Log.e(TAG, "Error playing Xtream stream: ${e.message}", e)
            }
        }
    }

    /**
     * Play generic stream with automatic fallback
     */
    fun playStream(url: String, name: String = "Stream") {
        scope.launch {
            try {
                Log.d(TAG, "Playing custom stream: $name")

                // Find best stream
                val foundStream = StreamingHelper.findBestStream(url)

                if (foundStream != null) {
                    // streamId 0 and type "custom" mark streams that did not come through the
                    // Xtream path. The detected type is only logged.
                    val (finalUrl, streamType) = foundStream
                    val streamInfo = StreamInfo(
                        streamId = 0,
                        name = name,
                        type = "custom",
                        url = finalUrl
                    )
                    _currentStream.value = streamInfo

                    Log.d(TAG, "Stream ready: type=$streamType")
                    playerViewModel.playChannel(finalUrl)
                } else {
                    Log.w(TAG, "Stream not accessible, trying anyway...")
                    // currentStream is set to the URL that is actually played, so observers match
                    // the player.
                    _currentStream.value = StreamInfo(streamId = 0, name = name, type = "custom", url = url)
                    playerViewModel.playChannel(url)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error playing stream: ${e.message}", e)
            }
        }
    }

    /**
     * Set quality preference
     */
    fun setQualityPreference(quality: String) {
        _streamQuality.value = quality
        Log.d(TAG, "Quality preference set to: $quality")
    }

    /**
     * Update connection statistics
     */
    fun updateConnectionStats() {
        val player = playerViewModel.player

        // bandwidth is derived from buffering rather than measured: a bufferedPercentage of 75
        // gives 7.5. A 1080-high format at 29.97 fps becomes "1080p@29fps" because toInt
        // truncates.
        val stats = ConnectionStats(
            isConnected = player.playbackState == Player.STATE_READY,
            bandwidth = player.bufferedPercentage / 10f, // Approximation
            bufferHealth = player.bufferedPercentage,
            resolution = player.videoFormat?.let {
                "${it.height}p@${it.frameRate.toInt()}fps"
            } ?: "N/A",
            streamType = _currentStream.value?.type ?: "Unknown"
        )

        // Each call replaces the whole snapshot, so callers must poll this method to keep the
        // stats current.
        _connectionStats.value = stats
    }

    /**
     * Get player instance
     */
    fun getPlayer(): ExoPlayer? = playerViewModel.player

    /**
     * Stop playback
     */
    fun stop() {
        // stop halts playback without releasing the player, so a later playChannel can reuse it.
        // connectionStats keeps its last snapshot until updateConnectionStats runs again.
        playerViewModel.player.stop()
        _currentStream.value = null
        Log.d(TAG, "Playback stopped")
    }

    companion object {
        private const val TAG = "IPTVStreamPlayer"
    }
}
