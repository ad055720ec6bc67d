package com.example.crosslogtv.ui

import android.content.Context
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * 디바이스 화면을 WebView로 표시하는 화면
 * Background: black
 * TV 화면을 가득 채우며, 컨트롤 버튼은 초기엔 표시 후 10초 뒤 숨김
 */
@Composable
fun DeviceWebViewScreen(
    token: String,
    onReset: () -> Unit
) {
    val context = LocalContext.current
    // WebView 내비게이션을 위해 원시 참조 사용
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // 컨트롤 버튼 표시 상태
    val controlsVisible = remember { mutableStateOf(true) }
    
    // Zoom level (1.0 = 100%, 0.3 = 30%, minimum)
    val zoomLevel = remember { mutableStateOf(1.0f) }
    
    // Rotation state: 0f = portrait (no rotation), 90f = landscape (rotate 90°)
    // Load saved rotation from SharedPreferences
    val rotationDegrees = remember { 
        // Read once on first composition; later writes go through the rotate button.
        mutableStateOf(
            context.getSharedPreferences("webview_prefs", Context.MODE_PRIVATE).getFloat("rotation", 0f)
        ) 
    }
    
    // FocusRequester shared by the root Box and the first button
    val firstButtonFocusRequester = remember { FocusRequester() }

    // 10초 후 컨트롤 자동 숨김
    LaunchedEffect(controlsVisible.value) {
        if (controlsVisible.value) {
            // 컨트롤이 보일 때: 10초 대기 후 숨김
            delay(10000)
            // The effect is keyed on the value, so setting it to true while it is already true
            // does not restart the countdown. Button presses therefore do not extend the 10
            // seconds.
            controlsVisible.value = false
        }
    }
    
    // Request focus whenever control visibility changes
    LaunchedEffect(controlsVisible.value) {
        // Small delay to ensure the layout is rendered
        delay(100)
        // This also runs when the controls hide. The requester is then attached only to the root
        // Box, so focus returns there.
        try {
            // requestFocus throws if the requester is not attached to any node yet, which is why
            // the exception is swallowed.
            firstButtonFocusRequester.requestFocus()
        } catch (e: Exception) {
            // Focus request might fail if the target is not ready, that's okay
        }
    }

    // 뒤로가기 핸들러는 비활성(enabled = false) 상태로 등록됨
    BackHandler(enabled = false) {
        val webView = webViewRef.value
        if (webView != null && webView.canGoBack()) {
            // WebView 내부에서 페이지 간 이동 시에만 뒤로가기 허용
            webView.goBack()
        }
        // 그 외의 경우 아무 동작도 하지 않음
    }

    val baseUrl = "https://tv.display.example"
    // Encoding keeps the token in a single path segment, so "a/b" becomes "a%2Fb".
    val url = "$baseUrl/display/${Uri.encode(token)}"

    // SAFE WebView 구성
    val androidUri = Uri.parse(url)
    // This must match the host in baseUrl, or JavaScript is turned off and the zoom buttons stop
    // working.
    val trustedHost = "tv.display.example"

    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(firstButtonFocusRequester)
            .focusable()
            // 컨트롤이 숨겨져 있을 때 리모컨 키로 컨트롤 표시
            .onKeyEvent { event ->
                val keyCode = event.key.nativeKeyCode
                // OK/방향키/Menu/Back 키는 컨트롤이 숨겨져 있으면 컨트롤 표시로 소비
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_MENU,
                    KeyEvent.KEYCODE_BACK -> {
                        if (!controlsVisible.value) {
                            controlsVisible.value = true
                            // No event type is checked, so this runs for both key down and key up.
                            // When the controls are hidden, the first event shows them and is
                            // consumed. The matching up event sees them visible and passes
                            // through.
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Check if rotation is needed (landscape mode when rotation is 90 or 270)
        val isLandscape = rotationDegrees.value == 90f || rotationDegrees.value == 270f
        
        // WebView (base layer)
        // Wrapped in a centered Box
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Apply rotation transform to WebView
            // When rotated, we need to swap width/height and center properly
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                    // Set in the factory so the buttons and onDispose can reach the view; update
                    // sets it again on every recomposition.
                    webViewRef.value = this

                    // WebView uses MATCH_PARENT for both width and height
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    settings.apply {
                        // JS only enabled if trusted domain (SAFE)
                        javaScriptEnabled = (androidUri.host == trustedHost)

                        // Disable risk APIs
                        allowFileAccess = false
                        allowContentAccess = false
                        
                        // Enable zoom with pinch and controls
                        setSupportZoom(true)
                        // Pinch zoom stays on, while the next line hides the on-screen zoom
                        // widgets.
                        builtInZoomControls = true
                        displayZoomControls = false
                        
                        // Viewport settings
                        setLoadWithOverviewMode(false)  // Disable overview mode
                        // The wide viewport makes the page's viewport meta tag take effect, and
                        // that is the tag the zoom scripts rewrite.
                        useWideViewPort = true         // Use wide viewport
                        
                        // Layout and font settings
                        layoutAlgorithm = android.webkit.WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                        // A minimum of 1 keeps zoomed-out text from being clamped up in size.
                        setMinimumFontSize(1)
                        setMinimumLogicalFontSize(1)

                        // Set default text encoding
                        defaultTextEncodingName = "utf-8"
                        
                        // Media settings
                        mediaPlaybackRequiresUserGesture = false
                        
                        // Enable DOM storage
                        domStorageEnabled = true
                        
                        // Prefer rendering priority
                        setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH)

                        // Allow passive mixed content (images, media) only; scripts must use HTTPS
                        mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                        // Disable force dark
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            // forceDark exists only from API 29, hence the version check.
                            forceDark = android.webkit.WebSettings.FORCE_DARK_OFF
                        }
                    }

                    // No extra layer
                    setLayerType(View.LAYER_TYPE_NONE, null)

                    // Black background
                    setBackgroundColor(android.graphics.Color.BLACK)

                        // Default client keeps navigation inside the WebView
                        webViewClient = WebViewClient()

                        // Listen to touch to show controls (for touch events)
                        setOnTouchListener { _, _ ->
                            controlsVisible.value = true
                            // Returning false leaves the touch to the WebView, so pinch zoom and
                            // taps still work.
                            false // Let WebView handle the event
                        }
                        
                        // Intercept key events at WebView level to prevent consumption by WebView
                        setOnKeyListener { _, keyCode, keyEvent ->
                            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                                // Only ACTION_DOWN is examined; up events always fall through to
                                // the WebView.
                                when (keyCode) {
                                    KeyEvent.KEYCODE_DPAD_CENTER,
                                    KeyEvent.KEYCODE_DPAD_UP,
                                    KeyEvent.KEYCODE_DPAD_DOWN,
                                    KeyEvent.KEYCODE_DPAD_LEFT,
                                    KeyEvent.KEYCODE_DPAD_RIGHT,
                                    KeyEvent.KEYCODE_MENU -> {
                                        // Show controls and consume event to prevent WebView from handling it
                                        if (!controlsVisible.value) {
                                            controlsVisible.value = true
                                            // Consuming here keeps the first press from scrolling
                                            // or clicking the page while the controls reappear.
                                            true // Consume event
                                        } else {
                                            false // Let buttons handle it
                                        }
                                    }
                                    else -> false // Let WebView handle other keys
                                }
                            } else {
                                false
                            }
                        }

                        // Load the /display/[token] URL
                        loadUrl(url)
                    }
                },
                modifier = run {
                    // Apply rotation transform if landscape mode
                    if (isLandscape) {
                        // When rotated 90°, swap width/height to maintain aspect ratio
                        // Center the rotated WebView by swapping dimensions
                        Modifier
                            .fillMaxSize()
                            .layout { measurable, constraints ->
                                // Measure with swapped width/height constraints
                                val placeable = measurable.measure(
                                    constraints.copy(
                                        minWidth = constraints.minHeight,
                                        maxWidth = constraints.maxHeight,
                                        minHeight = constraints.minWidth,
                                        maxHeight = constraints.maxWidth
                                    )
                                )
                                // Swap width and height for rotated layout
                                layout(placeable.height, placeable.width) {
                                    // Center the rotated content
                                    val centerX = placeable.width / 2
                                    // Example on a 1920x1080 box: the view is measured at
                                    // 1080x1920 and reports 1920x1080. centerX = 540 and centerY =
                                    // 960, so it is placed at (420, -420). Its center then sits at
                                    // (960, 540), the center of the box, and the default center
                                    // pivot of graphicsLayer turns it in place.
                                    val centerY = placeable.height / 2
                                    placeable.place(
                                        x = -(centerX - placeable.height / 2),
                                        y = -(centerY - placeable.width / 2)
                                    )
                                }
                            }
                            .graphicsLayer {
                                // Reading the state inside the graphicsLayer block means a
                                // rotation change redraws the layer without rebuilding the view.
                                rotationZ = rotationDegrees.value
                            }
                    } else {
                        // Portrait mode: no rotation needed
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                rotationZ = rotationDegrees.value
                            }
                    }
                },
                update = { webView ->
                    webViewRef.value = webView
                    // WebView itself does not take focus
                    webView.isFocusable = false
                    webView.isFocusableInTouchMode = false
                }
            )
        }

        // 컨트롤 버튼 (좌:Zoom, 우:Portrait/Landscape + Reset) - TV 기본 포커스 이동 지원
        if (controlsVisible.value) {
            // Zoom controls (left)
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This button shares the requester with the root Box, so it takes focus when the
                // controls appear.
                Button(onClick = {
                    // Zoom out
                    webViewRef.value?.let { web ->
                        val newZoom = (zoomLevel.value - 0.1f).coerceAtLeast(0.3f)
                        zoomLevel.value = newZoom
                        
                        // Apply zoom via JavaScript
                        val script = """
                            (function() {
                                var viewport = document.querySelector('meta[name="viewport"]');
                                if (viewport) {
                                    viewport.setAttribute('content', 'width=device-width, initial-scale=$newZoom, maximum-scale=3.0, user-scalable=yes');
                                }
                            })();
                        """.trimIndent()
                        // The script only rewrites an existing viewport meta tag. On pages without
                        // one nothing changes, though zoomLevel has already moved.
                        web.evaluateJavascript(script, null)
                    }
                    controlsVisible.value = true
                },
                    modifier = Modifier.focusRequester(firstButtonFocusRequester)
                ) { 
                    Icon(Icons.Filled.ZoomOut, contentDescription = "Zoom Out")
                }
                Button(onClick = {
                    // Zoom in
                    webViewRef.value?.let { web ->
                        val newZoom = (zoomLevel.value + 0.1f).coerceAtMost(3.0f)
                        // The upper bound of 3.0 matches maximum-scale in the script.
                        zoomLevel.value = newZoom
                        
                        // Apply zoom via JavaScript
                        val script = """
                            (function() {
                                var viewport = document.querySelector('meta[name="viewport"]');
                                if (viewport) {
                                    viewport.setAttribute('content', 'width=device-width, initial-scale=$newZoom, maximum-scale=3.0, user-scalable=yes');
                                }
                            })();
                        """.trimIndent()
                        web.evaluateJavascript(script, null)
                    }
                    controlsVisible.value = true
                }) { 
                    Icon(Icons.Filled.ZoomIn, contentDescription = "Zoom In")
                }
                Button(onClick = {
                    // Reset zoom
                    webViewRef.value?.let { web ->
                        zoomLevel.value = 1.0f
                        
                        // Reset zoom via JavaScript
                        val script = """
                            (function() {
                                var viewport = document.querySelector('meta[name="viewport"]');
                                if (viewport) {
                                    viewport.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=3.0, user-scalable=yes');
                                }
                            })();
                        """.trimIndent()
                        // Pinch zoom does not update zoomLevel, so this value and the page's
                        // actual scale can differ.
                        web.evaluateJavascript(script, null)
                    }
                    controlsVisible.value = true
                }) { 
                    Icon(Icons.Filled.ZoomOutMap, contentDescription = "Reset Zoom")
                }
            }

            // Rotation and Reset controls (right)
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(onClick = {
                    // Toggle rotation: 0° ↔ 90°
                    rotationDegrees.value = if (rotationDegrees.value == 0f) 90f else 0f
                    // Save rotation to SharedPreferences
                    context.getSharedPreferences("webview_prefs", Context.MODE_PRIVATE)
                        .edit().putFloat("rotation", rotationDegrees.value).apply()
                    controlsVisible.value = true
                }) {
                    // The label reads "Portrait" while rotation is 0.
                    Text(if (rotationDegrees.value == 0f) "Portrait" else "Landscape")
                }
                // This does not touch controlsVisible; the screen is expected to leave
                // composition.
                Button(onClick = {
                    onReset()
                }) { Icon(Icons.Filled.Refresh, contentDescription = "Reset Device") }
            }
        }
    }

    // Properly clean up WebView when this screen is removed from composition
    DisposableEffect(Unit) {
        // Unit as the key means this runs only when the screen leaves composition, not on
        // recomposition.
        onDispose {
            try {
                webViewRef.value?.apply {
                    // Loading is stopped before destroy so no further callbacks arrive for this
                    // page.
                    stopLoading()
                    // Swapping in a plain client detaches any earlier client before teardown.
                    webViewClient = WebViewClient()
                    clearHistory()
                    removeAllViews()
                    destroy()
                }
            } catch (e: Exception) {
                // WebView cleanup failed, ignore
            } finally {
                // The reference is cleared even if cleanup throws, so no button or later code
                // reaches a destroyed view.
                webViewRef.value = null
            }
        }
    }
}
