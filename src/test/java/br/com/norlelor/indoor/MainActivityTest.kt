/*
 * Drives MainActivity under Robolectric against a MockWebServer whose dispatcher answers each
 * request from the answers map by path prefix and records every request's path and body in calls.
 * serve() must run before the activity starts, since it points the supabase.url property at the
 * server and SUPABASE_URL is read on every access. Each test fills answers, starts the activity
 * (paired or not), then uses until() to run the main looper until some state holds, and checks the
 * recorded calls, stored prefs, player and status overlay.
 */
package br.com.norlelor.indoor

import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import java.io.File
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server, answers and calls.
     */
    private val server = MockWebServer()
    /** Answers by path after /rest/v1/ (or the creative's path); an unknown path gets 404. */
    private val answers = Collections.synchronizedMap(mutableMapOf<String, () -> MockResponse>())
    /**
     * Each request as (path, body) in arrival order; synchronized because the dispatcher adds from
     * server threads while the test reads on the main thread.
     */
    private val calls = Collections.synchronizedList(mutableListOf<Pair<String, String>>())

    @Before
    fun serve() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The path keeps its query string, so keys such as
                // "telas?select=id,orientacao&id=eq.t1" can match it; creative URLs have no
                // /rest/v1/ prefix and keep their leading slash, as in "/c/a".
                val path = request.path!!.removePrefix("/rest/v1/")
                // Reading consumes the body; a request without one is recorded as an empty string.
                calls.add(path to request.body.readUtf8())
                // The first key, in insertion order, that prefixes the path wins, so "/c/" serves
                // every creative; the lambda runs per request, which lets a deque hand out one
                // answer per call.
                return answers.entries.firstOrNull { path.startsWith(it.key) }?.value?.invoke()
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // server.url("/") ends in '/', which is trimmed so the property is a bare base like the
        // default.
        System.setProperty("supabase.url", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun shutdown() = server.shutdown()

    /** Runs the main looper, moving the clock on by [stepMs] at a time, until [done] holds. */
    private fun until(stepMs: Long = 50, done: () -> Boolean) {
        // Up to 1000 steps: with the default 50 ms that is 50 s of looper time, with ROUND up to
        // 1000 rounds.
        repeat(1000) {
            // Checked before idling, so a condition that already holds costs no looper time.
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            // The real sleep gives network and download threads, which the looper does not drive,
            // time to finish.
            Thread.sleep(5)
        }
        fail("timed out")
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun overlay(a: MainActivity): TextView = a.findViewById(R.id.status_overlay)

    /**
     * The tests read pair_code and set tela_id in this preferences file.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("gala_indoor_prefs", Context.MODE_PRIVATE)

    private fun body(text: String) = MockResponse().setBody(text)

    private val video = MockResponse().setBody(Buffer().write(File("stubs/criativos/vermelho.mp4").readBytes()))

    /**
     * For example queue("a", "b") gives a JSON array of two slots pointing at this server's /c/a
     * and /c/b, each mp4 and 5 s, in SlotJson's field names.
     */
    private fun queue(vararg ids: String) = body(ids.joinToString(",", "[", "]") {
        """{"criativo_id":"$it","url":"${server.url("/c/$it")}","ext":"mp4","duracao_s":5}"""
    })

    /**
     * Exact path match, so a query string must be part of the path passed.
     */
    private fun calls(path: String) = calls.filter { it.first == path }.map { it.second }

    /** The criativo_id of each display logged so far, in order. */
    private fun shown() = calls("rpc/registrar_exibicao").map { Regex("p_criativo_id\":\"(\\w+)").find(it)!!.groupValues[1] }

    /** Starts the activity as a screen already paired as t1. */
    private fun paired(): MainActivity {
        // commit() writes synchronously, so tela_id is stored before the activity is built.
        prefs().edit().putString("tela_id", "t1").commit()
        return start().get()
    }

    @Test
    fun firstStartShowsPairingCodeKeptAcrossRestart() {
        answers[LOOKUP] = { body("null") }
        val first = start()
        // The first call shows the app has reached the lookup, so the code is in prefs by then.
        until { calls.isNotEmpty() }
        val code = prefs().getString("pair_code", null)!!
        assertTrue(code.matches(Regex("\\d{6}")))
        assertEquals(View.VISIBLE, overlay(first.get()).visibility)
        assertTrue(overlay(first.get()).text.contains(code))
        first.destroy()
        // The restarted activity shows the stored code right after setup, before the looper runs.
        val again = start()
        assertEquals(code, prefs().getString("pair_code", null))
        assertTrue(overlay(again.get()).text.contains(code))
    }

    @Test
    fun lookupPairsOnlyOnAnIdThenAppliesOrientation() {
        // None of these answers pairs: an empty body, JSON null, a JSON array and a server error;
        // the fifth and later lookups get a quoted "t1" padded with whitespace.
        val notPaired = ArrayDeque(listOf(body(""), body("null"), body("[\"t1\"]"), MockResponse().setResponseCode(500)))
        answers[LOOKUP] = { notPaired.removeFirstOrNull() ?: body(" \"t1\"\n") }
        answers["telas?select=id,orientacao&id=eq.t1"] = { body("""[{"id":"t1","orientacao":"paisagem"}]""") }
        val a = start().get()
        // Each step moves one ROUND, so every lookup falls in its own round.
        until(ROUND) { a.requestedOrientation == SCREEN_ORIENTATION_LANDSCAPE }
        assertEquals("t1", prefs().getString("tela_id", null))
        // Exactly five lookups, each sending the stored code, so lookups stop once the fifth
        // answer pairs.
        assertEquals(List(5) { """{"p_codigo":"${prefs().getString("pair_code", null)}"}""" }, calls(LOOKUP))
    }

    @Test
    fun orientationOtherThanPaisagemIsPortrait() {
        // A bare, unquoted t1 body pairs too.
        answers[LOOKUP] = { body("t1") }
        answers["telas?select=id,orientacao&id=eq.t1"] = { body("""[{"id":"t1","orientacao":"retrato"}]""") }
        val a = start().get()
        until { a.requestedOrientation == SCREEN_ORIENTATION_PORTRAIT }
    }

    @Test
    fun heartbeatEachRoundOncePaired() {
        paired()
        // One heartbeat per round, each with the screen id and version shown below.
        until(ROUND) { calls("rpc/heartbeat_tela").size == 2 }
        assertTrue(calls("rpc/heartbeat_tela").all { it == """{"p_tela_id":"t1","p_versao":"0.3.0"}""" })
    }

    @Test
    fun queueIsDownloadedOnceAndPlayedFromTheOfflinePool() {
        val pool = File(RuntimeEnvironment.getApplication().filesDir, "criativos").apply { mkdirs() }
        // b.mp4 is already in the pool with dummy content, so it should be used as is and never
        // downloaded.
        File(pool, "b.mp4").writeText("cached")
        // old.mp4 is not in the queue and should be removed.
        File(pool, "old.mp4").writeText("left the queue")
        answers["rpc/fila_da_tela"] = { queue("a", "b") }
        answers["/c/a"] = { video }
        val a = paired()
        until { a.player!!.mediaItemCount == 2 }
        val items = (0..1).map { a.player!!.getMediaItemAt(it) }
        assertEquals(listOf(File(pool, "a.mp4"), File(pool, "b.mp4")).map { it.toURI().toString() },
            items.map { it.localConfiguration!!.uri.toString() })
        assertEquals(Player.REPEAT_MODE_ALL, a.player!!.repeatMode)
        assertEquals(View.GONE, overlay(a).visibility)
        assertEquals("cached", File(pool, "b.mp4").readText())
        assertTrue(File(pool, "a.mp4").length() > 0)
        assertFalse(File(pool, "old.mp4").exists())
        // The third request comes after the second round's queue has been handled.
        until(ROUND) { calls("rpc/fila_da_tela").size == 3 }
        // The same MediaItem object after the second round's identical queue means the playlist
        // was not rebuilt.
        assertSame(items[0], a.player!!.getMediaItemAt(0))
        // Only a was downloaded; b came from the pool.
        assertEquals(listOf("/c/a"), calls.map { it.first }.filter { it.startsWith("/c/") })
    }

    @Test
    fun emptyOrUnreadableQueueShowsNoAdsAndStopsThePlayer() {
        // Consumed two per pass of the loop below: a playable queue, then an empty one the first
        // time and unparseable JSON the second.
        val answersInTurn = ArrayDeque(listOf(queue("a"), body("[]"), queue("a"), body("{oops")))
        answers["rpc/fila_da_tela"] = { answersInTurn.removeFirst() }
        answers["/c/"] = { video }
        val a = paired()
        repeat(2) {
            // Each pass waits for the player to be ready on "a", then one round for the next
            // answer to stop it.
            until { a.player!!.playbackState == Player.STATE_READY }
            until(ROUND) { a.player!!.playbackState == Player.STATE_IDLE }
            assertEquals("Nenhum anúncio configurado para esta tela.", overlay(a).text.toString())
            assertEquals(View.VISIBLE, overlay(a).visibility)
        }
    }

    @Test
    fun failedDownloadsKeepTheOldPlaylistAndAreRetried() {
        val answersInTurn = ArrayDeque(listOf(queue("a")))
        // The first round gets queue a; every later round gets queue x.
        answers["rpc/fila_da_tela"] = { answersInTurn.removeFirstOrNull() ?: queue("x") }
        answers["/c/a"] = { video }
        // The first download of x is cut off partway; its partial file must not count as cached.
        val cutOff = ArrayDeque(listOf(video.clone().setHeader("Content-Length", 4000).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)))
        // After the cut-off download, x always gets 404.
        answers["/c/x"] = { cutOff.removeFirstOrNull() ?: MockResponse().setResponseCode(404) }
        val a = paired()
        until { a.player!!.mediaItemCount == 1 }
        val playing = a.player!!.getMediaItemAt(0)
        // Waits at one round per step for the download-error text.
        until(ROUND) { overlay(a).text.contains("Erro ao baixar criativos") }
        // The playlist from queue a is kept, same object and size, while x fails.
        assertSame(playing, a.player!!.getMediaItemAt(0))
        assertEquals(1, a.player!!.mediaItemCount)
        // x is requested again in a later round, so the partial file from the first attempt was
        // not kept as cached.
        until(ROUND) { calls("/c/x").size == 2 }
    }

    @Test
    fun slotsWhoseDownloadFailedAreLeftOutAndFetchedAgain() {
        // x has no answer and gets 404; only a downloads.
        answers["rpc/fila_da_tela"] = { queue("x", "a") }
        answers["/c/a"] = { video }
        val a = paired()
        until { shown().isNotEmpty() }
        // Only a reaches the display log, so the failed slot x was left out of the playlist.
        assertEquals(listOf("a"), shown())
        val playing = a.player!!.getMediaItemAt(0)
        // The third request comes after the second round, which fetched x again, has been handled.
        until(ROUND) { calls("rpc/fila_da_tela").size == 3 }
        assertTrue(calls("/c/x").size >= 2)
        assertSame(playing, a.player!!.getMediaItemAt(0))
        // A partly failed queue shows no overlay, unlike the previous test where the whole queue
        // failed.
        assertEquals(View.GONE, overlay(a).visibility)
    }

    @Test
    fun displayIsLoggedAtStartAndForTheSlotThatWasPlaying() {
        answers["rpc/fila_da_tela"] = { queue("a", "b") }
        answers["/c/"] = { video }
        val a = paired()
        until { shown().isNotEmpty() }
        // Two more seconds of looper time with a still playing must add no log entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(200)
        assertEquals(listOf("a"), shown())
        // Once playback moves to b, a second entry is logged for a, the slot that was playing.
        until { a.player!!.currentMediaItemIndex == 1 }
        until { shown().size == 2 }
        assertEquals(listOf("a", "a"), shown())
        // The first body carries the screen, the creative and the slot's 5 s from the queue.
        assertEquals("""{"p_tela_id":"t1","p_criativo_id":"a","p_duracao_s":5}""", calls("rpc/registrar_exibicao")[0])
    }

    @Test
    fun playbackErrorSkipsToTheNextItem() {
        answers["rpc/fila_da_tela"] = { queue("bad", "good") }
        // The creative's body is not a video, so playing it fails and the player must move on to
        // index 1 and become ready.
        answers["/c/bad"] = { body("not a video") }
        answers["/c/good"] = { video }
        val a = paired()
        until { a.player!!.currentMediaItemIndex == 1 && a.player!!.playbackState == Player.STATE_READY }
    }

    @Test
    fun destroyCancelsTheLoopAndReleasesThePlayer() {
        // Not paired and with no answers set, so the first request gets 404.
        val a = start()
        until { calls.isNotEmpty() }
        val player = a.get().player!!
        a.destroy()
        // A whole round of looper time after destroy gives any remaining loop the chance to send
        // another request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ROUND))
        Thread.sleep(200)
        assertTrue(player.isReleased)
        assertNull(a.get().player)
        // Only the request before destroy was ever made.
        assertEquals(1, calls.size)
    }

    private companion object {
        /**
         * Used both as an answers key and as the exact path for calls().
         */
        const val LOOKUP = "rpc/lookup_tela_por_codigo"
        /** One round of the main loop, in ms. */
        const val ROUND = 20_000L
    }
}
