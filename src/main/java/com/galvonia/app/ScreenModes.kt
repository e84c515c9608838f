package com.galvonia.app

import androidx.media3.ui.AspectRatioFrameLayout

// Maps the app-level screen mode (0 fit / 1 crop / 2 stretch) to the
// value each player engine expects.
object ScreenModes {
    fun exoResizeMode(mode: Int): Int = when (mode) {
        // Crop maps to zoom and stretch to fill; unknown modes fit.
        1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    fun softwareFit(mode: Int): Int = when (mode) {
        1 -> 1
        2 -> 2
        else -> 0
    }

    fun legacyFit(mode: Int): Int = when (mode) {
        1 -> 1
        2 -> 2
        else -> 0
    }

    // Formats a zoom percentage as a label such as "1.25x".
    fun zoomLabel(pct: Int): String = when (pct) {
        // Other values divide by 100 as a float, e.g. 175 gives "1.75x".
        100 -> "1.0x"
        110 -> "1.1x"
        125 -> "1.25x"
        150 -> "1.5x"
        else -> "${pct / 100.0f}x"
    }
}
