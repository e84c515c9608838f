package com.galvonia.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context

/** The Application: installs the crash safety net and the foreground session check. */
class ManzoorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashGuard.install(this)
        SessionGuard.install(this)
    }
}

/** True when the system reports this as a low-RAM device. */
fun Context.isLowRamDevice(): Boolean =
    (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true
