/*
 * Hosts the app as one Compose navigation graph in a dark Material theme, starting at the login
 * route. Every destination gets the same MainViewModel, and the live and player routes also get
 * the one PlayerViewModel, so the selected category, the selected stream and the player itself
 * carry over from route to route. Route arguments are parsed here with fallbacks. Leaving login or
 * home pops that route off the back stack.
 */
package com.valvovik.one

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.valvovik.one.ui.AdvancedPlayerScreenExample
import com.valvovik.one.ui.BrowseScreen
import com.valvovik.one.ui.HomeScreen
import com.valvovik.one.ui.LiveTvScreen
import com.valvovik.one.ui.LoginScreen
import com.valvovik.one.ui.MainViewModel
import com.valvovik.one.ui.PlayerViewModel
import com.valvovik.one.ui.SeriesDetailScreen

/**
 * The app's start: both view models live as long as the activity and are shared by every screen.
 */
class MainActivity : ComponentActivity() {

    private val mainViewModel: MainViewModel by viewModels()
    private val playerViewModel: PlayerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                val navController = rememberNavController()
                NavHost(navController, startDestination = "login") {
                    composable("login") {
                        LoginScreen(mainViewModel) {
                            // popUpTo with inclusive removes login from the back stack, so
                            // pressing back on home does not lead to the activation screen again.
                            navController.navigate("home") { popUpTo("login") { inclusive = true } }
                        }
                    }
                    composable("home") {
                        HomeScreen(mainViewModel, onOpen = { navController.navigate(it) }) {
                            // The account is logged out before the route changes, and home is then
                            // popped so back from login cannot return to it.
                            mainViewModel.logout()
                            navController.navigate("login") { popUpTo("home") { inclusive = true } }
                        }
                    }
                    composable("live") { LiveTvScreen(mainViewModel, playerViewModel) }
                    composable("browse/{type}") {
                        // A missing type falls back to "vod", so the movie browser is shown.
                        BrowseScreen(mainViewModel, it.arguments?.getString("type") ?: "vod", navController)
                    }
                    composable("series_detail/{id}") {
                        SeriesDetailScreen(mainViewModel, it.arguments?.getString("id")?.toIntOrNull() ?: 0, navController)
                    }
                    // For player/123/series/mkv/Pilot this gives id 123, type "series", ext "mkv"
                    // and title "Pilot"; an id that is not a number becomes 0.
                    composable("player/{id}/{type}/{ext}/{name}") {
                        val args = requireNotNull(it.arguments)
                        AdvancedPlayerScreenExample(
                            url = mainViewModel.getStreamUrl(
                                args.getString("id")?.toIntOrNull() ?: 0, args.getString("type") ?: "", args.getString("ext")
                            ),
                            title = args.getString("name") ?: "",
                            playerViewModel = playerViewModel,
                            navController = navController
                        )
                    }
                }
            }
        }
    }
}
