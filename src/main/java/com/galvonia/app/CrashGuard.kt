package com.galvonia.app

import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import java.io.File

/**
 * Safety net: catches any crash and brings the user straight back into the
 * app — the splash screen — instead of sitting on the crash dialog.
 *
 * It is loop-protected: if crashes repeat quickly (app is genuinely broken),
 * it lets the app die normally so it never freezes in an endless restart.
 */
object CrashGuard {

    private const val PREFS = "crash_guard"
    private const val K_TIMES = "crash_times"
    private const val K_SUMMARY = "crash_summary"

    /**
     * Pure decision helper: given the recent crash timestamps and now, return
     * true if a restart is allowed. Allows fewer than 3 crashes inside one
     * minute; beyond that the app is truly broken.
     */
    fun shouldRestart(
        recentCrashes: List<Long>,
        now: Long
    ): Boolean {
        // Counts only crashes less than 60 s old. With crashes at now-10s and now-30s, within is 2
        // and a restart is allowed. A third one in that minute blocks it.
        val within = recentCrashes.count { now - it < 60_000 }
        return within < 3
    }

    fun summaryOf(error: Throwable): String {
        // Prefers the first frame from the app's own package and falls back to the top frame.
        val frame = error.stackTrace
            .firstOrNull { it.className.startsWith("com.galvonia") }
            ?: error.stackTrace.firstOrNull()
        val where = frame?.let {
            "\n" + it.className.substringAfterLast('.') + "." + it.methodName +
                " (line " + it.lineNumber + ")"
        } ?: ""
        // A null message becomes empty, and the result is capped at 400 characters.
        return (error.javaClass.simpleName + ": " + (error.message ?: "") + where)
            .take(400)
    }

    /** Returns + clears the last crash summary. */
    fun takeSummary(context: Context): String? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val s = p.getString(K_SUMMARY, null)
        // An empty stored value is treated the same as a missing one.
        if (!s.isNullOrEmpty()) p.edit().remove(K_SUMMARY).apply()
        return s?.takeIf { it.isNotEmpty() }
    }

    fun install(app: ManzoorApp) {
        // Only guard real devices. In Robolectric/unit tests we must never
        // interfere, or test worker crashes get swallowed.
        if (runCatching { Class.forName("org.robolectric.RuntimeEnvironment"); true }.getOrDefault(false)) return
        // Captured before replacement so unhandled crashes still reach the previous handler.
        val systemHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            var handled = false
            try {
                val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val now = System.currentTimeMillis()
                // A missing key yields an empty list, and non-numeric entries are dropped.
                val recent = (p.getString(K_TIMES, "") ?: "")
                    .split(',').mapNotNull { it.toLongOrNull() }
                if (shouldRestart(recent, now)) {
                    // Save the crash times and the crash reason. Use commit()
                    // so it is flushed synchronously before we kill the process.
                    p.edit().putString(K_TIMES,
                        (recent.filter { now - it < 60_000 } + now).joinToString(","))
                        .putString(K_SUMMARY, summaryOf(error))
                        .commit()
                    // Also persist a full stack trace file for deep debugging.
                    try {
                        // A failed file write is ignored so the restart still proceeds. The trace
                        // is capped at 8000 characters.
                        File(app.filesDir, "last_crash.txt")
                            .writeText(Log.getStackTraceString(error).take(8000))
                    } catch (e: Exception) {
                    }
                    // NEW_TASK is required when starting from an Application context, and
                    // CLEAR_TASK discards the old back stack.
                    val intent = Intent(app, SplashActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    app.startActivity(intent)
                    handled = true
                }
            } catch (e: Exception) {
            }
            // Any exception inside the guard leaves handled false, so the crash falls through to
            // the normal handler.
            if (handled) {
                Process.killProcess(Process.myPid()) // old task is gone; splash will reopen
            } else {
                systemHandler?.uncaughtException(thread, error)
            }
        }
    }
}
