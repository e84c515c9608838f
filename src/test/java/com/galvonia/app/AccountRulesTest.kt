/*
 * Runs under Robolectric so that SessionStore gets a real application context. It checks that
 * XtreamLink.fromM3uUrl reads a host and credentials out of a get.php link and returns null for
 * other links. It checks that AccountStatus.isExpired compares a date-time text with a millisecond
 * clock. It also checks that SessionStore.isActivated needs both a saved playlist and a full
 * date-time that is still ahead.
 */
package com.galvonia.app

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Account rules: Xtream logins hidden in get.php links, expiry, and the saved session. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    @Test
    fun getPhpLinkWithCredentialsReadsAsXtreamAccount() {
        val u = "http://tv.example:8080/get.php?username=%20al%20&password=p%20&type=m3u"
        // Percent escapes are decoded. The username loses its spaces, but the password keeps its
        // trailing one.
        assertEquals(Playlist.Xtream("http://tv.example:8080", "al", "p ", u), XtreamLink.fromM3uUrl(u))
        // The host keeps the scheme but none of the path before get.php.
        assertEquals("https://tv.example",
            XtreamLink.fromM3uUrl("https://tv.example/x/get.php?username=a&password=b")?.host)
        // Each of these is refused: a file other than get.php, a missing password, a blank
        // username, and a link with no scheme or host.
        for (bad in listOf("http://tv.example/list.m3u?username=a&password=b",
                "http://tv.example/get.php?username=a", "http://tv.example/get.php?username=%20&password=b",
                "get.php?username=a&password=b"))
            // The link is the assertion message, so a failure names its case.
            assertNull(bad, XtreamLink.fromM3uUrl(bad))
    }

    @Test
    fun expiryCountsTheExactSecondAsExpiredAndUnreadableAsNot() {
        // The clock is built in the system zone, because the expiry text carries no zone. The
        // exact second then counts as expired, and one millisecond earlier does not.
        val at = LocalDateTime.of(2030, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertTrue(AccountStatus.isExpired("2030-01-02 03:04:05", at))
        assertFalse(AccountStatus.isExpired("2030-01-02 03:04:05", at - 1))
        // A missing, empty or unreadable expiry never counts as expired, even at the largest clock
        // value.
        for (raw in listOf(null, "", "soon")) assertFalse(AccountStatus.isExpired(raw, Long.MAX_VALUE))
    }

    @Test
    fun activatedNeedsSavedPlaylistAndFutureExpiry() {
        val ctx = RuntimeEnvironment.getApplication()
        val m3u = Playlist.M3u("http://x.example/list.m3u")
        fun saved(playlist: Playlist?, expires: String?): Boolean {
            SessionStore.save(ctx, CheckResult("active", null, expires, playlist))
            return SessionStore.isActivated(ctx)
        }
        assertFalse(SessionStore.isActivated(ctx))
        assertTrue(saved(m3u, "2099-01-01 00:00:00"))
        assertFalse(saved(m3u, "2000-01-01 00:00:00"))
        // A date with no time part is not taken as an expiry.
        assertFalse(saved(m3u, "2099-01-01"))
        assertFalse(saved(m3u, null))
        assertFalse(saved(null, "2099-01-01 00:00:00"))
        // a saved get.php link comes back as the Xtream account it names
        assertTrue(saved(Playlist.M3u("http://tv.example/get.php?username=a&password=b"), "2099-01-01 00:00:00"))
        // The saved M3U link is read back as a Playlist.Xtream with the host taken from the link.
        assertEquals("http://tv.example", (SessionStore.playlist(ctx) as Playlist.Xtream).host)
    }
}
