package com.galvonia.app

/** The playback engines: ExoPlayer, Android's MediaPlayer, and the software (VLC) player. */
enum class Engine { EXO, ANDROID, SOFTWARE }

/**
 * Maps the stored engine preference to the engine tried first.
 * 0 = ExoPlayer, 1 = Android MediaPlayer, 2 = VLC, 3 = automatic (ExoPlayer first; the player's
 * first-frame watchdog switches to the software player).
 */
object EnginePolicy {
    fun first(pref: Int): Engine = when (pref) {
        1 -> Engine.ANDROID
        2 -> Engine.SOFTWARE
        // 0, 3 and any unknown value start on ExoPlayer.
        else -> Engine.EXO
    }
}
