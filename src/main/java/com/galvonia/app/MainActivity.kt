/*
 * Works as the entry screen and routes by activation state. A device already marked activated goes
 * straight to DashboardActivity. Otherwise the backend is asked for this device's status, and the
 * answer chooses between the dashboard and ActivationActivity. The activity finishes itself after
 * routing.
 */
package com.galvonia.app

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Immersive.apply(this)

        // Already activated? Go straight to the dashboard.
        if (SessionStore.isActivated(this)) {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
            return
        }

        // Ask the backend for this device's status.
        val id = DeviceIdentityStore.get(this)
        ApiClient.checkDevice(id.deviceKey, id.deviceId) { result, _ ->
            runOnUiThread {
                // The device check answers asynchronously, so the result is dropped if this
                // activity is already finishing.
                if (isFinishing) return@runOnUiThread
                when {
                    // Only an active status with a playlist reaches the dashboard. An active
                    // status without a playlist saves the session and opens activation with
                    // "no_playlist". Any other result, including null, passes its status, or
                    // "error" when there is no result.
                    result != null && result.status == "active" && result.playlist != null -> {
                        SessionStore.save(this, result)
                        startActivity(Intent(this, DashboardActivity::class.java))
                    }
                    result != null && result.status == "active" -> {
                        // Active but no playlist configured yet.
                        SessionStore.save(this, result)
                        openActivation("no_playlist", result.whatsapp)
                    }
                    else -> {
                        openActivation(result?.status ?: "error", result?.whatsapp)
                    }
                }
                // Finishing removes this screen from the back stack, so pressing back on the next
                // screen does not return here.
                finish()
            }
        }
    }

    private fun openActivation(status: String, whatsapp: String?) {
        val intent = Intent(this, ActivationActivity::class.java)
        intent.putExtra("extra_status", status)
        // The WhatsApp extra is added only when it is non-empty, so the activation screen sees it
        // as absent otherwise.
        if (!whatsapp.isNullOrEmpty()) intent.putExtra("extra_whatsapp", whatsapp)
        startActivity(intent)
    }
}
