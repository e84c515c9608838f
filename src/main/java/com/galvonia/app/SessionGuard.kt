package com.galvonia.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * Poll the access API while the app is in the foreground.
 *
 * On any non-active status the local session is cleared and the
 * activation screen shows the matching message. Also keeps the screen
 * awake while we're in the foreground.
 */
object SessionGuard : Application.ActivityLifecycleCallbacks {

    private const val CHECK_INTERVAL_MS = 45_000L
    private const val INITIAL_DELAY_MS = 5_000L

    /** Turns the periodic session check on or off. */
    var enabled = true

    private val handler = Handler(Looper.getMainLooper())
    private var appRef: WeakReference<Application>? = null
    private var currentActivity: WeakReference<Activity>? = null
    private var foregroundCount = 0
    private var checking = false

    private val tick = object : Runnable {
        override fun run() {
            checkNow()
            // Rescheduling stops once nothing is resumed, and onActivityPaused also removes any
            // pending tick, so the loop ends in the background.
            if (foregroundCount > 0) handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun install(app: Application) {
        appRef = WeakReference(app)
        app.registerActivityLifecycleCallbacks(this)
    }

    private fun checkNow() {
        if (!enabled || checking) return
        val app = appRef?.get() ?: return
        val act = currentActivity?.get() ?: return
        // Skip checks while the activation or splash screen is visible.
        if (act is ActivationActivity || act is SplashActivity) return
        if (!SessionStore.isActivated(app)) return
        // Guards against overlapping requests. It is reset only inside handler.post, so this flag
        // is read and written on the main thread only.
        checking = true
        val ident = DeviceIdentityStore.get(app)
        ApiClient.checkDevice(ident.deviceKey, ident.deviceId) { result, _ ->
            handler.post {
                checking = false
                // A null result leaves the session as it is. Only a returned status other than
                // "active" logs the device out.
                if (result != null && sessionEnded(result.status)) kick(app, result)
            }
        }
    }

    /** True for any status that must kick a logged-in device off this app. */
    fun sessionEnded(status: String?): Boolean =
        status != null && status != "active"

    private fun kick(app: Application, result: CheckResult) {
        // The session is cleared before the activation screen starts, so that screen finds no
        // saved playlist or expiry.
        SessionStore.clear(app)
        val intent = Intent(app, ActivationActivity::class.java).apply {
            putExtra("extra_status", result.status)
            if (!result.whatsapp.isNullOrEmpty()) putExtra("extra_whatsapp", result.whatsapp)
            // NEW_TASK is needed to start from the Application context, and CLEAR_TASK drops the
            // existing back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        app.startActivity(intent)
    }

    // Lifecycle
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        currentActivity = WeakReference(activity)
        foregroundCount++
        if (foregroundCount == 1 && enabled) {
            // Removing any pending tick first keeps one loop queued even after a quick pause and
            // resume.
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, INITIAL_DELAY_MS)
        }
    }
    override fun onActivityPaused(activity: Activity) {
        foregroundCount--
        if (foregroundCount <= 0) {
            // Clamped at zero so an unmatched pause cannot leave the count negative and block the
            // next first resume.
            foregroundCount = 0
            handler.removeCallbacks(tick)
        }
    }
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when it is the same instance, so a newer resumed activity stays tracked.
        if (currentActivity?.get() === activity) currentActivity = null
    }
}
