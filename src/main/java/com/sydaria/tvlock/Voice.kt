package com.sydaria.tvlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

// Bộ đọc tiếng Việt (TextToSpeech). Câu gọi say() lúc còn đang kiểm tra bộ đọc
// được giữ lại và đọc khi bộ đọc sẵn sàng.
object Voice : TextToSpeech.OnInitListener {
    enum class State { CHECKING, READY, NO_VIETNAMESE, NO_ENGINE }

    private var tts: TextToSpeech? = null
    @Volatile var state: State = State.CHECKING
        private set
    private var pending: String? = null

    fun init(c: Context) {
        // The application context keeps this object from holding an Activity. Later calls do
        // nothing until recheck clears tts.
        if (tts == null) tts = TextToSpeech(c.applicationContext, this)
    }

    override fun onInit(status: Int) {
        val t = tts
        // A null tts is treated the same as an engine failure.
        if (status != TextToSpeech.SUCCESS || t == null) { state = State.NO_ENGINE; return }
        val r = t.setLanguage(Locale("vi", "VN"))
        // Any other setLanguage result counts as READY.
        state = if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
            State.NO_VIETNAMESE else State.READY
        t.setSpeechRate(0.85f)
        t.setPitch(1.1f)
        Log.i(Prefs.TAG, "Giọng đọc: $state (bộ đọc ${t.defaultEngine})")
        // Câu đã đợi lúc còn khởi tạo thì đọc ngay bây giờ (QUEUE_FLUSH).
        pending?.let { if (state == State.READY) say(it) }
        pending = null
    }

    fun say(text: String) {
        when (state) {
            // QUEUE_FLUSH cuts off whatever is being spoken.
            State.READY -> tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "q")
            // Only the last sentence is kept, so earlier ones said during checking are dropped.
            State.CHECKING -> pending = text
            else -> {}
        }
    }

    // Nối một câu nữa sau câu đang đọc.
    fun then(text: String) {
        // During CHECKING this sentence is dropped, not queued.
        if (state == State.READY) tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "q2")
    }

    // Dừng ngay và bỏ câu đang chờ.
    fun stop() {
        pending = null
        tts?.stop()
    }

    // Khởi tạo lại bộ đọc, ví dụ sau khi người dùng vừa cài giọng Việt.
    fun recheck(c: Context) {
        // A check already in progress is never restarted, and a working engine is never reset.
        if (state == State.READY || state == State.CHECKING) return
        // The old engine is shut down before tts is nulled, because init only builds a new one
        // when tts is null.
        tts?.shutdown(); tts = null; state = State.CHECKING; init(c)
    }

    // Mở màn cài/tải giọng đọc đầu tiên mở được. Trả về hướng dẫn cho màn đó,
    // hoặc null nếu không mở được màn nào.
    fun openInstall(a: Activity): String? {
        val pm = a.packageManager
        val engine = tts?.defaultEngine
        val tries = buildList {
            // With no engine at all, only the Play Store entry is tried.
            if (state != State.NO_ENGINE) {
                // setPackage aims the request at the current default engine, so another engine
                // does not answer it.
                add(Intent("android.speech.tts.engine.INSTALL_TTS_DATA")
                    .apply { engine?.let { setPackage(it) } } to
                    "Danh sách ngôn ngữ xếp theo ABC bằng tiếng Anh: kéo xuống gần cuối, chọn " +
                    "\"Vietnamese (Vietnam)\" rồi tải. Xong bấm Back để quay lại app. Không thấy " +
                    "Vietnamese thì bộ đọc đã cũ: vào Google Play, tìm \"Speech Services by Google\" " +
                    "và cập nhật, rồi thử lại.")
                add(Intent("com.android.settings.TTS_SETTINGS") to
                    "Chọn bộ đọc của Google, vào phần cài đặt của nó, tải giọng Tiếng Việt. " +
                    "Xong bấm Back để quay lại app.")
            }
            add(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")) to
                "Cài \"Speech Services by Google\" (Google Text-to-Speech) trên Google Play, " +
                "rồi quay lại app.")
        }
        for ((intent, hint) in tries) {
            // An intent may resolve and still throw when started, so the error is logged and the
            // next entry is tried.
            if (intent.resolveActivity(pm) != null) try {
                a.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                Prefs.log(a, "Mở màn tải giọng đọc: ${intent.action}")
                return hint
            } catch (e: Exception) {
                Prefs.log(a, "Không mở được ${intent.action}: ${e.javaClass.simpleName}")
            }
        }
        // null is returned when no entry resolves or every start throws.
        return null
    }

    fun statusText(): String = when (state) {
        State.READY -> "Giọng đọc tiếng Việt: có."
        State.CHECKING -> "Giọng đọc: đang kiểm tra…"
        State.NO_VIETNAMESE ->
            "Giọng đọc: TV chưa có giọng tiếng Việt. Chọn \"Giọng đọc tiếng Việt\" trong mục Thử và theo dõi để tải."
        State.NO_ENGINE ->
            "Giọng đọc: TV chưa có bộ đọc giọng nói. Chọn \"Giọng đọc tiếng Việt\" để cài từ Google Play."
    }

    fun shortText(): String = when (state) {
        State.READY -> "Có ✓ (bấm để nghe thử)"
        State.CHECKING -> "Đang kiểm tra…"
        State.NO_VIETNAMESE -> "Chưa có › Tải"
        State.NO_ENGINE -> "Chưa có bộ đọc › Cài"
    }
}
