/*
 * Draws a full-screen view of PlayerViewModel's player along with its loading, mute and resize
 * state. A focusable box takes remote key events and passes them, together with the shared UI
 * states, to UnifiedPlayerKeyHandler. Those states drive two timers: one hides the overlays after
 * idle seconds, and the other turns typed digits into a channel pick. Picking a stream by number
 * or from the list only calls MainViewModel.selectStream; without a MainViewModel, the number
 * lookup and the list do nothing.
 */
package com.valvovik.one.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.valvovik.one.data.XtreamStream
import kotlinx.coroutines.delay

/**
 * Full-screen player. With a MainViewModel it can zap through, list and pick by number the
 * streams of the chosen category; the caller plays whatever stream becomes selected.
 */
@Composable
fun UnifiedPlayer(
    viewModel: PlayerViewModel,
    channelName: String,
    onBack: () -> Unit,
    mainViewModel: MainViewModel? = null
) {
    // Without a MainViewModel, a fixed default accent is used.
    val accent = Color(mainViewModel?.accentColor?.collectAsState()?.value ?: 0xFFFF9800L)
    val isLoading by viewModel.isLoading.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val resizeMode by viewModel.resizeMode.collectAsState()
    // Only its changes matter: writing a new time restarts the idle timer below.
    val lastInteraction = remember { mutableStateOf(System.currentTimeMillis()) }
    val typedNumber = remember { mutableStateOf("") }
    val showControls = remember { mutableStateOf(true) }
    val showChannelList = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Focus is requested once, so key events reach this box without a prior tap.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Controls and the list hide after five idle seconds; every interaction restarts the wait.
    LaunchedEffect(showControls.value, showChannelList.value, lastInteraction.value) {
        // Hiding also changes the keys, so one more wait runs and then sets the already-false
        // flags again.
        delay(5000)
        showControls.value = false
        showChannelList.value = false
    }
    // A typed channel number is taken after a short pause.
    LaunchedEffect(typedNumber.value) {
        // Clearing the digits below re-runs this effect, and that run stops here.
        if (typedNumber.value.isEmpty()) return@LaunchedEffect
        // Each new digit restarts the 1500 ms wait, so typing 1 and then 2 within it picks channel
        // 12.
        delay(1500)
        // More digits than an Int can hold give null, which matches no stream.
        val num = typedNumber.value.toIntOrNull()
        // The first stream in xtreamStreams with that num wins. With no match nothing is selected,
        // and the digits are cleared either way.
        mainViewModel?.xtreamStreams?.value?.firstOrNull { it.num == num }?.let { mainViewModel.selectStream(it) }
        typedNumber.value = ""
    }

    // The key handler gets the same state objects that the two timers are keyed on.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("unified_player")
            .onKeyEvent(UnifiedPlayerKeyHandler(mainViewModel, onBack, lastInteraction, typedNumber, showControls, showChannelList))
            .focusRequester(focusRequester)
            .focusable()
    ) {
        // update runs on each recomposition, so a changed resizeMode reaches the view; the
        // built-in controller stays off.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false } },
            update = { it.player = viewModel.player; it.resizeMode = resizeMode },
            modifier = Modifier.fillMaxSize()
        )
        if (isLoading) CircularProgressIndicator(color = accent, modifier = Modifier.align(Alignment.Center))
        // Typed digits are shown in the top corner until they are taken.
        if (typedNumber.value.isNotEmpty()) {
            Box(Modifier.align(Alignment.TopEnd).background(Color.Black.copy(alpha = 0.6f))) {
                UnifiedPlayerTypedNumberText(accent, typedNumber)()
            }
        }
        if (showControls.value) {
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                    .background(Color.Black.copy(alpha = 0.7f)).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(channelName, color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
                // Each button also stamps lastInteraction, so the overlays stay up for another
                // five seconds.
                TextButton(onClick = { viewModel.toggleMute(); lastInteraction.value = System.currentTimeMillis() }) {
                    Text(if (isMuted) "Unmute" else "Mute", color = accent)
                }
                TextButton(onClick = { viewModel.toggleResizeMode(); lastInteraction.value = System.currentTimeMillis() }) {
                    Text(
                        when (resizeMode) {
                            // Fill and zoom get their own labels; every other mode is labelled
                            // Fit.
                            AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Fill"
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Zoom"
                            else -> "Fit"
                        },
                        color = accent
                    )
                }
            }
        }
        // The list needs MainViewModel for its streams and selection, and it is composed only
        // while shown.
        if (showChannelList.value && mainViewModel != null) {
            val streams by mainViewModel.xtreamStreams.collectAsState()
            val selected by mainViewModel.selectedStream.collectAsState()
            LazyColumn(
                modifier = Modifier.fillMaxHeight().width(300.dp).background(Color.Black.copy(alpha = 0.85f))
                    .testTag("channel_list")
            ) {
                // The key lookup is cast to the (Int) -> Any shape that items() expects, hence the
                // suppression.
                @Suppress("UNCHECKED_CAST")
                items(
                    count = streams.size,
                    key = UnifiedPlayerItemKeyLookup({ (it as XtreamStream).streamId }, streams) as (Int) -> Any,
                    contentType = UnifiedPlayerItemContentTypeLookup(UnifiedPlayerItemNoContentType, streams)
                ) { index ->
                    val stream = streams[index]
                    // The row's stream, the view model and lastInteraction are all handed to the
                    // click action.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable(onClick = UnifiedPlayerSelectStream(mainViewModel, stream, lastInteraction))
                            .padding(12.dp)
                    ) {
                        Text(stream.num.toString(), color = accent, modifier = Modifier.width(40.dp))
                        Spacer(Modifier.width(8.dp))
                        // The current stream is found by id and drawn in the accent colour.
                        Text(stream.name, color = if (stream.streamId == selected?.streamId) accent else Color.White)
                    }
                }
            }
        }
    }
}
