/*
 * Checks M3uStore against fixed inputs: parse turns playlist text into M3uEntry values, and the
 * category and item queries sort those entries into the live, vod and series sections. The last
 * test sets a hidden flag in AppPrefs, which is shared state, and clears it in a finally block so
 * later tests see no hidden category.
 */
package com.galvonia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** M3U lines to entries, and entries to sections and categories (HOSTS.md section 2). */
@RunWith(RobolectricTestRunner::class)
class M3uTest {

    @Test
    fun parseReadsNameGroupLogoAndUrl() {
        // The name comes after the comma that follows the quoted attributes, so "A, B" does not
        // split it. Without a name it falls back to tvg-name. An empty or missing group becomes
        // "Channels", with the last flag true, and an empty logo becomes null. Blank and
        // #EXTVLCOPT lines are skipped. An entry with neither a name nor a tvg-name is dropped,
        // and so is a URL with no #EXTINF before it.
        val text = """
            #EXTM3U url-tvg="http://epg.example/x.xml"
            #EXTINF:-1 tvg-name="A, B" tvg-logo="http://l.example/1.png" group-title=" News ",Geo News
            #EXTVLCOPT:http-user-agent=x

              http://s.example/u/p/1
            #EXTINF:-1 tvg-name="Only Tvg" tvg-logo="" group-title="",
            http://s.example/movie/u/p/2.mp4
            #EXTINF:-1 group-title="Kids",
            http://s.example/dropped-no-name
            http://s.example/dropped-no-extinf
            #EXTINF:0,Plain
            http://s.example/3
        """.trimIndent()
        assertEquals(listOf(
            M3uEntry("Geo News", "News", "http://l.example/1.png", "http://s.example/u/p/1", false),
            M3uEntry("Only Tvg", "Channels", null, "http://s.example/movie/u/p/2.mp4", true),
            M3uEntry("Plain", "Channels", null, "http://s.example/3", true)
        ), M3uStore.parse(text))
        assertTrue(M3uStore.looksLikePlaylist(text))
        // An HTML login page returned in place of a playlist must not be taken as one.
        assertFalse(M3uStore.looksLikePlaylist("<html>login</html>"))
    }

    @Test
    fun sectionsFollowGroupWordsElseUrlPath() {
        // The URL path only decides the section for entries flagged true (u1 to u3), and "MOVIE"
        // matches regardless of case. A grouped entry such as l1 follows its group words alone.
        val e = listOf(
            M3uEntry("m1", "Movies 2024", null, "http://s/1"),
            M3uEntry("m2", "Movies & Series", null, "http://s/2"),   // movie words win
            M3uEntry("m3", "VOD Urdu", null, "http://s/3"),
            M3uEntry("s1", "TV Shows", null, "http://s/4"),
            M3uEntry("s2", "Drama Season 2", null, "http://s/5"),
            M3uEntry("l1", "News", null, "http://s/movie/6"),          // grouped: path ignored
            M3uEntry("u1", "Channels", null, "http://s/MOVIE/u/p/7.mp4", true),
            M3uEntry("u2", "Channels", null, "http://s/series/u/p/8.mkv", true),
            M3uEntry("u3", "Channels", null, "http://s/u/p/9", true)
        )
        fun names(section: String) =
            M3uStore.categoriesAll(e, section).flatMap { c -> M3uStore.items(e, section, c.id).map { it.name } }
        assertEquals(listOf("m1", "m2", "m3", "u1"), names("vod"))
        assertEquals(listOf("s1", "s2", "u2"), names("series"))
        assertEquals(listOf("l1", "u3"), names("live"))
        // Each category's id and name are both the group title, its count is the number of entries
        // in that section, and categories keep the entries' order.
        assertEquals(listOf(Category("Movies 2024", "Movies 2024", 1), Category("Movies & Series", "Movies & Series", 1),
            Category("VOD Urdu", "VOD Urdu", 1), Category("Channels", "Channels", 1)), M3uStore.categoriesAll(e, "vod"))
    }

    @Test
    fun hiddenCategoriesLeaveSectionListsButNotGroupItems() {
        val ctx = RuntimeEnvironment.getApplication()
        AppPrefs.init(ctx)
        val e = listOf(
            M3uEntry("a", "News", "http://l/a.png", "http://s/1"),
            M3uEntry("b", "News", null, "http://s/2"),
            M3uEntry("c", "Sports", null, "http://s/3")
        )
        // Hiding News drops it from categories, sectionCount and itemsInSection. categoriesAll
        // still lists it with its count of 2, and items fetched by its id still returns both
        // entries.
        AppPrefs.setHidden(ctx, "live", "News", true)
        try {
            assertEquals(listOf(Category("News", "News", 2), Category("Sports", "Sports", 1)),
                M3uStore.categoriesAll(e, "live"))
            assertEquals(listOf(Category("Sports", "Sports", 1)), M3uStore.categories(e, "live"))
            assertEquals(1, M3uStore.sectionCount(e, "live"))
            assertEquals(listOf(ContentItem("c", null, "http://s/3", categoryId = "Sports")),
                M3uStore.itemsInSection(e, "live"))
            assertEquals(listOf(ContentItem("a", "http://l/a.png", "http://s/1", categoryId = "News"),
                ContentItem("b", null, "http://s/2", categoryId = "News")), M3uStore.items(e, "live", "News"))
        } finally {
            AppPrefs.setHidden(ctx, "live", "News", false)
        }
    }
}
