/*
 * Fills the screen with the stored device identity, a display name and the session expiry, then
 * waits for a long-press on the playlist card. That long-press opens a one-item dialog whose
 * choice runs a device check through ApiClient. Only a result that is active and carries a
 * playlist is saved to SessionStore, clears the M3uStore cache and refreshes the expiry line.
 */
package com.galvonia.app

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

// Shows the device identity, customer name and expiry of the active playlist.
class PlaylistsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first updateExpiry call; reading it earlier would throw.
     */
    private lateinit var tvExpiry: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)
        Immersive.apply(this)

        val identity = DeviceIdentityStore.get(this)
        findViewById<TextView>(R.id.tvPlsDeviceId).text = identity.deviceId
        findViewById<TextView>(R.id.tvPlsDeviceKey).text = identity.deviceKey
        // A null or empty customer name both fall back to the app name.
        findViewById<TextView>(R.id.tvPlsName).text =
            SessionStore.customerName(this)?.takeIf { it.isNotEmpty() } ?: getString(R.string.app_name)

        tvExpiry = findViewById(R.id.tvPlsExpiry)
        updateExpiry()

        // Long-press on the card opens the reload option.
        val card = findViewById<View>(R.id.cardActivePlaylist)
        card.setOnLongClickListener { showCardOptions(); true }
        card.requestFocus()
    }

    private fun updateExpiry() {
        // Reads the expiry from SessionStore on every call, so it shows the newly saved value
        // after a reload.
        tvExpiry.text = getString(
            R.string.expiry_date_line,
            SessionStore.formatExpiry(SessionStore.expiresAt(this))
        )
    }

    private fun showCardOptions() {
        AlertDialog.Builder(this)
            .setItems(arrayOf(getString(R.string.reload_playlist))) { _, _ -> reloadPlaylist() }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    private fun reloadPlaylist() {
        val identity = DeviceIdentityStore.get(this)
        // The error argument is ignored, so a failed check changes nothing and shows no message.
        ApiClient.checkDevice(identity.deviceKey, identity.deviceId) { result, _ ->
            runOnUiThread {
                // Skips the update if the activity is closing by the time the response arrives.
                if (isFinishing) return@runOnUiThread
                val status = result ?: return@runOnUiThread
                if (status.status == "active" && status.playlist != null) {
                    // Saving comes before updateExpiry so the refreshed line reads the new expiry
                    // rather than the old one.
                    SessionStore.save(this, status)
                    // Drop cached playlist data so it gets fetched again.
                    M3uStore.clearCache()
                    updateExpiry()
                    Toast.makeText(this, R.string.playlist_reloaded, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
