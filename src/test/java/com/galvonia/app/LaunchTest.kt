package com.galvonia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Job 1, the launch as a user starts the app: the launcher's splash (animation, intro sting, tap
 * to skip) → MainActivity's device check → the screen the check leads to. The main test writes
 * a PNG of each screen it reaches to target/screens (see README, "Start the app").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stings = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        Stands.newProcess()
        // Frames come only as the test moves the clock, so the splash's timeline runs at its pace.
        ShadowChoreographer.setPaused(true)
        // The sting is a raw resource; Robolectric's MediaPlayer plays only sources it knows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.intro_sting}"),
            ShadowMediaPlayer.MediaInfo(1500, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> stings.add(shadow) }
    }

    private fun launch(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /** Moves the clock in frame-sized steps, so animations get their frames. */
    private fun advance(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun shot(a: Activity, name: String) {
        val v = a.window.decorView
        if (v.width == 0) advance(20)   // its first layout pass
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun launchRunsSplashThenDeviceCheckIntoActivation() {
        Stands.usePanel()
        val splash = launch()
        // the intro sound setting is on by default: the sting plays from the start
        assertEquals(1, stings.size)
        assertEquals(R.raw.intro_sting, stings[0].sourceResId)
        assertEquals(ShadowMediaPlayer.State.STARTED, stings[0].state)
        advance(2500)
        assertEquals(1f, splash.findViewById<View>(R.id.wordmarkBox).alpha)
        assertTrue(splash.findViewById<View>(R.id.progressFill).width > 0)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shot(splash, "1-splash")
        advance(1200)
        assertTrue(splash.isFinishing)

        val main = Stands.next(splash, MainActivity::class.java)
        shot(main, "2-main")
        Stands.until(what = "the device check") { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(main.isFinishing)
        val activation = Stands.next(main, ActivationActivity::class.java)
        assertEquals("pending", activation.intent.getStringExtra(ActivationActivity.EXTRA_STATUS))
        val id = DeviceIdentityStore.get(app)
        assertTrue(id.deviceId.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")) && id.deviceKey.matches(Regex("\\d{8}")))
        assertEquals(id.deviceId, text(activation, R.id.tvDeviceId))
        assertEquals(id.deviceKey, text(activation, R.id.tvDeviceKey))
        assertEquals(app.getString(R.string.msg_pending), text(activation, R.id.tvMessage))
        Stands.run(300)
        shot(activation, "3-activation")
    }

    @Test
    fun tapSkipsSplashAndSoundOffPlaysNoSting() {
        AppPrefs.setIntroSound(app, false)
        val splash = launch()
        assertTrue(stings.isEmpty())
        advance(100)
        splash.findViewById<View>(R.id.splashRoot).performClick()
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        // the hand-off fallback later starts nothing more
        advance(4000)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun failedCheckOpensActivationWithError() {
        Stands.panelDown()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stands.until(what = "both rounds of the check") { shadowOf(main).peekNextStartedActivity() != null }
        val activation = Stands.next(main, ActivationActivity::class.java)
        assertEquals("error", activation.intent.getStringExtra(ActivationActivity.EXTRA_STATUS))
        assertEquals(app.getString(R.string.msg_error), text(activation, R.id.tvMessage))
    }

    @Test
    fun savedActiveSessionOpensDashboard() {
        Stands.behindLicence(app)
        Stands.appStarted()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val dashboard = Stands.next(main, DashboardActivity::class.java)
        assertEquals("Test Viewer", text(dashboard, R.id.tvTitle))
        advance(1000)
        shot(dashboard, "4-dashboard")
    }
}
