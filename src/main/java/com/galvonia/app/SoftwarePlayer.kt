/*
 * Defines the operations the app uses to drive a video engine: a view to host output, URL
 * playback, pause, seek and times as Long values, speed, fit mode, and audio or subtitle choice by
 * integer ids. setVodContent and setPreviewMode have empty default bodies, so an engine can leave
 * them out.
 */
package com.galvonia.app

import android.view.View

interface SoftwarePlayer {
    fun videoView(): View
    fun play(url: String)
    fun stop()
    fun togglePause()
    fun position(): Long
    fun length(): Long
    fun seekTo(ms: Long)
    /** False = live stream. */
    fun setVodContent(vod: Boolean) {}
    /** True = small preview mode. */
    fun setPreviewMode(preview: Boolean) {}
    /** Playback speed (1.0 = normal). */
    fun setSpeed(rate: Float)
    fun audioTracks(): List<SoftwareTrack>
    fun setAudioTrack(id: Int)
    fun currentAudioTrack(): Int
    fun subtitleTracks(): List<SoftwareTrack>
    fun setSubtitleTrack(id: Int)
    fun currentSubtitleTrack(): Int
    fun setFitMode(mode: Int)
    fun release()
}
