/*
 * LoadSection fetches the live categories and streams, the channel list shows the filtered
 * streams, and the shared PlayerViewModel previews whichever stream is selected. The selection
 * lives in MainViewModel, so a change from the list, or from zapping in the full-screen player,
 * restarts playback through the same effect. Full screen swaps the whole layout for UnifiedPlayer
 * while the effects above stay in place.
 */
package com.valvovik.one.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView

/**
 * Live categories, the chosen category's channels and a preview of the selected channel; a click
 * on the playing channel opens it full screen.
 */
@Composable
fun LiveTvScreen(viewModel: MainViewModel, playerViewModel: PlayerViewModel) {
    val accent = Color(viewModel.accentColor.collectAsState().value)
    val streams by viewModel.filteredStreams.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    // Kept as a State object, not a delegate, so that it can be handed on to StreamClickAction.
    val selectedStream = viewModel.selectedStream.collectAsState()
    val isFullScreen = remember { mutableStateOf(false) }

    LoadSection(viewModel, "live")
    // A null selection plays nothing. Under data-class equality an equal stream does not re-key
    // the effect, so playback does not restart.
    LaunchedEffect(selectedStream.value) {
        selectedStream.value?.let { playerViewModel.playChannel(viewModel.getStreamUrl(it.streamId, "live")) }
    }
    // The player stops when this screen leaves the composition, not when it switches to full
    // screen.
    DisposableEffect(Unit) { onDispose { playerViewModel.stopPlayer() } }

    if (isFullScreen.value) {
        UnifiedPlayer(playerViewModel, selectedStream.value?.name.orEmpty(), { isFullScreen.value = false }, viewModel)
        // Returning early drops the lists, but the effects above are already composed, so playback
        // carries on.
        return
    }
    Column(Modifier.fillMaxSize().background(Color.Black).padding(8.dp)) {
        SearchField(viewModel, accent)
        Row(Modifier.fillMaxSize()) {
            CategoryList(viewModel, "live") { category, focused ->
                CategoryTab(accent, category == selectedCategory, category)(focused)
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
                // Items are addressed by index, and the key function gets the same streams list
                // that the rows read from.
                items(streams.size, key = LiveTvItemKey({ it.streamId }, streams), contentType = LiveTvItemNoContentType) { index ->
                    val stream = streams[index]
                    var focused by remember { mutableStateOf(false) }
                    // The highlight compares stream ids, so it still matches after a refresh
                    // brings new instances.
                    Box(
                        Modifier.fillMaxWidth().height(50.dp).onFocusChanged { focused = it.isFocused }
                            .clickable(onClick = StreamClickAction(stream, viewModel, selectedStream, isFullScreen))
                    ) { StreamItem(accent, stream.streamId == selectedStream.value?.streamId, stream)(focused) }
                }
            }
            Column(Modifier.weight(1f).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // factory runs once for each view, with the built-in controller turned off; update
                // reassigns the shared player on every recomposition.
                AndroidView(
                    factory = { PlayerView(it).apply { useController = false } },
                    update = { it.player = playerViewModel.player },
                    modifier = Modifier.fillMaxWidth().height(180.dp).testTag("preview")
                )
                Text(selectedStream.value?.name.orEmpty(), color = accent)
            }
        }
    }
}
