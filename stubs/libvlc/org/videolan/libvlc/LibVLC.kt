// Stand-in for libVLC for JVM/Robolectric runs: it decodes nothing. Compiled in place of the
// real library, whose loader ends the process when the native library is missing.
package org.videolan.libvlc

import android.content.Context

/** The libVLC instance. Options are accepted and kept, but nothing reads them. */
class LibVLC(context: Context, options: List<String>?) {

    constructor(context: Context) : this(context, null)

    internal val options: List<String> = options?.toList() ?: emptyList()

    @Volatile
    internal var released = false
        private set

    fun release() {
        released = true
    }
}
