/*
 * Exercises the disk caches behind XtreamClient and M3uStore against a local HTTP server that
 * answers from a map of canned bodies and counts every request. Each test writes a list through
 * the client, then edits the cache files on disk (truncating them, flipping a byte, backdating
 * them or replacing them) and checks whether the next load is served from disk, parsed again,
 * fetched again or turned into an error. Requests are counted to show when the network was
 * skipped. A separate test checks that ContentRefresh listeners run only after the cache files are
 * deleted.
 */
package com.galvonia.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The parsed-list disk caches (FlatRecords files) of XtreamClient and M3uStore, written and read
 * back through the clients, and what each does when its cache file is damaged or gone.
 */
@RunWith(RobolectricTestRunner::class)
class CacheTest {
    /**
     * Keys are either an action parameter value such as get_live_streams or a request path such as
     * /a.m3u, and a key can be replaced mid-test to detect refetches.
     */
    private val bodies = ConcurrentHashMap<String, String>()   // path or action -> body
    /**
     * Counts every request that reaches the server, so an unchanged count proves an answer came
     * from cache.
     */
    private val hits = AtomicInteger()
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Port 0 lets the OS pick a free port, which is read back into base below.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            hits.incrementAndGet()
            val q = ex.requestURI.rawQuery.orEmpty()
            // For "username=u&password=p&action=get_live_streams" the action key is
            // "get_live_streams"; a query without "action=" yields "-", which matches no key, so
            // lookup falls back to the path.
            val body = bodies[q.substringAfter("action=", "-").substringBefore('&')] ?: bodies[ex.requestURI.path]
            val bytes = body?.toByteArray(Charsets.UTF_8)
            // An unknown key gives 404 with a length of -1, meaning no body is sent.
            ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // Both caches are initialised with the application context before any test builds a client
        // or loads a playlist.
        XtreamCache.init(ctx)
        M3uStore.init(ctx)
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Turns a callback API into a blocking call, returning the (value, error) pair; a callback
     * that never fires ends in a TimeoutException after 20 s.
     */
    private fun <T> await(call: ((T?, String?) -> Unit) -> Unit): Pair<T?, String?> {
        val f = CompletableFuture<Pair<T?, String?>>()
        call { v, e -> f.complete(v to e) }
        return f.get(20, TimeUnit.SECONDS)
    }

    /**
     * Mixes escaped non-ASCII characters with a newline, a tab, pipes, semicolons, commas and
     * quotes, so the record format must round-trip separators and control characters.
     */
    private val odd = "K\u00e4nal 1\n\tUrdu \u0627\u0631\u062f\u0648 | ; , \"q\" \u540d"

    /**
     * The newline, tab and quotes are escaped for JSON, and the first item has an empty
     * stream_icon and stream_id.
     */
    private fun liveJson(second: String) = """[ {"name":"${odd.replace("\n", "\\n").replace("\t", "\\t")
        .replace("\"", "\\\"")}","stream_icon":"","stream_id":""},
        {"name":"$second","stream_icon":"http://i/1.png","stream_id":"11","added":"1700000000","category_id":"4"} ]"""

    @Test
    fun xtreamListsComeBackFromTheirRecordsAndFallBackWhenDamaged() {
        val client = XtreamClient(base, "u", "p")
        bodies["get_live_streams"] = liveJson("Second")
        bodies["get_series"] = """[{"name":"Show","cover":"","rating":" "}]"""
        val live = await<List<ContentItem>> { client.liveStreams("", it) }.first!!
        // An empty icon and stream_id come back as null, added defaults to 0, and the play URL
        // ends in "/" with no id.
        assertEquals(ContentItem(odd, null, "$base/u/p/", streamId = null, added = 0, categoryId = null), live[0])
        assertEquals(ContentItem("Second", "http://i/1.png", "$base/u/p/11", streamId = "11",
            added = 1700000000, categoryId = "4"), live[1])
        val series = await<List<ContentItem>> { client.seriesList("", it) }.first!!
        // The empty cover becomes null while seriesId stays "", so the records must keep null and
        // "" distinct.
        assertEquals(listOf(ContentItem("Show", null, seriesId = "", streamId = null)), series)

        // fresh records answer without the network, nulls and "" kept apart
        bodies["get_live_streams"] = liveJson("Changed")
        bodies["get_series"] = "[]"
        val before = hits.get()
        assertEquals(live, await<List<ContentItem>> { client.liveStreams("", it) }.first)
        assertEquals(series, await<List<ContentItem>> { XtreamClient(base, "u", "p").seriesList("", it) }.first)
        // The count of requests is unchanged even though the server bodies changed and a new
        // client instance was used.
        assertEquals(before, hits.get())

        // damaged records: dropped and fetched again
        val rec = XtreamCache.targetFile(XtreamCache.keyFor("$base/player_api.php?username=u&password=p&action=get_live_streams"))!!
        val good = rec.readBytes()
        // Dropping the last 3 bytes must make the record unreadable, so "Changed" shows that a
        // refetch happened.
        rec.writeBytes(good.copyOf(good.size - 3))
        assertEquals("Changed", await<List<ContentItem>> { client.liveStreams("", it) }.first!![1].name)

        // network down: a stale copy is served; damaged and down: the error
        server.stop(0)
        // Ages the record by 13 hours so it no longer counts as fresh while the server is down.
        rec.setLastModified(System.currentTimeMillis() - 13 * 3600_000L)
        assertEquals("Changed", await<List<ContentItem>> { client.liveStreams("", it) }.first!![1].name)
        // The record keeps its length but its last byte changes, and the client is expected to
        // reject it too.
        good[good.size - 1] = (good[good.size - 1] + 1).toByte()
        rec.writeBytes(good)
        val (items, err) = await<List<ContentItem>> { client.liveStreams("", it) }
        assertNull(items)
        assertTrue(err!!.isNotEmpty())
    }

    @Test
    fun listenersHearOfAClearOnlyOnceTheCachesAreWiped() {
        // 300 files of each prefix give the clear a non-trivial amount of deleting to do before
        // any listener is notified.
        val files = (1..300).flatMap { listOf(File(ctx.cacheDir, "xc_$it.rec"), File(ctx.cacheDir, "m3u_$it.m3u")) }
        files.forEach { it.writeText("x") }
        val left = CompletableFuture<Int>()
        // Records how many files still exist when the listener is called; 0 means notification
        // came after the wipe.
        val listener = { left.complete(files.count { it.exists() }); Unit }
        ContentRefresh.addListener(listener)
        try {
            ContentRefresh.clearAndNotify(ctx)
            Stands.until(what = "the listener") { left.isDone }
            assertEquals(0, left.get())
        } finally { ContentRefresh.removeListener(listener) }
    }

    /**
     * The group-title contains a comma inside quotes and the logo is empty, so the title must be
     * taken after the attribute list and the logo must come back as null.
     */
    private val oddM3u = "#EXTINF:-1 tvg-logo=\"\" group-title=\"News, \u0627\u0631\u062f\u0648 | HD\",Geo\t\u00fcber | ; \u540d\n" +
        "http://s.example/u/p/1\n#EXTINF:-1,Plain\nhttp://s.example/movie/u/p/2.mp4\n"

    @Test
    fun m3uEntriesComeBackFromRecordsElseFromTheRawCopyElseTheServer() {
        bodies["/a.m3u"] = oddM3u
        bodies["/b.m3u"] = "#EXTINF:-1,B\nhttp://s.example/b\n"
        val a = "$base/a.m3u"
        val first = await<List<M3uEntry>> { M3uStore.load(a, it) }.first!!
        assertEquals(M3uStore.parse(oddM3u), first)
        assertEquals(M3uEntry("Geo\t\u00fcber | ; \u540d", "News, \u0627\u0631\u062f\u0648 | HD", null, "http://s.example/u/p/1"), first[0])
        // single() fails unless exactly one raw copy and one records file exist for playlist a.
        val files = ctx.cacheDir.listFiles()!!.filter { it.name.startsWith("m3u_") }
        val raw = files.single { it.name.endsWith(".m3u") }
        val rec = files.single { it.name.endsWith(".rec") }
        fun reload(): List<M3uEntry>? {
            await<List<M3uEntry>> { M3uStore.load("$base/b.m3u", it) }   // evicts a from memory
            return await<List<M3uEntry>> { M3uStore.load(a, it) }.first
        }

        // records no older than the raw copy are read instead of reparsing it
        val other = "#EXTINF:-1,Other\nhttp://s.example/9\n"
        raw.writeText(other)
        // A raw copy 5 s older than the records leaves the records in use, so the edited raw text
        // is ignored.
        raw.setLastModified(rec.lastModified() - 5000)
        assertEquals(first, reload())

        // damaged records: the raw copy is parsed again
        rec.writeText("FLR1 garbage")
        assertEquals(M3uStore.parse(other), reload())

        // a raw copy that is no playlist: both dropped, downloaded again
        raw.writeText("<html>login</html>")
        rec.delete()
        assertEquals(first, reload())
    }
}
