/*
 * Builds the ExoPlayer factories used by the player. The renderers factory lets playback fall back
 * to another decoder when the first one fails. The media-source factory sends HTTP through a
 * configured DefaultHttpDataSource inside DefaultDataSource, so local and content URIs still
 * resolve.
 */
package com.galvonia.app

import android.content.Context
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

/**
 * Shared ExoPlayer factories.
 */
object PlayerSupport {

    /** Renderers with decoder fallback enabled. */
    fun renderersFactory(context: Context): DefaultRenderersFactory =
        DefaultRenderersFactory(context).setEnableDecoderFallback(true)

    /** HTTP source with cross-protocol redirects and connect/read timeouts. */
    fun mediaSourceFactory(context: Context): MediaSource.Factory {
        // Redirects may switch between http and https, and a stalled connect or read fails after
        // 10 or 12 seconds.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(12_000)
            .setUserAgent(Util.getUserAgent(context, "ExoPlayerLib"))
        // Wrapping the HTTP factory in DefaultDataSource keeps support for non-network schemes as
        // well as HTTP.
        return DefaultMediaSourceFactory(context)
            .setDataSourceFactory(DefaultDataSource.Factory(context, httpFactory))
    }
}
