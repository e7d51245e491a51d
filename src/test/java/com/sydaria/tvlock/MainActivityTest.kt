package com.sydaria.tvlock

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.sydaria.tvlock.quiz.QuizRules
import com.sydaria.tvlock.quiz.Subject
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/** The app's package is instrumented so its wall clock follows the test's clock (PIN block, reset). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.sydaria.tvlock"])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun tvConsented() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        Prefs.setConsent(app, true)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private val MainActivity.screen get() = window.decorView
    private fun MainActivity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle()
    }
    private fun MainActivity.type(digits: String) { digits.forEach { key(KeyEvent.KEYCODE_0 + (it - '0')) }; idle(300) }
    private fun MainActivity.row(label: String) = screen.all().filterIsInstance<SettingRow>().first { it.label.text == label }
    private fun MainActivity.settings() = start().also { it.type(Prefs.pin(app)) }.also { assertTrue("Cài đặt" in it.screen.texts()) }
    private fun MainActivity.onSettings() = "Cài đặt" in screen.texts()
    private fun MainActivity.shows(t: String) = screen.texts().any { t in it }

    @Test fun rightPinOpensTheSettingsAndTheRemoteChangesARow() {
        val a = start()
        assertTrue(a.shows("Mã mặc định là 1234"))
        a.type("1234")
        val row = a.row("Số câu đúng để mở khoá")
        row.requestFocus()
        a.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("‹  3 câu  ›", row.value.text)
        a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(4, QuizRules.load(app).questionsPerUnlock)
        assertTrue(a.shows("Bé cần trả lời đúng chừng này câu."))
    }

    @Test fun wrongPinIsRefusedAndFiveInARowBlockThePad() {
        val a = start()
        a.type("0000")
        assertTrue(a.shows("Sai mã."))
        repeat(4) { a.type("0000") }
        assertTrue(a.shows("Sai quá nhiều lần. Thử lại sau 60 giây."))
        a.type("1234")
        assertFalse(a.onSettings())
        idle(61_000)
        a.type("1234")
        assertTrue(a.onSettings())
    }

    @Test fun theRecoveryCodeOpensTheSettings() {
        val code = Prefs.newRecoveryCode(app)
        Prefs.setPin(app, "2468")
        Prefs.requestPinReset(app)
        val a = start()
        a.screen.click("Quên mã")
        assertEquals(1, Prefs.int(app, "stats_c_forgot", 0))
        a.screen.click("Nhập mã khôi phục")
        a.type(code)
        assertTrue(a.onSettings())
        assertEquals("Không có", a.row("Yêu cầu đặt lại mã").value.text)
    }

    @Test fun aResetRequestShowsItsTimeARightPinCancelsItAndAfter48HoursThePinIs1234() {
        Prefs.setPin(app, "2468")
        val a = start()
        a.screen.click("Quên mã")
        a.screen.click("Xin đặt lại mã (chờ 48 giờ)")
        assertTrue(a.shows("mã sẽ về 1234 lúc ${Prefs.clock(Prefs.pinResetEta(app))}"))
        a.screen.click("Quay lại")
        assertTrue(a.shows("Mã sẽ về 1234 lúc"))
        a.type("2468")
        assertEquals(0L, Prefs.pinResetAt(app))
        assertEquals("Không có", a.row("Yêu cầu đặt lại mã").value.text)
        Prefs.requestPinReset(app)
        idle(48 * 3_600_000L + 60_000)
        assertEquals("1234", Prefs.pin(app))
    }

    @Test fun changingThePinWantsTheSameTwiceAndARecoveryCodeIsShown() {
        val a = start().settings()
        a.row("Đổi mã phụ huynh").performClick(); idle()
        a.type("1111"); a.type("2222")
        assertTrue(a.shows("Hai lần nhập không khớp."))
        assertEquals("1234", Prefs.pin(app))
        a.type("5555"); a.type("5555")
        assertEquals("5555", Prefs.pin(app))
        idle()
        assertTrue(a.shows("Đã đổi mã phụ huynh."))
        val rec = a.row("Mã khôi phục")
        rec.performClick()
        assertEquals("${Prefs.spaced(Prefs.recoveryCode(app)!!)} (hãy ghi lại)", rec.value.text)
    }

    @Test fun thePreviewClosesOnUnlockAndEachShowingTakesTheNextScene() {
        Prefs.setInt(app, Prefs.K.GRADE, 2)
        Subject.entries.forEach { Prefs.setSubject(app, it, it == Subject.TOAN) }
        val a = start().settings()
        val turn = Prefs.int(app, Prefs.K.BACKDROP_TURN, 0)
        a.row("Thử câu hỏi").performClick(); idle()
        val d: Dialog = ShadowDialog.getLatestDialog()
        val o = d.window!!.decorView.all().filterIsInstance<QuizOverlay>().single()
        assertTrue(o.background is SceneDrawable)
        assertEquals(turn + 1, Prefs.int(app, Prefs.K.BACKDROP_TURN, 0))
        o.answer(true); o.answer(true)
        assertFalse(d.isShowing)
    }

    @Test fun backdropsAreChosenInTheSettings() {
        val a = start().settings()
        val row = a.row("Hình nền")
        assertEquals("Tự động", row.value.text)
        row.requestFocus()
        a.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(Backdrop.PLAIN.id, Prefs.int(app, Prefs.K.BACKDROP, -1))
        a.key(KeyEvent.KEYCODE_DPAD_RIGHT); a.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("‹  Bầu trời (mẫu giáo–lớp 2)  ›", row.value.text)
        assertEquals(Backdrop.SKY, Backdrop.next(app))
        assertEquals(Backdrop.SKY, Backdrop.next(app))
    }

    @Test fun aWrongGiftCodeIsRefused() {
        val a = start().settings()
        a.row("Mã quà tặng").performClick(); idle()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        d.window!!.decorView.all().filterIsInstance<EditText>().single().setText("ABCD 1234")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(Prefs.lifetime(app))
        assertTrue(a.shows("Mã không đúng."))
        assertEquals("Chưa mở khoá › Nhập mã", a.row("Mã quà tặng").value.text)
    }

    @Test fun consentIsAskedOnceAndStatsSwitchInTheSettings() {
        Prefs.setConsent(app, false)
        var a = start()
        assertTrue(a.shows("KHÔNG gửi: tên, mã phụ huynh"))
        a.key(KeyEvent.KEYCODE_1)
        a.screen.click("Không gửi")
        assertFalse(Analytics.enabled(app))
        assertTrue(a.shows("Mã phụ huynh"))
        a = start()
        assertFalse(a.shows("KHÔNG gửi"))
        a.type("1234")
        val row = a.row("Thống kê ẩn danh")
        row.performClick()
        assertTrue(Analytics.enabled(app) && Prefs.consent(app))
        assertEquals("Bật · ${Analytics.shortId(app)}", row.value.text)
    }

    @Test fun localStatsAndTheLogShowAndClear() {
        Prefs.recordAnswer(app, Subject.TOAN, true)
        Prefs.log(app, "Khoá TV: thử")
        val a = start().settings()
        assertTrue(a.shows("Toán: 1 đúng, 0 sai"))
        assertTrue(a.shows("Khoá TV: thử"))
        Prefs.recordAnswer(app, Subject.TOAN, false)
        Prefs.log(app, "Mở khoá TV: thử")
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a)
        assertTrue(a.shows("Toán: 1 đúng, 1 sai") && a.shows("Mở khoá TV: thử"))
        a.row("Thống kê trên TV này").performClick()
        a.row("Nhật ký").performClick()
        assertTrue(a.shows("Toán: 0 đúng, 0 sai"))
        assertFalse(a.shows("Khoá TV: thử"))
        assertEquals("", Prefs.logText(app))
    }

    /** Native graphics, as on a TV: the legacy shadows draw no emoji, so no preschool picture could show. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theVoiceRowShowsTheStateAndPlaysASampleAndPreschoolIsReadAloud() {
        val a = start().settings()
        fun tts() = Voice::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(null) as TextToSpeech
        shadowOf(tts()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val row = a.row("Giọng đọc tiếng Việt")
        row.performClick()
        assertEquals("Chưa có › Tải", row.value.text)
        assertTrue(a.shows("Không mở được màn cài giọng đọc nào trên TV này."))
        ShadowTextToSpeech.addLanguageAvailability(Locale("vi", "VN"))
        Voice.recheck(app)
        shadowOf(tts()).onInitListener.onInit(TextToSpeech.SUCCESS)
        row.performClick()
        assertEquals("Có ✓ (bấm để nghe thử)", row.value.text)
        assertEquals("Xin chào! Đây là giọng đọc tiếng Việt.", shadowOf(tts()).lastSpokenText)
        fun preview(grade: Int): List<String> {
            Prefs.setInt(app, Prefs.K.GRADE, grade)
            val before = shadowOf(tts()).spokenTextList.size
            a.row("Thử câu hỏi").performClick(); idle()
            ShadowDialog.getLatestDialog().dismiss()
            return shadowOf(tts()).spokenTextList.drop(before)
        }
        assertEquals(emptyList<String>(), preview(2))
        assertTrue("a preschool question is read", preview(0).first().isNotBlank())
    }
}
