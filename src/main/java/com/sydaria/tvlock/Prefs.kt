package com.sydaria.tvlock

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.sydaria.tvlock.quiz.DifficultyMode
import com.sydaria.tvlock.quiz.Subject
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Prefs {
    const val TAG = "TVQ"
    private const val LOG_MAX = 150
    private const val FILE = "tvlock"

    /**
     * Going through applicationContext means any Context reaches the same private file.
     */
    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun int(c: Context, key: String, def: Int) = sp(c).getInt(key, def)
    fun setInt(c: Context, key: String, v: Int) = sp(c).edit().putInt(key, v).apply()
    fun bool(c: Context, key: String, def: Boolean) = sp(c).getBoolean(key, def)
    fun setBool(c: Context, key: String, v: Boolean) = sp(c).edit().putBoolean(key, v).apply()
    fun str(c: Context, key: String): String? = sp(c).getString(key, null)
    fun setStr(c: Context, key: String, v: String) = sp(c).edit().putString(key, v).apply()
    fun long(c: Context, key: String, def: Long) = sp(c).getLong(key, def)
    fun setLong(c: Context, key: String, v: Long) = sp(c).edit().putLong(key, v).apply()

    /** Đã mở khoá trọn đời chưa. */
    fun lifetime(c: Context) = bool(c, K.LIFETIME, false)

    /** Mã mở khoá trọn đời, lưu dạng băm SHA-256 để APK không chứa mã gốc. */
    private val GIFT_CODE_HASHES = setOf(
        "788e42fb0b428302f4a09bf8b34f743e1089b2d289209e944dde4cbfc213db71"
    )

    fun redeemGiftCode(c: Context, input: String): Boolean {
        // Chuẩn hoá: bỏ mọi khoảng trắng, viết hoa.
        val norm = input.filterNot { it.isWhitespace() }.uppercase()
        val d = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, giving 64 characters to compare with the
        // stored set.
        val h = d.digest(norm.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        if (h !in GIFT_CODE_HASHES) return false
        // Only a matching code sets the flag. Nothing here clears it.
        setBool(c, K.LIFETIME, true)
        log(c, "Đã mở khoá trọn đời bằng mã quà tặng")
        return true
    }

    /** Phụ huynh đã đồng ý gửi thống kê chưa. */
    fun consent(c: Context) = bool(c, "consent", false)
    fun setConsent(c: Context, v: Boolean) = setBool(c, "consent", v)

    // ---- Câu hỏi ----
    fun grade(c: Context) = int(c, K.GRADE, K.GRADE_DEF).coerceIn(0, 12)
    fun mode(c: Context): DifficultyMode =
        DifficultyMode.entries.getOrElse(int(c, K.MODE, DifficultyMode.NORMAL.ordinal)) { DifficultyMode.NORMAL }
    fun subjects(c: Context): Set<Subject> {
        // Null means the set was never saved, so defaults apply. A saved empty set stays empty,
        // and unknown ids are dropped.
        val stored = sp(c).getStringSet(K.SUBJECTS, null)
            ?: return Subject.entries.filter { it.defaultOn }.toSet()
        return stored.mapNotNull { Subject.byId(it) }.toSet()
    }
    fun setSubject(c: Context, s: Subject, on: Boolean) {
        val cur = subjects(c).toMutableSet()
        if (on) cur.add(s) else cur.remove(s)
        // The first toggle persists the whole current set, defaults included.
        sp(c).edit().putStringSet(K.SUBJECTS, cur.map { it.id }.toSet()).apply()
    }

    // ---- Giới hạn & khoá ----
    fun limitSeconds(c: Context) = int(c, K.LIMIT, K.LIMIT_DEF)
    fun lockOnStart(c: Context) = bool(c, K.LOCK_ON_START, true)
    fun guardSettings(c: Context) = bool(c, K.GUARD, true)
    fun guardStore(c: Context) = bool(c, K.GUARD_STORE, true)
    fun blockKeys(c: Context) = bool(c, K.BLOCK_KEYS, true)

    // ---- Mã phụ huynh & mã khôi phục ----
    const val DEFAULT_PIN = "1234"

    /**
     * A due reset is applied before reading, so every PIN read after the wait sees the default.
     */
    fun pin(c: Context): String { applyDueReset(c); return str(c, "pin") ?: DEFAULT_PIN }
    fun setPin(c: Context, v: String) = setStr(c, "pin", v)
    fun pinIsDefault(c: Context) = pin(c) == DEFAULT_PIN

    /** Mã khôi phục 8 chữ số, phụ huynh tự giữ. */
    fun recoveryCode(c: Context): String? = str(c, "recovery")
    fun newRecoveryCode(c: Context): String {
        val chars = "0123456789"
        val rnd = SecureRandom()
        // Eight independent digits, so leading zeros are possible. This overwrites any earlier
        // code.
        val code = (0 until 8).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
        setStr(c, "recovery", code)
        log(c, "Tạo mã khôi phục mới")
        return code
    }

    /** "12345678" → "1234 5678" cho dễ đọc. */
    fun spaced(code: String) = code.chunked(4).joinToString(" ")

    // ===== Xin đặt lại mã phụ huynh (chờ 48 giờ) =====
    const val RESET_WAIT_MS = 48L * 3600_000L
    fun pinResetAt(c: Context) = sp(c).getLong("pinResetAt", 0L)

    /** Mã lần khởi động: Android 7+ dùng số lần khởi động; đời cũ dùng thời
     *  điểm khởi động tính theo phút. */
    fun bootId(c: Context): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -1)
        else ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60_000L).toInt()

    /** Số ms chờ đã tích, theo đồng hồ máy. Chỉ cộng thêm khi vẫn cùng lần
     *  khởi động với mốc trước; thời gian máy tắt không được tính. */
    private fun resetProgress(c: Context): Long {
        // Elapsed time only accumulates while the boot id is unchanged. After a reboot the first
        // call adds nothing and only re-anchors the mark, so time the device was off never counts.
        // The mark is rewritten on every call, so each interval is added exactly once.
        val sp = sp(c)
        val nowReal = SystemClock.elapsedRealtime()
        val boot = bootId(c)
        var done = sp.getLong("pinResetDone", 0L)
        val lastBoot = sp.getInt("pinResetBoot", Int.MIN_VALUE)
        // Cùng lần khởi động: cộng khoảng đã trôi kể từ mốc gần nhất.
        if (lastBoot == boot) {
            val mark = sp.getLong("pinResetMark", nowReal)
            // A missing mark defaults to now and adds zero. The check also skips any
            // non-increasing interval. For example, a mark at 1,000,000 ms and a call at 4,600,000
            // ms add 3,600,000 ms (1 hour).
            if (nowReal > mark) done += (nowReal - mark)
        }
        sp.edit().putLong("pinResetDone", done)
            .putLong("pinResetMark", nowReal).putInt("pinResetBoot", boot).apply()
        return done
    }

    /** Thời điểm dự kiến mã về mặc định: muộn hơn trong hai mốc đồng hồ-tường
     *  và phần chờ còn thiếu theo đồng hồ máy. 0 = không có yêu cầu. */
    fun pinResetEta(c: Context): Long {
        checkPinReset(c)
        val at = pinResetAt(c)
        if (at == 0L) return 0L
        // For example, with 10 h of progress, 38 h remain. The ETA is then the later of the stored
        // deadline and now + 38 h.
        val remaining = (RESET_WAIT_MS - resetProgress(c)).coerceAtLeast(0L)
        return maxOf(at, System.currentTimeMillis() + remaining)
    }

    /** Yêu cầu đặt lại mã phụ huynh. Chỉ bắt đầu đếm lùi NẾU CHƯA có giờ đến;
     *  đang chờ mà xin lại thì trả về và giữ NGUYÊN mốc cũ (không gia hạn thêm). */
    fun requestPinReset(c: Context): Long {
        // A pending request keeps its original deadline and progress. Asking again never restarts
        // or extends the wait.
        if (pinResetAt(c) > 0L) return pinResetEta(c)
        val at = System.currentTimeMillis() + RESET_WAIT_MS
        // Progress starts at zero, anchored to the current uptime and boot, so resetProgress
        // counts from this moment.
        sp(c).edit().putLong("pinResetAt", at)
            .putLong("pinResetDone", 0L)
            .putLong("pinResetMark", SystemClock.elapsedRealtime())
            .putInt("pinResetBoot", bootId(c)).apply()
        log(c, "Có yêu cầu đặt lại mã phụ huynh, mã sẽ về 1234 lúc ${clock(at)}")
        Analytics.count(c, "reset")
        return at
    }

    /** Huỷ yêu cầu đặt lại. Trả về true nếu trước đó có yêu cầu. */
    fun cancelPinReset(c: Context): Boolean {
        if (pinResetAt(c) == 0L) return false
        // Only the deadline is cleared. A later request rewrites all the progress keys.
        sp(c).edit().putLong("pinResetAt", 0L).apply()
        log(c, "Đã huỷ yêu cầu đặt lại mã phụ huynh")
        return true
    }

    /** Tới giờ thì đặt mã về mặc định. */
    fun checkPinReset(c: Context) = applyDueReset(c)

    private fun applyDueReset(c: Context) {
        val at = pinResetAt(c)
        if (at == 0L) return
        // Phải đủ cả mốc đồng hồ-tường lẫn 48 giờ chờ theo đồng hồ máy. Progress is sampled first,
        // on every check (the service checks each tick), so uptime before a reboot is kept.
        if (resetProgress(c) >= RESET_WAIT_MS && System.currentTimeMillis() >= at) {
            // One edit resets the PIN, clears the request and lifts any guess lockout. A PIN
            // restored to default is not left blocked by earlier failures.
            sp(c).edit().putString("pin", DEFAULT_PIN)
                .putLong("pinResetAt", 0L)
                .putInt("pinFails", 0).putLong("pinBlockUntil", 0L).apply()
            log(c, "Hết 48 giờ chờ: mã phụ huynh đã về 1234")
        }
    }

    /**
     * Locale.US keeps ASCII digits whatever the device language is.
     */
    fun clock(ms: Long): String =
        SimpleDateFormat("HH:mm 'ngày' dd/MM", Locale.US).format(Date(ms))

    /** Khoá chống đoán mã: sai cứ 5 lần thì phải chờ (60s, rồi 120s, 240s, ... tối đa 1920s). */
    fun pinBlockedUntil(c: Context) = long(c, "pinBlockUntil", 0L)
    fun pinFailed(c: Context): Int {
        val n = int(c, "pinFails", 0) + 1
        setInt(c, "pinFails", n)
        // Returns the wait in seconds. 0 means this failure caused no block.
        if (n % 5 == 0) {
            // Examples: 5 fails wait 60 s, 10 fail 120 s, 30 fail 60 shl 5 = 1920 s. From 30 fails
            // onward the shift stays at 5.
            val wait = 60 shl ((n / 5 - 1).coerceAtMost(5))
            setLong(c, "pinBlockUntil", System.currentTimeMillis() + wait * 1000L)
            return wait
        }
        return 0
    }
    /** Nhập đúng mã: xoá bộ đếm sai VÀ huỷ mọi yêu cầu đặt lại đang chờ. */
    fun pinSucceeded(c: Context): Boolean {
        sp(c).edit().putInt("pinFails", 0).putLong("pinBlockUntil", 0L).apply()
        // The return value tells whether a pending reset was cancelled by this correct entry.
        return cancelPinReset(c)
    }

    // ---- Lưu trạng thái bài đang làm ----
    data class QuizState(val required: Int, val correct: Int, val reason: String)
    fun quizState(c: Context): QuizState? = sp(c).let {
        if (!it.getBoolean("quizActive", false)) null else QuizState(
            it.getInt("quizRequired", 1), it.getInt("quizCorrect", 0),
            it.getString("quizReason", "") ?: "")
    }
    fun saveQuizState(c: Context, s: QuizState) = sp(c).edit()
        .putBoolean("quizActive", true).putInt("quizRequired", s.required)
        .putInt("quizCorrect", s.correct).putString("quizReason", s.reason).apply()
    /**
     * Only the flag is cleared. The old counts stay stored but are not read while the flag is
     * false.
     */
    fun clearQuizState(c: Context) = sp(c).edit().putBoolean("quizActive", false).apply()

    // ---- Bộ đếm phiên ----
    /** Số giây đã xem. */
    fun watchedSeconds(c: Context) = int(c, "watched", 0)
    fun setWatchedSeconds(c: Context, v: Int) = setInt(c, "watched", v)

    /** Số lần khởi động máy đã ghi nhận. */
    fun lastBootCount(c: Context) = int(c, "bootCount", -2)
    fun setLastBootCount(c: Context, v: Int) = setInt(c, "bootCount", v)

    /** Thời điểm (ms) hết thời gian nghỉ. 0 = không nghỉ. */
    fun pausedUntil(c: Context) = long(c, "pausedUntil", 0L)
    fun isPaused(c: Context) = pausedUntil(c) > System.currentTimeMillis()

    /** Tạm nghỉ trong số phút đã cài; 0 hoặc âm = nghỉ không thời hạn. */
    fun pause(c: Context) {
        val mins = int(c, K.RESUME_AFTER, K.RESUME_AFTER_DEF)
        // A value of 0 or less pauses until resume() is called, because isPaused never passes
        // Long.MAX_VALUE. Multiplying by 60_000L keeps the math in Long.
        val until = if (mins <= 0) Long.MAX_VALUE else System.currentTimeMillis() + mins * 60_000L
        sp(c).edit().putLong("pausedUntil", until).apply()
    }
    fun resume(c: Context) = sp(c).edit().putLong("pausedUntil", 0L).apply()

    /** Bị khoá tới khi nào (epoch ms). 0 = không bị khoá. */
    fun lockUntil(c: Context) = long(c, "lockUntil", 0L)
    fun setLockUntil(c: Context, v: Long) = sp(c).edit().putLong("lockUntil", v).apply()

    /** Lượt "Xem thêm" đang chờ cấp. */
    fun bonusPending(c: Context) = int(c, "bonusPending", 0)
    fun setBonusPending(c: Context, v: Int) = setInt(c, "bonusPending", v)

    // ---- Thống kê cục bộ ----
    /** Ghi nhận 1 câu trả lời theo môn. */
    fun recordAnswer(c: Context, s: Subject, ok: Boolean) {
        // For example, a correct answer in a subject with id "x" increments "stat_x_ok".
        val k = "stat_" + s.id + "_" + (if (ok) "ok" else "bad")
        setInt(c, k, int(c, k, 0) + 1)
        Analytics.count(c, if (ok) "ok" else "bad")
    }
    /** Thống kê từng môn (đúng, sai) từ trước tới nay trên máy này. */
    fun stats(c: Context): Map<Subject, Pair<Int, Int>> =
        Subject.entries.associateWith {
            int(c, "stat_" + it.id + "_ok", 0) to int(c, "stat_" + it.id + "_bad", 0) }
    /** Xoá thống kê cục bộ. */
    fun clearStats(c: Context) {
        val e = sp(c).edit()
        Subject.entries.forEach { e.remove("stat_" + it.id + "_ok").remove("stat_" + it.id + "_bad") }
        e.apply()
    }

    // ---- Nhật ký ----
    fun log(c: Context, msg: String) {
        Log.i(TAG, msg)
        val line = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(Date()) + "  " + msg
        val sp = sp(c)
        // The log is kept newest first, one entry per line. Blank lines are dropped so an empty
        // log gives an empty list.
        val cur = (sp.getString("log", "") ?: "").split('\n').filter { it.isNotEmpty() }
        // Prepending and then taking LOG_MAX drops the oldest lines beyond 150.
        val next = (listOf(line) + cur).take(LOG_MAX)
        sp.edit().putString("log", next.joinToString("\n")).apply()
    }
    fun logText(c: Context): String = sp(c).getString("log", "") ?: ""
    fun clearLog(c: Context) = sp(c).edit().remove("log").apply()

    object K {
        const val LIMIT = "limit"; const val LIMIT_DEF = 1200       // 20 phút, theo giây
        const val QCOUNT = "qcount"; const val QCOUNT_DEF = 2
        const val MAXQ = "maxq"; const val MAXQ_DEF = 8
        const val DELAY = "delay"; const val DELAY_DEF = 0
        const val STRICT = "strict"
        const val LOCK_MIN = "lockMin"; const val LOCK_MIN_DEF = 2
        const val LOCK_AFTER = "lockAfter"; const val LOCK_AFTER_DEF = 0
        const val RESUME_AFTER = "resumeAfter"; const val RESUME_AFTER_DEF = 120 // phút
        const val TIMER = "timer"; const val TIMER_DEF = 0
        const val BONUS = "bonus"; const val BONUS_DEF = 0
        const val PENALTY = "penalty"; const val PENALTY_DEF = 1
        const val MODE = "mode"
        const val GRADE = "grade"; const val GRADE_DEF = 3
        const val SUBJECTS = "subjects"
        const val LOCK_ON_START = "lockOnStart"
        const val GUARD = "guard"; const val GUARD_STORE = "guardStore"
        const val BLOCK_KEYS = "blockKeys"
        const val EXPLAIN = "explain"
        const val BACKDROP = "backdrop"  // hình nền
        const val BACKDROP_TURN = "backdropTurn"
        const val LIFETIME = "lifetime"
        const val STATS = "stats"
    }
}
