package com.sydaria.tvlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The host example: plays the TV under Robolectric (not run by the test suite).
 * `mvn -q test-compile exec:exec -Dsteps="1 2 3 4 DPAD_DOWN wait:25"`; see README.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", instrumentedPackages = ["com.sydaria.tvlock"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvHost {

    @Test fun play() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        System.getenv("STATS_URL")?.let { Prefs.setStr(app, "stats_url_debug", it) }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)   // a TV has no touch mode
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())   // the TV's clock reads today
        ShadowTextToSpeech.addLanguageAvailability(Locale("vi", "VN"))
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val service = Robolectric.setupService(QuizLockService::class.java)
        service.onServiceConnected()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle(Duration.ZERO)
        for (step in System.getProperty("steps", "").split(' ', ',').filter { it.isNotBlank() }) {
            if (step.startsWith("wait:")) idle(Duration.ofMinutes(step.removePrefix("wait:").toLong()))
            else press(service, activity, step)
        }
        val top = top(activity)
        println("== Màn hình TV ==")
        dump(top, false).forEach(::println)
        val png = File(System.getProperty("png", "target/tv.png")).absoluteFile
        val bmp = Bitmap.createBitmap(top.width, top.height, Bitmap.Config.ARGB_8888)
        top.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Ảnh: $png")
        if (System.getenv("STATS_URL") != null) Thread.sleep(1000)   // lets a stats post finish
    }

    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /** The top window: the newest overlay the service added, else the activity. */
    private fun top(activity: Activity): View =
        Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE)).views.lastOrNull() ?: activity.window.decorView

    /** A key as Android delivers it: the service's filter, then the top window, then focus moves. */
    private fun press(service: QuizLockService, activity: Activity, name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "không biết phím $name" }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val e = KeyEvent(action, code)
            if (service.onKeyEvent(e)) { if (action == KeyEvent.ACTION_DOWN) println("$name: dịch vụ chặn phím"); continue }
            if (code == KeyEvent.KEYCODE_HOME) { if (action == KeyEvent.ACTION_DOWN) println("HOME: TV về màn hình chính"); continue }
            val root = top(activity)
            if (root.dispatchKeyEvent(e) || action != KeyEvent.ACTION_DOWN) continue
            val dir = when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                else -> continue
            }
            val focused = root.findFocus()
            if (focused == null) root.requestFocus() else focused.focusSearch(dir)?.requestFocus(dir)
        }
        idle(Duration.ofMillis(300))
    }

    /** The texts on screen, the focused one marked. */
    private fun dump(v: View, marked: Boolean): List<String> {
        if (v.visibility != View.VISIBLE || !v.getGlobalVisibleRect(Rect())) return emptyList()
        val m = marked || v.isFocused
        val mark = if (m) "▶ " else "  "
        return when (v) {
            is SettingRow -> listOf(mark + v.label.text + ": " + v.value.text)
            is TextView -> if (v.text.isBlank()) emptyList() else listOf(mark + v.text)
            is PictureView -> listOf("$mark[hình]")
            is ViewGroup -> (0 until v.childCount).flatMap { dump(v.getChildAt(it), m) }
            else -> emptyList()
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore().run(TvHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
