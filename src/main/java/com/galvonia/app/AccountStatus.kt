package com.galvonia.app

object AccountStatus {
    /**
     * True when expiresAtRaw is set and is not after nowMs.
     * Missing, empty or unparseable dates are treated as "not expired".
     */
    fun isExpired(expiresAtRaw: String?, nowMs: Long): Boolean {
        if (expiresAtRaw.isNullOrEmpty()) return false
        return try {
            // Built on every call because SimpleDateFormat instances are not thread-safe and must
            // not be shared.
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            val exp = fmt.parse(expiresAtRaw)
            // A time exactly equal to nowMs counts as expired.
            exp != null && exp.time <= nowMs
        } catch (e: Exception) {
            false
        }
    }
}
