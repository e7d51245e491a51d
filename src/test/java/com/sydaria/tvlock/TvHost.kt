package com.sydaria.tvlock

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The host example: plays the TV under Robolectric (not run by the test suite).
 * `mvn -q test-compile exec:exec -Dsteps="1 2 3 4 DPAD_DOWN wait:25"`, or `-Dsteps=-` to read them from
 * standard input a line at a time; see README.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", instrumentedPackages = ["com.sydaria.tvlock"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvHost {
    private val app = RuntimeEnvironment.getApplication()
    private val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setClass(app, MainActivity::class.java)
    private lateinit var service: QuizLockService
    /** The app's activity until it finishes; [shown] while it is on screen (resumed). */
    private var activity: ActivityController<MainActivity>? = null
    private var shown = false
    /** The speech engine last answered (TextToSpeech calls onInit once it is bound), and how much of what it spoke is printed. */
    private var engine: TextToSpeech? = null
    private var heard = 0

    @Test fun play() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        System.getenv("STATS_URL")?.let { Prefs.setStr(app, "stats_url_debug", it) }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)   // a TV has no touch mode
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())   // the TV's clock reads today
        if (System.getProperty("voice") != "none") ShadowTextToSpeech.addLanguageAvailability(Locale("vi", "VN"))
        service = Robolectric.setupService(QuizLockService::class.java)   // the system connects it as the TV starts
        service.onServiceConnected()
        openApp()
        answerEngine()
        idle()
        val steps = System.getProperty("steps", "")
        if (steps == "-") System.`in`.bufferedReader().forEachLine { play(it); show() }
        else { play(steps); show() }
        if (System.getenv("STATS_URL") != null) Thread.sleep(1000)   // lets a stats post finish
    }

    private fun play(line: String) {
        for (step in line.split(' ', ',').filter { it.isNotBlank() }) {
            when {
                step.startsWith("wait:") -> idle(step.removePrefix("wait:").toLong() * 60_000)
                step == "app" -> openApp()
                step.startsWith("open:") -> { leave(); windowEvent(step.removePrefix("open:")) }
                else -> press(step)
            }
            answerEngine()
            idle()
        }
    }

    /** Prints the texts on screen and what the TV spoke since the last time, and saves the picture. */
    private fun show() {
        val top = top()
        println("== Màn hình TV ==")
        if (top == null) println("  (không có cửa sổ nào của ứng dụng trên màn hình)") else dump(top, false).forEach(::println)
        engine?.let { shadowOf(it).spokenTextList }?.let { spoken -> spoken.drop(heard).forEach { println("🔊 $it") }; heard = spoken.size }
        if (top == null) return
        val png = File(System.getProperty("png", "target/tv.png")).absoluteFile
        val bmp = Bitmap.createBitmap(top.width, top.height, Bitmap.Config.ARGB_8888)
        top.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Ảnh: $png")
    }

    /** A new speech engine (the app makes one again on recheck) answers as it does once bound. */
    private fun answerEngine() {
        val t = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (t === engine) return
        engine = t
        heard = 0
        shadowOf(t).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** The launcher opens the app: a finished activity is created anew, a stopped one comes back. */
    private fun openApp() {
        val a = activity
        if (a == null) activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        else if (!shown) a.restart().resume()   // restart() runs onRestart and onStart
        if (!shown) windowEvent(app.packageName)
        shown = true
    }

    /** Another app (or the home screen) comes to the front: the app is paused and stopped. */
    private fun leave() {
        if (shown) activity?.pause()?.stop()
        shown = false
    }

    /** The event the system sends the service when [pkg]'s window comes to the front. */
    private fun windowEvent(pkg: String) {
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            eventTime = SystemClock.uptimeMillis()
        })
    }

    /** The top window: the service's newest overlay (above all apps), else the app's newest window while it is on screen. */
    private fun top(): View? {
        val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
        return views.lastOrNull { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }
            ?: if (shown) views.lastOrNull() ?: activity?.get()?.window?.decorView else null
    }

    /** A key as Android delivers it: the service's filter, then the top window, then focus moves. */
    private fun press(name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "không biết phím $name" }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val e = KeyEvent(action, code)
            if (service.onKeyEvent(e)) { if (action == KeyEvent.ACTION_DOWN) println("$name: dịch vụ giữ phím lại"); continue }
            if (code == KeyEvent.KEYCODE_HOME) { if (action == KeyEvent.ACTION_DOWN) { println("HOME: TV về màn hình chính"); leave(); windowEvent(LAUNCHER) }; continue }
            val root = top() ?: continue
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
        idle(300)
        val a = activity ?: return
        if (!a.get().isFinishing) return
        // A finished activity is paused, stopped and destroyed, and its window removed; the home screen shows.
        if (shown) a.pause().stop()
        a.destroy()
        a.get().window.decorView.let { d -> if (d.isAttachedToWindow) a.get().windowManager.removeViewImmediate(d) }
        activity = null
        shown = false
        windowEvent(LAUNCHER)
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
        /** The home screen's package on an Android TV. */
        const val LAUNCHER = "com.google.android.tvlauncher"

        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore().run(TvHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
