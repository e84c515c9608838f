package com.galvonia.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

/**
 * Animated splash, first screen on every launch. All visuals are code-driven
 * (layout + ViewPropertyAnimator / ValueAnimator); the only asset is
 * `res/raw/intro_sting`, played when the intro sound preference is on.
 *
 * Timeline (ms): logo + ring reveal 60 | ring pulse 800 | wordmark 500 |
 * shine sweep at 1150 | star 1980 | subtitle + accent lines 1400 |
 * loading indicator 300 | bar 0 -> 92% over 350-2950 | completion + fade/zoom
 * at 3180 | hand-off at 3650.
 *
 * Tapping anywhere skips the splash. With animations disabled in system settings
 * everything is shown at once (no sound) and the hand-off follows after 900ms.
 * The splash always hands off to MainActivity.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Posted work runs on the main thread because it touches views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var dotsRunning = false
    private var dotStep = 0
    /**
     * Set once by navigate(). The delayed blocks check it so nothing animates or navigates after
     * hand-off.
     */
    private var navigated = false
    private var player: MediaPlayer? = null
    /**
     * This is held as a field so the same instance can be removed in navigate().
     */
    private val navigateRunnable = Runnable { navigate() }
    /**
     * Only ValueAnimators are tracked here, so onDestroy can cancel them.
     */
    private val animators = ArrayList<ValueAnimator>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark window background set before the layout is inflated.
        window.setBackgroundDrawable(ColorDrawable(Color.rgb(4, 6, 15)))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Immersive.apply(this)
        // Splash is the first screen: init the prefs and stores here.
        AppPrefs.init(this)
        M3uStore.init(this)
        XtreamCache.init(this)
        // One-shot purge of the content caches.
        AppPrefs.purgeContentCachesOnce270(this)
        // One-shot reset of the saved video scale.
        AppPrefs.forceStretchOnce279(this)

        val root = findViewById<View>(R.id.splashRoot)
        val content = findViewById<View>(R.id.contentBox)
        val logo = findViewById<View>(R.id.ivSplashLogo)
        val ring = findViewById<View>(R.id.ringView)
        val wordmark = findViewById<LinearLayout>(R.id.wordmarkBox)
        val nameManzoor = findViewById<ShineTextView>(R.id.tvNameManzoor)
        val nameStream = findViewById<ShineTextView>(R.id.tvNameStream)
        val sparkle = findViewById<View>(R.id.tvSparkle)
        val glowLine = findViewById<View>(R.id.glowLine)
        val subtitleRow = findViewById<View>(R.id.subtitleRow)
        val lineL = findViewById<View>(R.id.lineL)
        val lineR = findViewById<View>(R.id.lineR)
        val loadingBox = findViewById<View>(R.id.loadingBox)
        val track = findViewById<View>(R.id.progressTrack)
        val fill = findViewById<View>(R.id.progressFill)
        val light = findViewById<View>(R.id.progressLight)
        val dots = listOf(
            findViewById<View>(R.id.dot1),
            findViewById<View>(R.id.dot2),
            findViewById<View>(R.id.dot3)
        )

        nameManzoor.metalColors = intArrayOf(
            Color.rgb(250, 251, 253), Color.rgb(203, 210, 222),
            Color.rgb(138, 149, 168), Color.rgb(236, 240, 247))
        nameStream.metalColors = intArrayOf(
            Color.rgb(255, 233, 168), Color.rgb(255, 181, 46),
            Color.rgb(242, 106, 16), Color.rgb(255, 215, 106))

        // A tap, the fade end action and the 3650ms fallback can all call navigate(). Only the
        // first one has any effect.
        root.setOnClickListener { navigate() }

        // An animator duration scale of 0 means system animations are off. If the setting cannot
        // be read, motion is treated as on.
        val reducedMotion = try {
            Settings.Global.getFloat(
                contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        } catch (e: Exception) { false }

        if (reducedMotion) {
            logo.alpha = 1f; ring.alpha = 1f; wordmark.alpha = 1f
            glowLine.alpha = 1f; subtitleRow.alpha = 1f; loadingBox.alpha = 1f
            // Posted until after layout, when the track has its width.
            track.post { setProgress(track, fill, light, 1f) }
            // With motion off, none of the timeline below is scheduled. The only pending work is
            // this delayed hand-off.
            handler.postDelayed(navigateRunnable, 900)
            return
        }

        if (AppPrefs.introSound) playSting()

        // -- Logo + ring: reveal 60-760ms ---------------------------------
        logo.scaleX = 0.85f; logo.scaleY = 0.85f
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(650)
            .setStartDelay(60).setInterpolator(DecelerateInterpolator()).start()
        ring.scaleX = 0.92f; ring.scaleY = 0.92f
        ring.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(700)
            .setStartDelay(60).setInterpolator(DecelerateInterpolator()).start()

        // Soft ring pulse (one beat, 800ms in).
        handler.postDelayed({
            // This also runs if the splash was skipped before 800ms, so it bails out once
            // navigation has started.
            if (navigated || isFinishing) return@postDelayed
            ring.animate().scaleX(1.045f).scaleY(1.045f).setDuration(310)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    ring.animate().scaleX(1f).scaleY(1f).setDuration(310).start()
                }.start()
        }, 800)

        // -- Wordmark: fade in at 500ms -----------------------------------
        wordmark.translationY = 22f
        wordmark.animate().alpha(1f).translationY(0f).setDuration(550)
            .setStartDelay(500).setInterpolator(DecelerateInterpolator()).start()

        // Shine sweep (one pass over the wordmark) at 1150ms.
        ValueAnimator.ofFloat(-0.25f, 1.25f).apply {
            duration = 950
            startDelay = 1150
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val p = it.animatedValue as Float
                nameManzoor.shineProgress = p
                nameStream.shineProgress = p
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    // Resets to a value far outside the swept -0.25..1.25 range once the single
                    // pass ends.
                    nameManzoor.shineProgress = -10f
                    nameStream.shineProgress = -10f
                }
            })
            start()
            animators.add(this)
        }
        // Star blinks once at ~1980ms.
        sparkle.scaleX = 0.3f; sparkle.scaleY = 0.3f
        sparkle.animate().alpha(1f).scaleX(1.25f).scaleY(1.25f).setDuration(200)
            .setStartDelay(1980)
            .withEndAction {
                sparkle.animate().alpha(0f).scaleX(0.6f).scaleY(0.6f)
                    .setDuration(260).start()
            }.start()

        // -- Subtitle + accent lines: 1400ms ------------------------------
        subtitleRow.translationY = 8f
        subtitleRow.animate().alpha(1f).translationY(0f).setDuration(450)
            .setStartDelay(1400).setInterpolator(DecelerateInterpolator()).start()
        glowLine.animate().alpha(0.9f).setDuration(450).setStartDelay(1400).start()
        // Posted until after layout, because lineL.width is 0 before measurement. lineL grows from
        // its right edge and lineR from its left.
        subtitleRow.post {
            lineL.pivotX = lineL.width.toFloat(); lineR.pivotX = 0f
            lineL.scaleX = 0f; lineR.scaleX = 0f
            lineL.animate().scaleX(1f).setDuration(500).setStartDelay(1450).start()
            lineR.animate().scaleX(1f).setDuration(500).setStartDelay(1450).start()
        }

        // -- Loading indicator from 300ms ---------------------------------
        loadingBox.animate().alpha(1f).setDuration(400).setStartDelay(300).start()
        dotsRunning = true
        tickDots(dots)

        // -- Loading bar: ramps 0 -> 92% over 350-2950ms, completes to
        //    100% from 3180ms, then hands off (3650ms). --------------------
        ValueAnimator.ofFloat(0f, 0.92f).apply {
            duration = 2600
            startDelay = 350
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                setProgress(track, fill, light, it.animatedValue as Float)
            }
            start()
            animators.add(this)
        }
        // Snap to 100% just before hand-off.
        handler.postDelayed({
            // The ramp ended at 2950ms (350 + 2600). This block fills the last 8% in 260ms.
            if (navigated || isFinishing) return@postDelayed
            ValueAnimator.ofFloat(0.92f, 1f).apply {
                duration = 260
                addUpdateListener {
                    setProgress(track, fill, light, it.animatedValue as Float)
                }
                start()
                animators.add(this)
            }
            // Hand-off polish: fade + 1.06x zoom.
            content.animate().scaleX(1.06f).scaleY(1.06f).setDuration(420)
                .setInterpolator(DecelerateInterpolator()).start()
            glowLine.animate().scaleX(1.6f).alpha(0f).setDuration(420).start()
            // The fade ends near 3620ms (3180 + 60 + 380) and then navigates. The 3650ms post
            // below is the fallback if this end action never runs.
            root.animate().alpha(0f).setDuration(380).setStartDelay(60)
                .withEndAction { navigate() }.start()
        }, 3180)

        handler.postDelayed(navigateRunnable, 3650)
    }

    /** Pulse the three dots in sequence, every 420ms. */
    private fun tickDots(dots: List<View>) {
        // This stops the self-rescheduling loop once navigation starts or onDestroy clears
        // dotsRunning.
        if (!dotsRunning || navigated) return
        dots.forEachIndexed { i, d ->
            val bg = d.background as? GradientDrawable
            // The active dot cycles with dotStep. For example, step 4 highlights index 1.
            val active = i == dotStep % 3
            bg?.setColor(if (active) Color.rgb(255, 183, 46) else Color.rgb(58, 74, 102))
            d.scaleX = if (active) 1.35f else 1f
            d.scaleY = if (active) 1.35f else 1f
        }
        dotStep++
        handler.postDelayed({ tickDots(dots) }, 420)
    }

    private fun setProgress(track: View, fill: View, light: View, fraction: Float) {
        val total = track.width
        // Before layout the track width is 0, so the call does nothing rather than sizing the fill
        // to 0.
        if (total <= 0) return
        // For example, a 400px track at fraction 0.5 gives a fill width of 200.
        val w = (total * fraction).toInt()
        val lp = fill.layoutParams
        if (lp.width != w) { lp.width = w; fill.layoutParams = lp }
        // The light block at the fill's end is shown only while the bar is mid-way.
        light.alpha = if (fraction > 0.01f && fraction < 0.995f) 0.95f else 0f
        // Centres the light on the fill's end. For example, w = 200 with a 20px light gives 190.
        // It is clamped so it never goes left of the track start.
        light.translationX = (w - light.width / 2f).coerceAtLeast(0f)
    }

    /** Play the intro sting; silently skipped if audio fails. */
    private fun playSting() {
        player = try {
            // MediaPlayer.create returns null on failure, which leaves player null and skips the
            // sound.
            MediaPlayer.create(this, R.raw.intro_sting)?.apply {
                setOnCompletionListener { releasePlayer() }
                start()
            }
        } catch (e: Exception) { null }
    }

    private fun releasePlayer() {
        try { player?.release() } catch (e: Exception) { }
        // Clearing the field makes a second call, from completion and then onDestroy, a no-op.
        player = null
    }

    private fun navigate() {
        if (navigated || isFinishing) return
        navigated = true
        dotsRunning = false
        // Prevents the fallback runnable from firing again after an earlier tap or fade hand-off.
        handler.removeCallbacks(navigateRunnable)
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onDestroy() {
        dotsRunning = false
        handler.removeCallbacksAndMessages(null)
        animators.forEach { it.cancel() }
        releasePlayer()
        super.onDestroy()
    }
}
