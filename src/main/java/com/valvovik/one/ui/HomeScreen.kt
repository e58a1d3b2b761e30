/*
 * Shows three section buttons whose routes the caller navigates to, along with the account's
 * expiry and two settings. Every setting is read from and written to MainViewModel flows, so the
 * highlighted button or swatch follows the stored value and not any local state. Logging out is
 * passed back to the caller.
 */
package com.valvovik.one.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Packed ARGB colour values; a swatch is marked when its value equals the stored accent.
 */
private val accentChoices = listOf(0xFFFF9800L, 0xFF2196F3L, 0xFF4CAF50L, 0xFFE91E63L)

/**
 * The sections, the account's expiry and the settings. onOpen takes the route of a section.
 */
@Composable
fun HomeScreen(viewModel: MainViewModel, onOpen: (String) -> Unit, onLogout: () -> Unit) {
    val accentColor by viewModel.accentColor.collectAsState()
    val accent = Color(accentColor)
    val expiryDate by viewModel.expiryDate.collectAsState()
    val streamFormat by viewModel.streamFormat.collectAsState()
    // The accent fills every filled button, with black text on top.
    val buttonColors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.Black)

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // These strings match the NavHost routes: "live" as it is, and browse/{type} with the
            // type vod or series.
            Button(onClick = { onOpen("live") }, colors = buttonColors) { Text("Live TV") }
            Button(onClick = { onOpen("browse/vod") }, colors = buttonColors) { Text("Movies") }
            Button(onClick = { onOpen("browse/series") }, colors = buttonColors) { Text("Series") }
        }
        Text("Expires: $expiryDate", color = Color.White, fontSize = 16.sp)
        Text("Stream format", color = Color.White)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf("ts", "m3u8").forEach { format ->
                if (format == streamFormat) {
                    // The current format is drawn as a filled button that does nothing; only the
                    // other button changes the setting.
                    Button(onClick = {}, colors = buttonColors) { Text(format) }
                } else {
                    OutlinedButton(onClick = { viewModel.setStreamFormat(format) }) { Text(format, color = Color.White) }
                }
            }
        }
        Text("Accent colour", color = Color.White)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the swatch equal to the stored accent gets a 3dp white ring. Each test tag is
            // the value in eight uppercase hex digits, so 0xFFFF9800L gives accent_FFFF9800.
            accentChoices.forEach { color ->
                Box(
                    Modifier.size(36.dp)
                        .border(if (color == accentColor) 3.dp else 0.dp, Color.White, CircleShape)
                        .padding(4.dp)
                        .background(Color(color), CircleShape)
                        .clickable { viewModel.setAccentColor(color) }
                        .testTag("accent_%08X".format(color))
                )
            }
        }
        // This only calls back; clearing the account and navigating are left to the caller.
        OutlinedButton(onClick = onLogout) { Text("Logout", color = accent) }
    }
}
