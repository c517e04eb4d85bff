/*
 * Lets someone watch the app against a real backend by keeping Robolectric's simulated main-looper
 * time in step with the wall clock, so delays the activity schedules fire about when they would on
 * a device.
 */
package br.com.norlelor.indoor

import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start, not a test (left out of `mvn test`): does the host's part for MainActivity under
 * Robolectric, keeping its main looper running in real time for `launch.seconds`, printing the app's
 * log and each new text of the status overlay. The backend is the `supabase.url` setting.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val overlay: TextView = activity.get().findViewById(R.id.status_overlay)
        var shown = ""
        var logged = 0
        var now = System.currentTimeMillis()
        // With the default of 60, end = start + 60 000 ms of wall time.
        val end = now + System.getProperty("launch.seconds", "60").toLong() * 1000
        while (now < end) {
            Thread.sleep(50)
            val t = System.currentTimeMillis()
            // Advancing by the real time elapsed, t - now, rather than a fixed 50 ms, keeps looper
            // time matched to the wall clock even when a pass runs long.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - now))
            now = t
            // getLogsForTag returns the whole history each time, so the count of entries already
            // printed is skipped to print each entry once.
            ShadowLog.getLogsForTag("GalaIndoor").drop(logged).forEach { println("log: ${it.msg}"); logged++ }
            val text = if (overlay.visibility == View.VISIBLE) overlay.text.toString() else "(hidden)"
            if (text != shown) {
                shown = text
                println("overlay: $text")
            }
        }
        activity.destroy()
    }
}
