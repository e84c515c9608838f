/*
 * Fills a read-only account screen once, in onCreate, from SessionStore and DeviceIdentityStore.
 * The name row is hidden when no name is stored. Status comes from comparing the stored expiry
 * with the clock, while the expiry text is formatted separately. The device ID and key are shown
 * with buttons that put them on the clipboard.
 */
package com.galvonia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Read-only account details (valid-till, active/expired, customer name) plus
 * the device ID / key, with a way to copy the IDs.
 */
class PlaylistInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_info)
        Immersive.apply(this)

        // The identity is read once and used both for display and inside the copy listeners.
        val identity = DeviceIdentityStore.get(this)

        // Customer name — hide the row if unknown.
        val name = SessionStore.customerName(this)
        // A null or empty name hides the whole row, not just its value.
        if (!name.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvPlNameValue).text = name
        } else {
            findViewById<View>(R.id.rowPlName).visibility = View.GONE
        }

        // Status (Active / Expired) + formatted expiry.
        val expiresRaw = SessionStore.expiresAt(this)
        // The expiry is checked against the time at creation and is not re-checked while the
        // screen stays open.
        val expired = AccountStatus.isExpired(expiresRaw, System.currentTimeMillis())
        val tvStatus = findViewById<TextView>(R.id.tvPlStatusValue)
        if (expired) {
            tvStatus.setText(R.string.status_expired)
            tvStatus.setBackgroundResource(R.drawable.bg_status_expired)
        } else {
            tvStatus.setText(R.string.status_active)
            tvStatus.setBackgroundResource(R.drawable.bg_status_active)
        }
        // The expiry text is formatted from the same raw value whatever status is shown.
        findViewById<TextView>(R.id.tvPlExpiryValue).text = SessionStore.formatExpiry(expiresRaw)

        // Device ID + key, with copy actions.
        findViewById<TextView>(R.id.tvPlDeviceIdValue).text = identity.deviceId
        findViewById<TextView>(R.id.tvPlDeviceKeyValue).text = identity.deviceKey

        findViewById<View>(R.id.btnCopyPlId).setOnClickListener {
            copyText(identity.deviceId, getString(R.string.device_id_label))
        }
        findViewById<View>(R.id.btnCopyPlKey).setOnClickListener {
            copyText(identity.deviceKey, getString(R.string.device_key_label))
        }
    }

    /**
     * The label serves as the clip description and in the confirmation toast, and the new clip
     * replaces the current primary clip.
     */
    private fun copyText(text: String, label: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, getString(R.string.copied_fmt, label), Toast.LENGTH_SHORT).show()
    }
}
