package com.galvonia.app

import android.app.ActivityManager
import android.content.Context

/** True when the system reports this as a low-RAM device. */
fun Context.isLowRamDevice(): Boolean =
    (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true
