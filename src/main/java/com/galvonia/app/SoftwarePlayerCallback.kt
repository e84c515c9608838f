package com.galvonia.app

/**
 * Only onVideoSize has a default body. The other three must be implemented.
 */
interface SoftwarePlayerCallback {
    fun onPlaying()
    fun onBuffering(percent: Float)
    fun onError()
    /** Reported when the video size is known. */
    fun onVideoSize(width: Int, height: Int) {}
}
