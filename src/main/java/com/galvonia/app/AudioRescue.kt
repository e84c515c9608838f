package com.galvonia.app

/**
 * Audio track fallback: moves a surround selection to an easier codec when one is
 * available, and moves off a selected track the engine reports as unsupported.
 */
object AudioRescue {

    /**
     * One audio track as an engine reports it. [supported] is whether the engine
     * can play this track.
     */
    data class Track(val mime: String?, val selected: Boolean, val supported: Boolean = true)

    /**
     * Given an engine's tracks, return the index of the track to switch to, or -1
     * when nothing needs to change.
     *
     *  - no tracks: nothing to do.
     *  - candidates are the supported tracks, or all tracks when none is supported.
     *  - no track selected: take the first candidate.
     *  - a surround selection moves to the first candidate with an easy codec, if any.
     *  - a selection outside the candidates moves to the first candidate.
     *  - otherwise the selection stays.
     */
    fun pick(tracks: List<Track>): Int {
        if (tracks.isEmpty()) return -1                     // nothing to pick from
        // indices of the tracks the engine reports as supported; all tracks if none is
        val pool = tracks.indices.filter { tracks[it].supported }.takeIf { it.isNotEmpty() } ?: tracks.indices.toList()
        /**
         * Only the first selected track counts.
         */
        val selected = tracks.indexOfFirst { it.selected }
        if (selected == -1) return pool.first()             // nothing selected yet: take the first candidate
        /**
         * A null mime matches neither codec set, so it never triggers a codec move.
         */
        val selMime = tracks[selected].mime?.lowercase()
        /**
         * This check runs before the pool check. Example: with [eac3 selected but unsupported, ac3
         * supported, aac supported], the pool is [1,2] and the result is 2 (aac), not 1.
         */
        if (selMime in HARD_CODECS) {
            // prefer a candidate with an easy codec
            val easyIndex = pool.firstOrNull { tracks[it].mime?.lowercase() in EASY_CODECS }
            // An easy-codec index can never equal the hard-codec selection, so the result is
            // always a real switch.
            if (easyIndex != null) return easyIndex
        }
        if (selected !in pool) {                            // selected track is not among the candidates
            return pool.first()
        }
        return -1                                           // selection can stay
    }

    /**
     * True when there are tracks but none of them is supported.
     */
    fun hopeless(tracks: List<Track>): Boolean =
        tracks.isNotEmpty() && tracks.none { it.supported }

    /** Codecs a surround selection may be moved to. */
    private val EASY_CODECS = setOf(
        "audio/mp4a-latm", "audio/aac", "audio/mpeg", "audio/opus", "audio/vorbis", "audio/flac",
    )

    /** Surround codecs that trigger a move to an easy codec. */
    private val HARD_CODECS = setOf(
        "audio/ac3", "audio/eac3", "audio/vnd.dts", "audio/vnd.dts.hd", "audio/true-hd",
    )
}
