/*
 * Activation and re-login both go through MainViewModel.loginWithCode: from the code field, or
 * from a saved account row. The outcome comes back as events, not as a return value. An error sets
 * local text, and a success event calls onLoggedIn, which the caller uses to navigate. While
 * loading, the button is disabled and a spinner shows.
 */
package com.valvovik.one.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvovik.one.R
import kotlinx.coroutines.launch

/**
 * Activation by code, the saved codes to log in with again, and the device's details.
 */
@Composable
fun LoginScreen(viewModel: MainViewModel, onLoggedIn: () -> Unit) {
    val accent = Color(viewModel.accentColor.collectAsState().value)
    val isLoading by viewModel.isLoading.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val macAddress by viewModel.macAddress.collectAsState()
    val deviceKey by viewModel.deviceKey.collectAsState()
    val usersCount by viewModel.usersCount.collectAsState()
    // The typed code and the last error live only in this composition.
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // collect suspends until its flow ends, so without launch the success collector below
        // could not start while errors are still being awaited.
        launch { viewModel.loginError.collect { error = it } }
        // Both collectors start once, when the screen first composes, and are cancelled when it
        // leaves.
        viewModel.loginSuccess.collect { onLoggedIn() }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(stringResource(R.string.app_name), color = accent, fontSize = 28.sp, fontWeight = FontWeight.Black)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("Activation code") },
            singleLine = true,
            modifier = Modifier.testTag("code")
        )
        // The old error is cleared first and surrounding spaces are trimmed, so " AB12 " is sent
        // as "AB12". The button is disabled while loading, so it cannot call loginWithCode again
        // until loading ends.
        Button(
            onClick = { error = null; viewModel.loginWithCode(code.trim()) },
            enabled = !isLoading,
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.Black)
        ) { Text("Activate") }
        if (isLoading) CircularProgressIndicator(color = accent)
        // Shown only while an error message is held; null hides it.
        error?.let { Text(it, color = Color(0xFFFF5252), modifier = Modifier.testTag("login_error")) }
        Text("MAC: $macAddress", color = Color.White)
        Text("Device key: $deviceKey", color = Color.White)
        Text("Users: $usersCount", color = Color.White)
        accounts.forEach { account ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A missing expiry shows as empty text after the code. A saved code is sent as
                // stored, without trimming.
                Text(
                    "${account.code}  ${account.expireDate.orEmpty()}",
                    color = Color.White,
                    modifier = Modifier.weight(1f).clickable { error = null; viewModel.loginWithCode(account.code) }
                        .padding(8.dp)
                )
                // Deletion is requested by code alone.
                TextButton(onClick = { viewModel.deleteAccount(account.code) }) { Text("Delete", color = accent) }
            }
        }
    }
}
