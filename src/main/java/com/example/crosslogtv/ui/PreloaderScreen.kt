/*
 * A full-screen black Box centres the logo while a coroutine waits 2000 ms and then calls
 * onFinished; the caller decides which screen follows.
 */
package com.example.crosslogtv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.example.crosslogtv.R
import kotlinx.coroutines.delay

/**
 * Shows the logo on black for a short while, then reports through onFinished.
 */
@Composable
fun PreloaderScreen(onFinished: () -> Unit) {
    // Keyed on Unit, the effect starts once per entry into composition, so recompositions don't
    // restart the timer; leaving composition early cancels it before onFinished runs.
    LaunchedEffect(Unit) {
        delay(2000)
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Image(painter = painterResource(R.drawable.logo), contentDescription = "Logo")
    }
}
