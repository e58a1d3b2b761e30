/*
 * Asks MainViewModel for the series info whenever the id changes and shows a spinner while none is
 * held. Once it is held, it lists the details header, the season buttons and the chosen season's
 * episodes. The season choice is local state that falls back to the first season. Each episode
 * opens the player route with its id, extension and encoded title.
 */
package com.valvovik.one.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage

/**
 * One series: its details, a choice of season and that season's episodes, each opening the player.
 */
@Composable
fun SeriesDetailScreen(viewModel: MainViewModel, seriesId: Int, navController: NavController) {
    val accent = Color(viewModel.accentColor.collectAsState().value)
    val info by viewModel.xtreamSeriesInfo.collectAsState()
    // null means no season has been chosen, so the first listed season is used.
    var chosenSeason by remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(seriesId) { viewModel.fetchSeriesInfo(seriesId) }

    // Copied to a local value so that the null check below can smart-cast; a delegated property
    // cannot.
    val series = info
    if (series == null) {
        // The spinner fills the wait until xtreamSeriesInfo becomes non-null.
        Column(Modifier.fillMaxSize().background(Color.Black)) { CircularProgressIndicator(color = accent) }
        return
    }
    // With no seasons this is null, and the lookup key below becomes "null".
    val season = chosenSeason ?: series.seasons.firstOrNull()
    LazyColumn(Modifier.fillMaxSize().background(Color.Black).padding(16.dp)) {
        item {
            Row {
                AsyncImage(model = series.cover, contentDescription = null, modifier = Modifier.size(120.dp, 180.dp))
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(series.name, color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("Rating: ${series.rating}", color = Color.White)
                    Text("Released: ${series.releaseDate}", color = Color.White)
                    Text(series.plot, color = Color.White.copy(alpha = 0.8f))
                }
            }
        }
        item {
            Row {
                series.seasons.forEach { number ->
                    TextButton(onClick = { chosenSeason = number }) {
                        // The shown season, whether chosen or defaulted, is drawn in the accent
                        // colour.
                        Text("Season $number", color = if (number == season) accent else Color.White)
                    }
                }
            }
        }
        // Episodes are keyed by season number as text, so season 2 reads episodes["2"]; a missing
        // key gives no rows.
        items(series.episodes[season.toString()].orEmpty()) { episode ->
            Text(
                "${episode.episodeNum}. ${episode.title}",
                color = Color.White,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Uri.encode escapes the title, so a "/" becomes %2F and cannot split the
                    // route into extra segments.
                    navController.navigate("player/${episode.id}/series/${episode.containerExtension}/${Uri.encode(episode.title)}")
                }.padding(12.dp)
            )
        }
    }
}
