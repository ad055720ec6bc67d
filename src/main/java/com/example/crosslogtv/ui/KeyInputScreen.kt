/*
 * Shows a full-screen form where the user enters a device key and has it validated through
 * KeyViewModel. Both the keyboard Done action and the Enter button call validateKey, and only for
 * a non-blank key. The screen reacts to the view model's loading, error and playlist state, which
 * it reads through delegation so that changes recompose it. Once playlist data arrives, it saves
 * the typed key in shared preferences and hands the playlist token to onKeyValidated.
 */
package com.example.crosslogtv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.example.crosslogtv.data.PlaylistResponse
import com.example.crosslogtv.viewmodel.KeyViewModel

/**
 * By default the view model comes from viewModel(), so it is scoped to the enclosing
 * ViewModelStoreOwner and outlives recomposition.
 */
@Composable
fun KeyInputScreen(
    onKeyValidated: (String) -> Unit,
    viewModel: KeyViewModel = viewModel()
) {
    val context = LocalContext.current
    // Saveable, so typed text survives if the activity is recreated.
    var keyInput by rememberSaveable { mutableStateOf("") }
    // The requester is remembered so that the instance attached to the text field is the one asked
    // for focus.
    val focusRequester = remember { FocusRequester() }
    val isLoading by viewModel.isLoading
    val error by viewModel.error
    val playlistData by viewModel.playlistData

    // 自动保存有效密钥并跳转
    LaunchedEffect(playlistData) {
        // This effect is keyed on playlistData, so it runs again each time the value changes and
        // does nothing while the value is null.
        if (playlistData != null) {
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // The key is read from the field at the moment data arrives, and apply() writes it
            // asynchronously under "device_key".
            prefs.edit().putString("device_key", keyInput).apply()
            // If a playlist comes back without a token, the callback still runs, and it receives
            // an empty string.
            onKeyValidated(playlistData?.token ?: "")
        }
    }

    // Keyed on Unit, this runs once when the screen enters composition, after the modifier has
    // attached the requester, so a TV remote starts on the text field.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Text(
                text = "Enter Device Key",
                fontSize = 32.sp,
                color = Color.White,
                textAlign = TextAlign.Center
            )

            Text(
                text = "Please enter your unique device key to access the playlist",
                color = Color.Gray,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            // 密钥输入框
            OutlinedTextField(
                value = keyInput,
                onValueChange = { keyInput = it },
                modifier = Modifier
                    .width(400.dp)
                    .focusRequester(focusRequester),
                label = { Text("Device Key") },
                singleLine = true,
                enabled = !isLoading,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (keyInput.isNotBlank()) {
                            // This is the same guarded call as the button's, so pressing Done on a
                            // key such as "   " sends nothing.
                            viewModel.validateKey(keyInput, context)
                        }
                    }
                )
            )

            // 错误提示
            if (error != null) {
                // The elvis operator is needed because a delegated property cannot be smart-cast
                // after the null check.
                Text(
                    text = error ?: "",
                    color = Color.Red,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }

            // 加载指示器
            if (isLoading) {
                // While loading, the spinner takes the button's place and the field is disabled,
                // so the UI cannot start a second validation until the first finishes.
                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp),
                    color = Color.White
                )
            } else {
                // 提交按钮
                Button(
                    onClick = {
                        if (keyInput.isNotBlank()) {
                            // The button is also disabled for blank input, so this check only
                            // repeats that rule.
                            viewModel.validateKey(keyInput, context)
                        }
                    },
                    enabled = keyInput.isNotBlank()
                ) {
                    // The label stays fixed, and a failed check is reported only by the red error
                    // text above.
                    Text("Enter")
                }
            }

            // 提示文字
            Text(
                text = "The key is provided by your administrator.\nMake sure you're connected to the internet.",
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp)
            )
        }
    }
}
