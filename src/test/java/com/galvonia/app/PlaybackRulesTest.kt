/*
 * Exercises the pure rule objects behind playback. StreamVariants and SoftwareRescue decide which
 * URL forms to try and in what order, and StreamRetry gives retry counts and delays. UpdatePolicy
 * decides update prompts and gating, and CrashGuard decides restarts after crashes. Each assertion
 * feeds plain values and compares the returned list, enum or flag, so no Android runtime is
 * needed.
 */
package com.galvonia.app

import com.galvonia.app.SoftwareRescue.Step
import com.galvonia.app.StreamVariants.Variant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pure decisions behind playback, updates and crash restarts. */
class PlaybackRulesTest {
    /**
     * MIME types attached to variants, for MPEG-TS and HLS.
     */
    private val ts = "video/mp2t"
    private val hls = "application/x-mpegURL"

    @Test
    fun variantsTryExtensionsThenCanonicalLiveForms() {
        // For an extensionless live URL the order is: as given untyped, as given typed HLS, with
        // .ts, with .m3u8, then the /live/ forms with .ts and .m3u8.
        assertEquals(listOf(Variant("http://h:8080/u/p/123", null), Variant("http://h:8080/u/p/123", hls),
            Variant("http://h:8080/u/p/123.ts", ts), Variant("http://h:8080/u/p/123.m3u8", hls),
            Variant("http://h:8080/live/u/p/123.ts", ts), Variant("http://h:8080/live/u/p/123.m3u8", hls)),
            StreamVariants.variantsFor("http://h:8080/u/p/123"))
        // A URL already ending in .m3u8 gets no second .m3u8 form, only the .ts swap and the two
        // /live/ forms.
        assertEquals(listOf(Variant("http://h/u/p/7.m3u8", null), Variant("http://h/u/p/7.m3u8", hls),
            Variant("http://h/u/p/7.ts", ts), Variant("http://h/live/u/p/7.ts", ts),
            Variant("http://h/live/u/p/7.m3u8", hls)), StreamVariants.variantsFor("http://h/u/p/7.m3u8"))
        // already canonical, query kept after the swapped extension
        assertEquals(listOf(Variant("http://h/live/u/p/5.ts?t=x", null), Variant("http://h/live/u/p/5.ts?t=x", hls),
            Variant("http://h/live/u/p/5.m3u8?t=x", hls)), StreamVariants.variantsFor("http://h/live/u/p/5.ts?t=x"))
        // extensionless with a query: no appended extension; non-digit id: no canonical form
        assertEquals(listOf(Variant("http://h/play?id=3", null), Variant("http://h/play?id=3", hls)),
            StreamVariants.variantsFor("http://h/play?id=3"))
        // A non-numeric id gives only the four non-canonical variants.
        assertEquals(4, StreamVariants.variantsFor("http://h/u/p/abc").size)
        // files (movie/series) are not live-like
        assertEquals(listOf(Variant("http://h/movie/u/p/9.mkv", null)), StreamVariants.variantsFor("http://h/movie/u/p/9.mkv"))
    }

    @Test
    fun softwareRescueOrdersFormsAndRetriesOnlyTheFirst() {
        // formsFor lists the URL itself, its .ts swap and the two /live/ forms.
        val forms = listOf("http://h/u/p/7.m3u8", "http://h/u/p/7.ts", "http://h/live/u/p/7.ts", "http://h/live/u/p/7.m3u8")
        assertEquals(forms, SoftwareRescue.formsFor("http://h/u/p/7.m3u8"))
        // A remembered form that is in the list moves to the front, and the rest keep their order.
        assertEquals(listOf(forms[2], forms[0], forms[1], forms[3]), SoftwareRescue.orderedForms(forms[0], forms[2]))
        // A remembered URL outside the list, or an empty one, leaves the order unchanged.
        assertEquals(forms, SoftwareRescue.orderedForms(forms[0], "http://other/1.ts"))
        assertEquals(forms, SoftwareRescue.orderedForms(forms[0], ""))

        // On the first form (index 0) a second attempt repeats it and a third moves on, while
        // later forms move on after one attempt. The last of four forms gives up, and with a
        // single form a third attempt gives up.
        assertEquals(Step.RETRY_SAME, SoftwareRescue.nextStep(0, 2, 4))
        assertEquals(Step.NEXT_FORM, SoftwareRescue.nextStep(0, 3, 4))
        assertEquals(Step.NEXT_FORM, SoftwareRescue.nextStep(2, 1, 4))
        assertEquals(Step.GIVE_UP, SoftwareRescue.nextStep(3, 1, 4))
        assertEquals(Step.GIVE_UP, SoftwareRescue.nextStep(0, 3, 1))
    }

    @Test
    fun streamRetryCountsByErrorRangeWithGrowingBackoff() {
        // Same-variant retries by error code are none below 2000, three for 2000-2999, one for
        // 3000-3999 and none from 4000. In Media3 these ranges are I/O, parsing and decoding
        // errors.
        assertEquals(listOf(0, 3, 3, 1, 1, 0), listOf(1999, 2000, 2999, 3000, 3999, 4000).map(StreamRetry::sameVariantRetries))
        // Delays grow through 1200, 2500 and 4000 ms, then stay at 4000 ms after the third
        // attempt.
        assertEquals(listOf(1200L, 2500L, 4000L, 4000L), listOf(1, 2, 3, 9).map(StreamRetry::delayMs))
    }

    @Test
    fun updateIsOfferedForNewerCodeAndGatedOnlyWhenPayRequiresIt() {
        // An update is offered only when updates are on and the installed code is below 21.
        val s = AnnounceState(updateOn = true, updateVersionCode = 21)
        assertTrue(UpdatePolicy.shouldOffer(20, s))
        assertFalse(UpdatePolicy.shouldOffer(21, s))
        assertFalse(UpdatePolicy.shouldOffer(20, s.copy(updateOn = false)))
        // Gating needs payRequireUpdate as well as a newer code.
        assertFalse(UpdatePolicy.shouldGate(20, s))
        assertTrue(UpdatePolicy.shouldGate(20, s.copy(payRequireUpdate = true)))
        assertFalse(UpdatePolicy.shouldGate(21, s.copy(payRequireUpdate = true)))
    }

    @Test
    fun crashGuardAllowsFewerThanThreeCrashesInAMinute() {
        // Three crashes with the oldest exactly 60 000 ms ago still allow a restart. At 59 999 ms
        // all three fall inside the minute, and the restart is refused.
        val now = 1_000_000L
        assertTrue(CrashGuard.shouldRestart(listOf(now - 10_000, now - 30_000, now - 60_000), now))
        assertFalse(CrashGuard.shouldRestart(listOf(now - 10_000, now - 30_000, now - 59_999), now))
    }
}
