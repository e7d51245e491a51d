package com.sydaria.tvlock

import android.content.pm.ApplicationInfo
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Analytics' send rules against a server on this machine; the app runs as a debug build pointed at it. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bodies = CopyOnWriteArrayList<String>()
    @Volatile private var code = 200
    @Volatile private var whileSending: () -> Unit = {}
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/ping.php") { ex ->
            bodies += ex.requestBody.readBytes().decodeToString()
            whileSending()
            ex.sendResponseHeaders(code, -1)
            ex.close()
        }
    }
    private val hour = 3_600_000L

    @Before fun debugBuildPointedHere() {
        server.start()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        Prefs.setStr(app, "stats_url_debug", "http://127.0.0.1:${server.address.port}/v1/ping.php")
        repeat(3) { Analytics.count(app, "quiz") }
        Analytics.count(app, "ok")
    }

    @After fun stop() = server.stop(0)

    private fun counted(k: String) = Prefs.int(app, "stats_c_$k", 0)
    private fun sent() = Prefs.long(app, "stats_sent", 0L)

    /** Runs a ping and waits for its background post to end. */
    private fun ping(send: () -> Unit) {
        send()
        val sending = Analytics::class.java.getDeclaredField("sending").apply { isAccessible = true }
        val until = System.currentTimeMillis() + 10_000
        while (sending.getBoolean(null) && System.currentTimeMillis() < until) Thread.sleep(10)
    }

    @Test fun a200SubtractsExactlyTheSentSnapshotAndStampsTheDay() {
        whileSending = { Analytics.count(app, "quiz"); Analytics.count(app, "quiz") }
        ping { Analytics.tick(app) }
        val body = JSONObject(bodies.single())
        assertEquals("day", body.getString("ev"))
        assertTrue(body.getString("id").matches(Regex("[0-9a-f]{32}")))
        assertEquals(3, body.getJSONObject("c").getInt("quiz"))
        assertEquals(2, counted("quiz"))
        assertEquals(0, counted("ok"))
        assertTrue(System.currentTimeMillis() - sent() < 10_000)
    }

    @Test fun a400To415StampTheDayAndKeepTheCounts() {
        for (c in listOf(400, 415)) {
            code = c
            Prefs.setLong(app, "stats_sent", 0L); Prefs.setLong(app, "stats_tried", 0L)
            ping { Analytics.opened(app) }
            assertTrue("$c", sent() > 0)
            assertEquals(3, counted("quiz"))
        }
    }

    @Test fun otherAnswersKeepBoth() {
        for (c in listOf(416, 500)) {
            code = c
            Prefs.setLong(app, "stats_tried", 0L)
            ping { Analytics.tick(app) }
            assertEquals("$c", 0L, sent())
            assertEquals(3, counted("quiz"))
        }
        assertEquals(2, bodies.size)
    }

    @Test fun nothingIsSentWhileOffOrWithinTheDayOrTheHour() {
        val now = System.currentTimeMillis()
        Prefs.setLong(app, "stats_sent", now - 23 * hour); Prefs.setLong(app, "stats_tried", now - 2 * hour)
        ping { Analytics.tick(app) }
        Prefs.setLong(app, "stats_sent", 0L); Prefs.setLong(app, "stats_tried", now - hour / 2)
        ping { Analytics.tick(app) }
        ping { Analytics.opened(app) }
        Analytics.setEnabled(app, false)
        Prefs.setLong(app, "stats_tried", 0L)
        ping { Analytics.tick(app) }
        ping { Analytics.opened(app) }
        assertEquals(0, counted("quiz"))
        assertEquals(emptyList<String>(), bodies)
        Analytics.setEnabled(app, true)
        ping { Analytics.opened(app) }
        assertEquals("open", JSONObject(bodies.single()).getString("ev"))
    }
}
