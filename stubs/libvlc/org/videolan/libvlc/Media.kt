// Stand-in for libVLC for JVM/Robolectric runs: it decodes nothing. Compiled in place of the
// real library, whose loader ends the process when the native library is missing.
package org.videolan.libvlc

import android.net.Uri

/** A media location plus its per-media ":option=value" strings. */
class Media(internal val libVlc: LibVLC, internal val uri: Uri) {

    internal val options = ArrayList<String>()
    internal var hwDecoderEnabled = false
        private set

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {
        hwDecoderEnabled = enabled
    }

    fun addOption(option: String) {
        options.add(option)
    }

    /** Value of the last ":name=value" option added, or null. */
    internal fun option(name: String): String? =
        options.lastOrNull { it.startsWith(":$name=") }?.substringAfter('=')

    /** The real library drops a reference here; the player keeps using this object. */
    fun release() {}
}
