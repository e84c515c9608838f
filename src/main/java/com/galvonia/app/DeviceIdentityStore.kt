package com.galvonia.app

import android.content.Context
import java.security.SecureRandom

/**
 * This device's identity for the panel: an id (sent as `did`) and a key (sent as `key`, the
 * one the licence is bound to). Both are made once, on first use, and stored, so they stay the
 * same on every launch.
 */
object DeviceIdentityStore {
    private const val PREFS = "device_identity"
    private const val K_ID = "device_id"
    private const val K_KEY = "device_key"
    private val rnd = SecureRandom()

    data class Identity(val deviceId: String, val deviceKey: String)

    /** Synchronized so two first calls cannot each make and store a different identity. */
    @Synchronized
    fun get(context: Context): Identity {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storedId = p.getString(K_ID, null)
        val storedKey = p.getString(K_KEY, null)
        // Id: six random bytes shown like a MAC address, e.g. "3F:A0:7C:11:D2:9B".
        val id = if (storedId.isNullOrEmpty()) ByteArray(6).also { rnd.nextBytes(it) }
            .joinToString(":") { "%02X".format(it) } else storedId
        // Key: eight digits, easy to read out or type on a remote, e.g. "48201937".
        val key = if (storedKey.isNullOrEmpty()) (1..8).joinToString("") { rnd.nextInt(10).toString() }
            else storedKey
        // commit() so new values are on disk before they are ever sent to the panel.
        if (id != storedId || key != storedKey) p.edit().putString(K_ID, id).putString(K_KEY, key).commit()
        return Identity(id, key)
    }
}
