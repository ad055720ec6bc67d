package com.example.crosslogtv

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crosslogtv.ui.DeviceWebViewScreen
import com.example.crosslogtv.ui.KeyInputScreen
import com.example.crosslogtv.ui.PreloaderScreen
import com.example.crosslogtv.viewmodel.KeyViewModel

private class MainActivityOnCreateContent(
    private val activity: MainActivity
) {
    @Composable
    fun Content() {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The preloader shows first. The stored key is read only after it finishes.
            var showInternalPreloader by remember { mutableStateOf(true) }
            var showKeyInput by remember { mutableStateOf(false) }
            var token by remember { mutableStateOf<String?>(null) }

            val keyViewModel: KeyViewModel = viewModel()

            LaunchedEffect(showInternalPreloader) {
                if (!showInternalPreloader) {
                    // Once the preloader is gone, resume with a stored device key or ask for one
                    val savedKey = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        .getString("device_key", null)
                    // An empty stored key is treated like a missing one.
                    if (savedKey.isNullOrEmpty()) {
                        showKeyInput = true
                    } else {
                        keyViewModel.validateKey(savedKey, activity)
                    }
                }
            }

            // Any view model error ends the preloader and shows key entry. Keying on isLoading too
            // re-runs this check when a new load starts or finishes.
            LaunchedEffect(keyViewModel.error.value, keyViewModel.isLoading.value) {
                if (keyViewModel.error.value != null) {
                    showKeyInput = true
                    showInternalPreloader = false
                }
            }

            LaunchedEffect(keyViewModel.playlistData.value) {
                val currentPlaylist = keyViewModel.playlistData.value
                val deviceType = currentPlaylist?.deviceType ?: ""
                // Only an STB_MAG playlist opens the player. Any other device type, or an error,
                // sends the user back to key entry. A null playlist with no error changes nothing,
                // so the initial state stays as it is.
                if (currentPlaylist != null && deviceType.equals("STB_MAG", ignoreCase = true)) {
                    token = currentPlaylist.token
                    showKeyInput = false
                } else if (currentPlaylist != null || keyViewModel.error.value != null) {
                    showKeyInput = true
                }
            }

            when {
                // Order matters here. The preloader wins over key entry, and key entry wins over
                // the player, so a set token stays hidden while showKeyInput is true.
                showInternalPreloader -> {
                    PreloaderScreen(onFinished = {
                        showInternalPreloader = false
                    })
                }

                showKeyInput -> {
                    KeyInputScreen(
                        onKeyValidated = { validatedToken ->
                            token = validatedToken
                        },
                        viewModel = keyViewModel
                    )
                }

                token != null -> {
                    // The non-null branch never passes the fallback, because this case is only
                    // reached when token is not null. Going back clears the stored key, resets
                    // the view model and shows key entry, so the next launch asks for a key again.
                    DeviceWebViewScreen(token = token ?: "", onReset = {
                        val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        prefs.edit { remove("device_key") }
                        keyViewModel.reset()
                        token = null
                        showKeyInput = true
                    })
                }
            }
        }
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainActivityOnCreateContent(this).Content() }
    }
}
