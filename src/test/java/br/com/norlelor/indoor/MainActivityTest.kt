package br.com.norlelor.indoor

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = MockWebServer()
    /** Answers by path after /rest/v1/ (or the creative's path); an unknown path gets 404. */
    private val answers = Collections.synchronizedMap(mutableMapOf<String, () -> MockResponse>())
    private val calls = Collections.synchronizedList(mutableListOf<Pair<String, String>>())

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!.removePrefix("/rest/v1/")
                calls.add(path to request.body.readUtf8())
                return answers.entries.firstOrNull { path.startsWith(it.key) }?.value?.invoke()
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty("supabase.url", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stop() = server.shutdown()

    /** Runs the main looper, and the clock with it, until [done] holds. */
    private fun until(done: () -> Boolean) {
        repeat(1000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        fail("timed out")
    }

    private fun overlay(a: MainActivity) = a.findViewById<TextView>(R.id.status_overlay)

    private fun prefs(a: MainActivity) = a.getSharedPreferences("gala_indoor_prefs", Context.MODE_PRIVATE)

    @Test
    fun firstStartShowsPairingCodeKeptAcrossRestart() {
        answers["rpc/lookup_tela_por_codigo"] = { MockResponse().setBody("null") }
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        until { calls.isNotEmpty() }
        val code = prefs(first.get()).getString("pair_code", null)!!
        assertTrue(code.matches(Regex("\\d{6}")))
        assertEquals(View.VISIBLE, overlay(first.get()).visibility)
        assertTrue(overlay(first.get()).text.contains(code))
        first.destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(code, prefs(again.get()).getString("pair_code", null))
        assertTrue(overlay(again.get()).text.contains(code))
    }
}
