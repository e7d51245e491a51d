/*
 * Robolectric tests that drive the quiz lock overlay the way a viewer would: they attach it to a
 * window, read its shown texts, and click its buttons or send remote keys. Each test writes its
 * settings through Prefs before it builds the overlay. It then checks the progress label, the
 * per-subject stats, the saved quiz state in Prefs and the listener calls recorded in events. The
 * timer, answer delay and lockout rules are checked by advancing the main looper with idle.
 */
package com.sydaria.tvlock

import android.content.Context
import android.view.KeyEvent
import android.widget.Button
import android.view.WindowManager
import com.sydaria.tvlock.quiz.Subject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

/** The app's package is instrumented so its wall clock follows the test's clock (lockout). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.sydaria.tvlock"])
class QuizOverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Listener calls are kept as strings, so one list comparison checks both their order and their
     * arguments.
     */
    private val events = mutableListOf<String>()
    private val listener = object : QuizOverlay.Listener {
        override fun onUnlocked(byParent: Boolean, wrongAnswers: Int, perfect: Boolean) { events += "unlocked $byParent $wrongAnswers $perfect" }
        override fun onLeave() { events += "leave" }
    }

    /**
     * Grade 2 with only math enabled, so every question is arithmetic that solve can work out from
     * its text.
     */
    @Before fun mathOnly() {
        Prefs.setInt(app, Prefs.K.GRADE, 2)
        Subject.entries.forEach { Prefs.setSubject(app, it, it == Subject.TOAN) }
    }

    /** Attached to a window, as the lock service adds it. */
    private fun overlay(preview: Boolean = false) = QuizOverlay(app, listener, preview).also {
        (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(it, WindowManager.LayoutParams())
        // Runs what attaching the view posted to the main looper, before the test reads the
        // screen.
        idle()
    }
    /**
     * Returns the part after the last "Đúng " in the label that also holds " · ", such as "1/2".
     */
    private fun QuizOverlay.progress() = texts().first { "Đúng " in it && " · " in it }.substringAfterLast("Đúng ")
    /**
     * The right and wrong answer counts for math, as the assertions read them: two right answers
     * give 2 to 0.
     */
    private fun QuizOverlay.stats() = Prefs.stats(app).getValue(Subject.TOAN)

    @Test fun rightAnswersUnlockAndExplainOnTheWay() {
        Prefs.saveQuizState(app, Prefs.QuizState(2, 0, "Hết giờ xem rồi!"))
        val o = overlay()
        assertTrue(o.texts().contains("Hết giờ xem rồi!"))
        // The saved state sets the need to 2 with none right yet, and its message is shown.
        assertEquals("0/2", o.progress())
        val a = solve(o.texts().first { it.endsWith("= ?") }).toString()
        o.textViews().first { it is Button && it.text == a }.performClick()
        assertTrue(o.texts().any { it.startsWith("Đúng rồi! Đáp án: $a\n") })
        o.click("Tiếp tục")
        assertEquals(1, Prefs.quizState(app)!!.correct)
        o.answer(true)
        assertEquals(listOf("unlocked false 0 true"), events)
        assertEquals(2 to 0, o.stats())
    }

    /**
     * The need starts at 2, and one right answer gives 1/2. With strict on, a wrong answer drops
     * the streak to 0 and raises the need by 5, capped at 4, giving 0/4. A further wrong answer
     * stays at 0/4, and four right answers unlock with 2 wrong answers, not perfect.
     */
    @Test fun penaltyIsCappedByMaxQuestionsAndStrictStreakStartsOver() {
        Prefs.setInt(app, Prefs.K.PENALTY, 5); Prefs.setInt(app, Prefs.K.MAXQ, 4); Prefs.setBool(app, Prefs.K.STRICT, true)
        val o = overlay()
        o.answer(true)
        assertEquals("1/2", o.progress())
        o.answer(false)
        assertEquals("0/4", o.progress())
        o.answer(false)
        assertEquals("0/4", o.progress())
        repeat(4) { o.answer(true) }
        assertEquals(listOf("unlocked false 2 false"), events)
    }

    @Test fun timerRunningOutIsAWrongAnswer() {
        // Explanations are off, so an answer moves straight on with no "Tiếp tục" step. After 5.5
        // s the expired timer counts one wrong answer, and the need grows from 2 to 3.
        Prefs.setInt(app, Prefs.K.TIMER, 5); Prefs.setBool(app, Prefs.K.EXPLAIN, false)
        val o = overlay()
        assertTrue(o.texts().contains("Còn 5 giây"))
        idle(3500)
        assertEquals(0 to 0, o.stats())
        idle(2000)
        assertEquals(0 to 1, o.stats())
        assertEquals("0/3", o.progress())
    }

    @Test fun answerDelayHoldsTheOptions() {
        Prefs.setInt(app, Prefs.K.DELAY, 3)
        val o = overlay()
        assertTrue(o.texts().contains("Đọc kĩ đề: chọn được sau 3 giây"))
        o.answer(true)
        assertEquals(0 to 0, o.stats())
        idle(3000)
        o.answer(true)
        assertEquals(1 to 0, o.stats())
    }

    @Test fun lockoutWaitsThenGoesOnButNotInThePreview() {
        Prefs.setInt(app, Prefs.K.LOCK_AFTER, 2); Prefs.setInt(app, Prefs.K.LOCK_MIN, 2)
        val o = overlay()
        o.answer(false)
        assertEquals(0L, Prefs.lockUntil(app))
        o.answer(false)
        // A range rather than exactly 120 s, because the clock is read after the answer steps ran.
        assertTrue(Prefs.lockUntil(app) - ShadowSystem.currentTimeMillis() in 119_000L..120_000L)
        assertTrue(o.texts().contains("Làm tiếp sau 2:00"))
        assertTrue("a new overlay waits too", overlay().texts().contains("Làm tiếp sau 2:00"))
        // The preview ignores the lockout and shows a question at once.
        assertTrue(overlay(preview = true).texts().any { it.endsWith("= ?") })
        idle(121_000)
        assertTrue(o.texts().any { it.endsWith("= ?") })
    }

    @Test fun savedProgressResumesButThePreviewNeitherReadsNorWritesIt() {
        Prefs.saveQuizState(app, Prefs.QuizState(3, 2, "TV vừa bật."))
        assertEquals("2/3", overlay().progress())
        val p = overlay(preview = true)
        assertEquals("0/2", p.progress())
        p.answer(true)
        // Answering in the preview left the saved state untouched.
        assertEquals(Prefs.QuizState(3, 2, "TV vừa bật."), Prefs.quizState(app))
        p.click("Thoát")
        assertEquals(listOf("leave"), events)
    }

    @Test fun parentPinFromTheRemoteUnlocks() {
        val o = overlay()
        o.click("Phụ huynh")
        // Digit keycodes are consecutive, so KEYCODE_0 plus the digit gives each key. idle(300)
        // lets the overlay act on the typed code.
        fun type(pin: String) { pin.forEach { o.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (it - '0'))) }; idle(300) }
        type("9999")
        assertTrue(o.texts().contains("Sai mã."))
        o.click("Quay lại")
        assertTrue(o.texts().any { it.endsWith("= ?") })
        o.click("Phụ huynh")
        type(Prefs.DEFAULT_PIN)
        // The PIN unlock reports byParent true with 0 wrong answers, and perfect false.
        assertEquals(listOf("unlocked true 0 false"), events)
    }
}
