/*
 * Starts playback of url in the view model, stops it when the composable leaves composition, and
 * hands the model, title and a back action to UnifiedPlayer.
 */
package com.valvovik.one.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/**
 * مثال توضيحي لشاشة المشغل
 */
@Composable
fun AdvancedPlayerScreenExample(
    url: String,
    title: String,
    playerViewModel: PlayerViewModel = viewModel(),
    navController: NavController? = null
) {
    // Keyed on url, so a changed url relaunches playChannel.
    LaunchedEffect(url) {
        playerViewModel.playChannel(url)
    }

    // إيقاف المشغل عند مغادرة الشاشة
    DisposableEffect(Unit) {
        onDispose { 
            playerViewModel.stopPlayer()
        }
    }

    UnifiedPlayer(
        viewModel = playerViewModel,
        channelName = title,
        onBack = { navController?.popBackStack() }
    )
}
