package com.galvonia.app

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Pure math that turns an aspect/fill mode + the video's real size + the available
 * container into the size the video surface should be given.
 *
 * Pure `object` (no Android dependency).
 *
 * Returns `intArrayOf(0, 0)` when the container hasn't been measured yet; with unknown
 * video dimensions the container size is returned.
 */
object VideoSizing {

    fun surfaceSize(
        containerW: Int,
        containerH: Int,
        videoW: Int,
        videoH: Int,
        mode: Int,
    ): IntArray {
        // An unmeasured container gets 0x0 in every mode.
        if (containerW <= 0 || containerH <= 0) return intArrayOf(0, 0)
        when (mode) {
            // Fixed-ratio modes ignore the video's own size.
            3, 4 -> {
                // 3 = fixed 16:9, 4 = fixed 4:3
                val target = if (mode == 3) 16.0 / 9.0 else 4.0 / 3.0
                val containerRatio = containerW.toDouble() / containerH
                // 1920x1080 with 4:3 is height-constrained: 1440x1080. 1080x1920 with 16:9 is
                // width-constrained: 1080/1.777… = 607.5, rounded to 608.
                return if (containerRatio > target) {
                    // container is wider than the target ratio -> height-constrained
                    val h = containerH
                    val w = (h * target).roundToInt().coerceAtLeast(1)
                    intArrayOf(w, h)
                } else {
                    // container is taller/narrower -> width-constrained
                    val w = containerW
                    val h = (w / target).roundToInt().coerceAtLeast(1)
                    intArrayOf(w, h)
                }
            }
            else -> {
                // Mode 2 stretches to the container; the other modes scale from the
                // real video size, falling back to the container when it's unknown.
                if (videoW <= 0 || videoH <= 0 || mode == 2) {
                    return intArrayOf(containerW, containerH)
                }
                // For a 1920x1080 container and 640x480 video, scaleW = 3 and scaleH = 2.25.
                val scaleW = containerW.toDouble() / videoW
                val scaleH = containerH.toDouble() / videoH
                val scale = when (mode) {
                    // With those numbers fill gives 1920x1440, overflowing the height; fit gives
                    // 1440x1080; mode 5 caps at 1.0 and keeps 640x480.
                    1 -> maxOf(scaleW, scaleH)              // fill, crop the overflow
                    5 -> minOf(scaleW, scaleH, 1.0)         // never upscale past native size
                    else -> minOf(scaleW, scaleH)           // fit / letterbox
                }
                // coerceAtLeast(1) keeps a tiny scale from producing a zero-size surface.
                val w = (videoW * scale).roundToInt().coerceAtLeast(1)
                val h = (videoH * scale).roundToInt().coerceAtLeast(1)
                return intArrayOf(w, h)
            }
        }
    }

    /**
     * Same shape contract as [surfaceSize], for the underlying buffer geometry; it is
     * currently computed identically.
     */
    fun bufferSize(
        containerW: Int,
        containerH: Int,
        videoW: Int,
        videoH: Int,
        mode: Int,
    ): IntArray = surfaceSize(containerW, containerH, videoW, videoH, mode)
}
