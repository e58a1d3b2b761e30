/*
 * Owns one ExoPlayer set up for live HTTP streams and exposes its state to the UI as StateFlows.
 * playChannel records the url, resets the retry counter and loads a fresh media item. The player
 * listener then copies buffering, state, playing and video size into the flows. Errors and stream
 * end go to handleAutoRetry, which reloads currentUrl after two seconds, up to MAX_RETRIES times,
 * and reaching READY resets the count. stopPlayer clears currentUrl so a pending retry does
 * nothing, and onCleared releases the player.
 */
package com.valvovik.one.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "IPTV_PLAYER_ENGINE"
    
    // إعدادات محاولات إعادة التحميل عند الانقطاع
    private var retryCount = 0
    /**
     * Caps consecutive reloads; playChannel and reaching STATE_READY both reset retryCount, so
     * only failures with no ready state between them count toward it.
     */
    private val MAX_RETRIES = 5
    private var currentUrl: String? = null
    private var retryJob: Job? = null

    /**
     * Keeps 20 to 60 seconds buffered ahead, starts after 1.5 seconds and resumes after a rebuffer
     * at 3 seconds; time thresholds win over byte-size limits.
     */
    private val loadControl: DefaultLoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            20000, // الحد الأدنى للتخزين المؤقت (20 ثانية)
            60000, // الحد الأقصى للتخزين المؤقت (60 ثانية)
            1500,  // الحد الأدنى اللازم لبدء التشغيل (1.5 ثانية)
            3000   // الحد الأدنى اللازم لإعادة البدء بعد حدوث انقطاع (3 ثواني)
        )
        .setBackBuffer(15000, true) // الاحتفاظ بـ 15 ثانية من المحتوى السابق
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()

    /**
     * The media source factory loads every item through this factory, so these timeouts, the user
     * agent and cross-protocol redirects (http to https and back) apply to all stream requests.
     */
    private val dataSourceFactory: HttpDataSource.Factory = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        .setConnectTimeoutMs(15000) // مهلة الاتصال 15 ثانية
        .setReadTimeoutMs(20000)    // مهلة القراءة 20 ثانية
        .setAllowCrossProtocolRedirects(true)

    /**
     * Extension renderers are preferred over platform ones, and decoder fallback lets the player
     * try another decoder when the first cannot be initialized.
     */
    val player: ExoPlayer = ExoPlayer.Builder(application)
        .setRenderersFactory(
            DefaultRenderersFactory(application)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true)
        )
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
        .setLoadControl(loadControl)
        .build()
        .apply {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build()
            // Passing true makes the player handle audio focus itself.
            setAudioAttributes(audioAttributes, true)
            playWhenReady = true
            repeatMode = Player.REPEAT_MODE_OFF
            
            // The flows written here are declared after player, so this relies on callbacks
            // arriving only once construction has finished.
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // True only while buffering; every other state clears it.
                    _isLoading.value = playbackState == Player.STATE_BUFFERING
                    _playbackState.value = playbackState
                    
                    if (playbackState == Player.STATE_READY) {
                        retryCount = 0 // تصفير العداد عند نجاح التشغيل
                        Log.d(TAG, "Playback started successfully")
                    }
                    
                    // A live stream reaching its end is treated like a failure and uses up one of
                    // the MAX_RETRIES attempts.
                    if (playbackState == Player.STATE_ENDED) {
                        // عند انتهاء التشغيل نعيد المحاولة
                        handleAutoRetry()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Player Error: ${error.message}")
                    handleAutoRetry()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _isPlaying.value = isPlaying
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Produces a value such as 1920x1080; the flow stays N/A until the first size
                    // report.
                    _videoResolution.value = "${videoSize.width}x${videoSize.height}"
                }
            })
        }

    // StateFlows للواجهة
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    private val _playbackState = MutableStateFlow(Player.STATE_IDLE)
    val playbackState: StateFlow<Int> = _playbackState
    
    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted
    
    private val _videoResolution = MutableStateFlow("N/A")
    val videoResolution: StateFlow<String> = _videoResolution

    private val _resizeMode = MutableStateFlow(AspectRatioFrameLayout.RESIZE_MODE_FIT)
    val resizeMode: StateFlow<Int> = _resizeMode

    fun playChannel(url: String) {
        // A repeat request for the same url is ignored only while it is ready; in buffering, idle
        // or ended states it reloads from scratch.
        if (currentUrl == url && player.playbackState == Player.STATE_READY) return
        
        currentUrl = url
        retryCount = 0
        retryJob?.cancel() // A retry scheduled for the previous stream must not reload this one
        
        viewModelScope.launch {
            // Stopping and clearing first makes the new item replace the old one instead of being
            // added to a queue.
            player.stop()
            player.clearMediaItems()

            val mediaItem = MediaItem.Builder()
                .setUri(url)
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setMaxPlaybackSpeed(1.02f) // الحد الأقصى لسرعة التشغيل في البث المباشر
                        .build()
                )
                .build()

            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
        }
    }

    private fun handleAutoRetry() {
        // With MAX_RETRIES at 5, failures one to five each schedule a reload; a sixth failure
        // before READY falls to the else branch.
        if (retryCount < MAX_RETRIES && currentUrl != null) {
            retryCount++
            Log.w(TAG, "Retrying playback... Attempt $retryCount")
            retryJob = viewModelScope.launch {
                delay(2000) // انتظار ثانيتين قبل المحاولة
                // currentUrl is read again after the delay, so a stopPlayer call in between makes
                // this reload a no-op. The reload uses a plain MediaItem, without the live speed
                // setting that playChannel adds.
                currentUrl?.let {
                    player.setMediaItem(MediaItem.fromUri(it))
                    player.prepare()
                    player.play()
                }
            }
        } else {
            Log.e(TAG, "Max retries reached or URL is null")
            // Clears the loading flag so the UI stops showing buffering once retries end.
            _isLoading.value = false
        }
    }

    fun stopPlayer() {
        player.stop()
        player.clearMediaItems()
        currentUrl = null
    }

    fun toggleMute() {
        _isMuted.value = !_isMuted.value
        // The mute state is kept only in the flow and is applied as volume 0 or full volume.
        player.volume = if (_isMuted.value) 0f else 1f
    }

    fun toggleResizeMode() {
        // Cycles FIT, FILL, ZOOM; any other value goes back to FIT.
        _resizeMode.value = when (_resizeMode.value) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    override fun onCleared() {
        super.onCleared()
        // onCleared is the ViewModel's last callback, so the player is never used after release.
        player.release()
        Log.d(TAG, "Player released")
    }
}
