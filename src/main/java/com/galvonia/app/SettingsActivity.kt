/*
 * Runs a settings dashboard whose tiles either start other activities or open AlertDialogs that
 * read current values from AppPrefs and write the user's choice back through its setters. onCreate
 * wires the tiles' click listeners, styles the gold title and gives the network tile first focus.
 * onResume refreshes the content-mode label each time the screen comes back, so a change made in
 * ContentModeActivity shows on return. Parental control chains dialogs: a PIN prompt gates the
 * lock menu, and changing the PIN opens a further prompt. Cache clearing runs on a worker thread
 * and posts its toast back to the UI thread.
 */
package com.galvonia.app

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import coil.Coil

/**
 * Full-screen Settings dashboard. Tiles either route to feature activities
 * or open the helper dialogs below.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        Immersive.apply(this)

        findViewById<View>(R.id.tileNetwork).setOnClickListener { openNetwork() }
        findViewById<View>(R.id.tileParental).setOnClickListener { parentalFlow() }
        findViewById<View>(R.id.tileCategories).setOnClickListener {
            startActivity(Intent(this, ManageCategoriesActivity::class.java))
        }
        findViewById<View>(R.id.tileManageChannels).setOnClickListener {
            startActivity(Intent(this, ManageChannelsActivity::class.java))
        }
        findViewById<View>(R.id.tileClearHistory).setOnClickListener { clearHistoryFlow() }
        findViewById<View>(R.id.tileClearCache).setOnClickListener { clearCache() }

        // SETTINGS header text is metallic gold.
        val title = findViewById<ShineTextView>(R.id.tvSettingsTitle)
        // The safe call skips styling when the layout has no view with this id; the four colours
        // line up with the four gradient stops ShineTextView uses.
        title?.apply {
            metalColors = intArrayOf(
                Color.rgb(0xFF, 0xEE, 0xBE),
                Color.rgb(0xFF, 0xC7, 0x47),
                Color.rgb(0xD8, 0x90, 0x14),
                Color.rgb(0xFF, 0xE0, 0x8A)
            )
            // Puts the highlight centre at 45% of the title width; any value above -2 turns the
            // band on, and the setter redraws the view.
            shineProgress = 0.45f
        }
        findViewById<View>(R.id.tileLivePlayer).setOnClickListener { playerFlow(live = true) }
        findViewById<View>(R.id.tileVodPlayer).setOnClickListener { playerFlow(live = false) }
        findViewById<View>(R.id.tileAutoBoot).setOnClickListener { autoBootFlow() }
        findViewById<View>(R.id.tileIntroSound).setOnClickListener { introSoundFlow() }
        findViewById<View>(R.id.tileContentMode).setOnClickListener {
            startActivity(Intent(this, ContentModeActivity::class.java))
        }
        // Starts focus on the network tile, so it is the first tile highlighted when the screen
        // opens.
        findViewById<View>(R.id.tileNetwork).requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Any contentMode other than "adult", including an unset one, shows FAMILY.
        findViewById<TextView>(R.id.tvContentModeState)?.text =
            getString(R.string.content_now, if (AppPrefs.contentMode == "adult") "ADULT" else "FAMILY")
    }

    // ---- Clear watch history ----
    private fun clearHistoryFlow() {
        // History is cleared only on OK; the back button just closes the dialog.
        AlertDialog.Builder(this).setTitle(R.string.clear_watch_history)
            .setMessage(R.string.clear_history_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                UserDataStore.clearRecents(this);
                toast(getString(R.string.history_cleared))
            }
            .setNegativeButton(R.string.back, null).show()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // Open Wi-Fi settings, falling back to the main settings screen
    private fun openNetwork() {
        try {
            // Some devices have no activity for the Wi-Fi action, so startActivity throws; the
            // general settings screen is tried next, and if that also throws the tap does nothing.
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        } catch (e: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (e: Exception) {}
        }
    }

    // ---------- PIN helpers ----------
    private fun pinEntry(title: Int, onOk: (String) -> Unit) {
        val input = EditText(this).apply {
            // Gives a numeric keypad with masked characters.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "PIN"
        }
        // onOk runs only on OK, with surrounding spaces trimmed; the back button gives no
        // callback.
        AlertDialog.Builder(this).setTitle(title).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk(input.text.toString().trim()) }
            .setNegativeButton(R.string.back, null).show()
    }

    private fun parentalFlow() {
        // An empty stored PIN means none is set yet, so the first tap asks for a new one; exactly
        // four characters saves it with the lock on, any other length only shows the set-PIN text
        // again.
        if (AppPrefs.parentalPin.isEmpty()) {
            pinEntry(R.string.set_pin) { p ->
                if (p.length == 4) { AppPrefs.setParental(this, p, true); toast(getString(R.string.pin_set)) }
                else toast(getString(R.string.set_pin))
            }
        } else {
            // A wrong PIN shows a toast and returns from the lambda, so the menu never opens.
            pinEntry(R.string.enter_pin) { p ->
                if (p != AppPrefs.parentalPin) { toast(getString(R.string.wrong_pin)); return@pinEntry }
                // The order here must match the 0, 1 and 2 branches in the item handler.
                val items = arrayOf(getString(R.string.lock_on), getString(R.string.lock_off), getString(R.string.change_pin))
                androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.parental_control)
                    .setItems(items) { _, which ->
                        when (which) {
                            // Locking keeps the current PIN and only switches the lock on.
                            0 -> { AppPrefs.setParental(this, AppPrefs.parentalPin, true); toast(getString(R.string.pin_set)) }
                            1 -> { AppPrefs.setParental(this, AppPrefs.parentalPin, false); toast(getString(R.string.pin_off)) }
                            // A new PIN keeps the current on/off state; an entry that is not four
                            // characters long is dropped with no message.
                            2 -> pinEntry(R.string.set_pin) { np -> if (np.length == 4) { AppPrefs.setParental(this, np, AppPrefs.parentalOn); toast(getString(R.string.pin_set)) } }
                        }
                    }
                    .setNegativeButton(R.string.back, null).show()
            }
        }
    }

    private fun clearCache() {
        // Clearing the disk cache does file work, so it runs off the UI thread; the toast is
        // posted back with runOnUiThread because it must be shown on the UI thread.
        Thread {
            try {
                // Errors from the image caches are swallowed so the M3U and Xtream caches are
                // still cleared.
                Coil.imageLoader(this).memoryCache?.clear()
                Coil.imageLoader(this).diskCache?.clear()
            } catch (e: Exception) {}
            // Also drop the M3U and Xtream caches.
            M3uStore.clearCache()
            XtreamCache.clearAll()
            // The toast appears only after both stores have been cleared.
            runOnUiThread { toast(getString(R.string.cache_cleared)) }
        }.start()
    }

    // Both player tiles open the same engine settings dialog (Exo / VLC).
    private fun playerFlow(live: Boolean) { showPlayerSettings() }

    // Engine ids: 2 = VLC, 0 = Exo.
    private fun showPlayerSettings() {
        val root = layoutInflater.inflate(R.layout.dialog_player_settings, null)
        val rgLive = root.findViewById<RadioGroup>(R.id.rgLive)
        val rgVod = root.findViewById<RadioGroup>(R.id.rgVod)
        val rgSeries = root.findViewById<RadioGroup>(R.id.rgSeries)
        // Any stored value other than 2 preselects the Exo button, for each of the three groups.
        rgLive.check(if (AppPrefs.playerEngine == 2) R.id.rbLiveVlc else R.id.rbLiveExo)
        rgVod.check(if (AppPrefs.vodEngine == 2) R.id.rbVodVlc else R.id.rbVodExo)
        rgSeries.check(if (AppPrefs.seriesEngine == 2) R.id.rbSeriesVlc else R.id.rbSeriesExo)
        // Nothing is saved until OK; each group is then stored on its own, VLC as 2 and anything
        // else as 0.
        AlertDialog.Builder(this).setTitle(R.string.player_settings).setView(root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                AppPrefs.setPlayerEngine(this,
                    if (rgLive.checkedRadioButtonId == R.id.rbLiveVlc) 2 else 0)
                AppPrefs.setVodEngine(this,
                    if (rgVod.checkedRadioButtonId == R.id.rbVodVlc) 2 else 0)
                AppPrefs.setSeriesEngine(this,
                    if (rgSeries.checkedRadioButtonId == R.id.rbSeriesVlc) 2 else 0)
            }
            .setNegativeButton(R.string.back, null).show()
    }

    // Intro sound toggle.
    private fun introSoundFlow() {
        val items = arrayOf(getString(R.string.off), getString(R.string.on))
        // Choosing an item saves it at once and closes the dialog, so there is no OK button.
        AlertDialog.Builder(this).setTitle(R.string.intro_sound)
            .setSingleChoiceItems(items, if (AppPrefs.introSound) 1 else 0) { d, which ->
                AppPrefs.setIntroSound(this, which == 1); d.dismiss() }
            .setNegativeButton(R.string.back, null).show()
    }

    // Auto-boot toggle; also enables or disables the BootReceiver component.
    private fun autoBootFlow() {
        val items = arrayOf(getString(R.string.off), getString(R.string.on))
        AlertDialog.Builder(this).setTitle(R.string.auto_boot)
            .setSingleChoiceItems(items, if (AppPrefs.autoBoot) 1 else 0) { d, which ->
                val on = which == 1
                // The preference is saved before the receiver is toggled, so it changes even if
                // the package manager call throws; DONT_KILL_APP keeps the app process running
                // after the change.
                AppPrefs.setAutoBoot(this, on)
                try {
                    packageManager.setComponentEnabledSetting(
                        ComponentName(this, BootReceiver::class.java),
                        if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP)
                } catch (e: Exception) {}
                d.dismiss()
            }
            .setNegativeButton(R.string.back, null).show()
    }
}
