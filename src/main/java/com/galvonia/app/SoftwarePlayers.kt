package com.galvonia.app

import android.content.Context
import android.widget.FrameLayout

/**
 * Creates the engine-appropriate SoftwarePlayer: VlcPlayerController for
 * Engine.SOFTWARE, AndroidPlayerController otherwise. A non-null result from
 * [factoryOverride] takes precedence over both.
 */
object SoftwarePlayers {

    /**
     * When set, this is consulted first; returning null falls back to the engine-based choice
     * below.
     */
    var factoryOverride: ((Context, FrameLayout, SoftwarePlayerCallback) -> SoftwarePlayer?)? = null

    fun create(context: Context, parent: FrameLayout, callback: SoftwarePlayerCallback,
               engine: Engine): SoftwarePlayer {
        val o = factoryOverride
        if (o != null) {
            val made = o(context, parent, callback)
            if (made != null) return made
        }
        // Any engine other than SOFTWARE, including ones added later, gets
        // AndroidPlayerController.
        return if (engine == Engine.SOFTWARE) VlcPlayerController(context, parent, callback)
               else AndroidPlayerController(context, parent, callback)
    }
}
