package com.galvonia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Auto boot: opens the app once the device has started. Settings enables this component only
 * while the auto-boot setting is on, so a disabled receiver never gets the broadcast.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // Started from a receiver, the launcher screen needs a task of its own.
        context.startActivity(
            Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
