package com.sydaria.tvlock

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.sydaria.tvlock.quiz.DifficultyMode
import com.sydaria.tvlock.quiz.Subject
import com.sydaria.tvlock.quiz.gradeName

/** Màn của phụ huynh: cổng mã phụ huynh, quên mã, rồi Cài đặt. */
class MainActivity : Activity() {

    private lateinit var pad: PinPad
    private lateinit var root: PinFrame
    private lateinit var hint: TextView
    /** Làm mới giá trị các hàng khi quay lại màn này (giọng đọc, dịch vụ, thời gian xem…). */
    private val refreshers = mutableListOf<() -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Voice.init(this)
        root = PinFrame(this) { pad }
        root.setBackgroundColor(Palette.BG)
        setContentView(root)
        showGate()   // PinFrame hands the remote's digits to a pad from the start
        if (Analytics.enabled(this) && !Prefs.consent(this)) showConsent()
        else if (Prefs.consent(this)) Analytics.opened(this)
    }

    override fun onResume() {
        super.onResume()
        Voice.recheck(this)
        refreshers.forEach { it() }
    }

    private fun show(v: View) {
        refreshers.clear()
        root.removeAllViews()
        root.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(48), dp(24), dp(48), dp(24))
    }

    private fun showPad(pad: PinPad) {
        show(column().apply { addView(pad.view) })
        this.pad = pad
        pad.focus()
    }

    // ---- Đồng ý gửi thống kê ẩn danh (hỏi một lần) ----
    private fun showConsent() {
        val c = column()
        c.addView(label("Thống kê ẩn danh", 28f, Palette.YOLK, true).centered())
        c.addView(label("Ứng dụng gửi số lần khoá, số câu đúng/sai và phiên bản TV kèm một mã ngẫu nhiên, " +
            "để chúng tôi làm câu hỏi tốt hơn.\nKHÔNG gửi: tên, mã phụ huynh, mã khôi phục, WiFi, lịch sử trả lời.\n" +
            "Có thể tắt bất cứ lúc nào trong Cài đặt.", 18f).centered(), lp(16))
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER }
        val yes = tvButton("Đồng ý") { Prefs.setConsent(this, true); Analytics.opened(this); showGate() }
        row.addView(yes)
        row.addView(tvButton("Không gửi") { Analytics.setEnabled(this, false); showGate() }, lp(0).apply { leftMargin = dp(16) })
        c.addView(row, lp(24))
        show(c)
        yes.post { yes.requestFocus() }
    }

    // ---- Cổng mã phụ huynh ----
    private fun showGate() {
        val subtitle = when {
            Prefs.pinIsDefault(this) -> "Mã mặc định là ${Prefs.DEFAULT_PIN}. Nên đổi mã trong Cài đặt."
            Prefs.pinResetAt(this) > 0 -> "Mã sẽ về ${Prefs.DEFAULT_PIN} lúc ${Prefs.clock(Prefs.pinResetEta(this))}."
            else -> "Nhập mã để vào Cài đặt."
        }
        showPad(PinPad(this, "Mã phụ huynh", subtitle, "Quên mã", { pin ->
            (pin == Prefs.pin(this)).also { if (it) root.post { showSettings() } }
        }, {
            Analytics.count(this, "forgot")
            showForgot()
        }))
    }

    private fun showForgot() {
        val c = column()
        c.addView(label("Quên mã phụ huynh", 28f, Palette.YOLK, true).centered())
        val info = label(resetText(), 18f).centered()
        var first: View? = null
        if (Prefs.recoveryCode(this) != null) {
            first = tvButton("Nhập mã khôi phục") {
                showPad(PinPad(this, "Mã khôi phục", "Nhập 8 chữ số đã ghi lại", "Quay lại", { code ->
                    (code == Prefs.recoveryCode(this)).also { if (it) root.post { showSettings() } }
                }, { showForgot() }, length = 8))
            }
            c.addView(first, lp(16))
        }
        val reset = tvButton("Xin đặt lại mã (chờ 48 giờ)") {
            Prefs.requestPinReset(this)
            info.text = resetText()
        }
        c.addView(reset, lp(12))
        c.addView(info, lp(12))
        c.addView(quietButton("Quay lại") { showGate() }, lp(16))
        show(c)
        val f = first ?: reset
        f.post { f.requestFocus() }
    }

    private fun resetText() = if (Prefs.pinResetAt(this) > 0)
        "Đã xin đặt lại: mã sẽ về ${Prefs.DEFAULT_PIN} lúc ${Prefs.clock(Prefs.pinResetEta(this))}. Nhập đúng mã cũ sẽ huỷ yêu cầu."
    else "Không có mã khôi phục? Xin đặt lại: sau 48 giờ mã về ${Prefs.DEFAULT_PIN}."

    // ---- Cài đặt ----
    private fun showSettings() {
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(48), dp(20), dp(48), dp(12)) }
        page.addView(label("Cài đặt", 28f, Palette.YOLK, true))
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply { addView(list) }
        page.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        hint = label("", 16f, Palette.MUTED)
        page.addView(hint, lp(8))
        show(page)

        heading(list, "Giới hạn xem")
        number(list, "Thời gian xem mỗi lượt", "Hết thời gian này thì TV khoá bằng câu hỏi.",
            Prefs.K.LIMIT, Prefs.K.LIMIT_DEF, 300, 14400, 300) { "${it / 60} phút" }
        number(list, "Thêm phút khi đúng hết", "Trả lời đúng hết không sai câu nào thì lượt sau được xem thêm.",
            Prefs.K.BONUS, Prefs.K.BONUS_DEF, 0, 60, 5) { if (it == 0) "Tắt" else "$it phút" }
        number(list, "Nghỉ khoá sau khi phụ huynh mở", "Phụ huynh nhập mã mở khoá thì TV không khoá trong chừng ấy thời gian.",
            Prefs.K.RESUME_AFTER, Prefs.K.RESUME_AFTER_DEF, 0, 720, 30) { if (it == 0) "Đến khi bật lại" else "$it phút" }
        toggle(list, "Khoá khi bật TV", "Mỗi lần TV khởi động, bé phải trả lời câu hỏi trước.", Prefs.K.LOCK_ON_START, true)

        heading(list, "Câu hỏi")
        number(list, "Số câu đúng để mở khoá", "Bé cần trả lời đúng chừng này câu.", Prefs.K.QCOUNT, Prefs.K.QCOUNT_DEF, 1, 20, 1) { "$it câu" }
        number(list, "Nhiều nhất", "Số câu phải đúng không vượt quá mức này, dù trả lời sai nhiều.",
            Prefs.K.MAXQ, Prefs.K.MAXQ_DEF, 1, 30, 1) { "$it câu" }
        number(list, "Thêm câu mỗi lần sai", "Mỗi câu sai cộng thêm chừng này câu phải đúng.",
            Prefs.K.PENALTY, Prefs.K.PENALTY_DEF, 0, 5, 1) { if (it == 0) "Không" else "$it câu" }
        toggle(list, "Đúng liền mạch", "Bật: sai một câu là đếm lại từ đầu.", Prefs.K.STRICT, false)
        number(list, "Thời gian mỗi câu", "Hết giờ mà chưa chọn thì tính là sai.", Prefs.K.TIMER, Prefs.K.TIMER_DEF, 0, 120, 10) { if (it == 0) "Không giới hạn" else "$it giây" }
        number(list, "Chờ trước khi chọn", "Bé phải đọc đề chừng này giây rồi mới chọn được.", Prefs.K.DELAY, Prefs.K.DELAY_DEF, 0, 30, 1) { if (it == 0) "Không" else "$it giây" }
        toggle(list, "Giải thích sau mỗi câu", "Nói đúng hay sai, đáp án đúng và lời giải.", Prefs.K.EXPLAIN, true)
        number(list, "Khoá chờ sau số câu sai", "Sai chừng này câu thì phải chờ rồi mới làm tiếp.",
            Prefs.K.LOCK_AFTER, Prefs.K.LOCK_AFTER_DEF, 0, 10, 1) { if (it == 0) "Tắt" else "$it câu" }
        number(list, "Thời gian khoá chờ", "Thời gian phải chờ khi sai nhiều.", Prefs.K.LOCK_MIN, Prefs.K.LOCK_MIN_DEF, 1, 60, 1) { "$it phút" }
        choice(list, "Độ khó", "Ngẫu nhiên: mỗi câu một độ khó.", Prefs.K.MODE, DifficultyMode.NORMAL.ordinal,
            DifficultyMode.entries.size) { DifficultyMode.entries[it].label }
        choice(list, "Khối lớp", "Câu hỏi theo chương trình của khối lớp này.", Prefs.K.GRADE, Prefs.K.GRADE_DEF, 13) { gradeName(it) }
        heading(list, "Môn học")
        for (s in Subject.entries) {
            val flip = { Prefs.setSubject(this, s, s !in Prefs.subjects(this)) }
            row(list, s.settingsName, "Môn ${s.settingsName}: khối lớp ${s.grades.first}–${s.grades.last}.",
                { if (s in Prefs.subjects(this)) "Bật" else "Tắt" }, flip, flip, flip)
        }
        val scenes = listOf<Backdrop?>(null) + Backdrop.entries.sortedWith(BackdropGradeComparator())
        choice(list, "Hình nền", "Tự động: đổi cảnh theo khối lớp mỗi lần khoá.", Prefs.K.BACKDROP, Backdrop.AUTO, scenes.size,
            { id -> scenes.indexOfFirst { (it?.id ?: Backdrop.AUTO) == id }.coerceAtLeast(0) }, { scenes[it]?.id ?: Backdrop.AUTO }) { i ->
            scenes[i]?.let { if (it.gradeLabel.isEmpty()) it.label else "${it.label} (${it.gradeLabel})" } ?: "Tự động"
        }

        heading(list, "Bảo vệ")
        toggle(list, "Che Cài đặt của TV", "Mở Cài đặt của TV phải nhập mã phụ huynh.", Prefs.K.GUARD, true)
        toggle(list, "Che Cửa hàng Play", "Mở Cửa hàng Play phải nhập mã phụ huynh.", Prefs.K.GUARD_STORE, true)
        toggle(list, "Chặn phím khi khoá", "Khi đang khoá chỉ dùng được phím mũi tên, OK và phím số.", Prefs.K.BLOCK_KEYS, true)

        heading(list, "Mã phụ huynh")
        row(list, "Đổi mã phụ huynh", "Nhập mã mới hai lần.", { "" }, ok = { showChangePin() })
        var newCode: String? = null
        row(list, "Mã khôi phục", "Dùng khi quên mã phụ huynh. Tạo mã mới thì mã cũ hết dùng được.", {
            newCode?.let { "${Prefs.spaced(it)} (hãy ghi lại)" } ?: if (Prefs.recoveryCode(this) != null) "Đã có › Tạo mới" else "Chưa có › Tạo"
        }, ok = { newCode = Prefs.newRecoveryCode(this) })
        row(list, "Yêu cầu đặt lại mã", "Bấm OK để huỷ yêu cầu đang chờ.", {
            if (Prefs.pinResetAt(this) > 0) "Về ${Prefs.DEFAULT_PIN} lúc ${Prefs.clock(Prefs.pinResetEta(this))} › Huỷ" else "Không có"
        }, ok = { Prefs.cancelPinReset(this) })

        heading(list, "Thử và theo dõi")
        row(list, "Thử câu hỏi", "Làm thử một lượt câu hỏi như bé sẽ thấy.", { "›" }, ok = {
            val d = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            d.setContentView(QuizOverlay(d.context, PreviewOverlayListener(d), preview = true))
            d.show()
        })
        val voice = row(list, "Giọng đọc tiếng Việt", Voice.statusText(), { Voice.shortText() }, ok = {
            if (Voice.state == Voice.State.READY) Voice.say("Xin chào! Đây là giọng đọc tiếng Việt.")
            else hint.text = Voice.openInstall(this) ?: "Không mở được màn cài giọng đọc nào trên TV này."
        })
        refreshers.add { if (voice.isFocused) hint.text = Voice.statusText() }
        row(list, "Dịch vụ khoá", "Bật dịch vụ trong Cài đặt › Trợ năng để TV khoá được.", {
            if (QuizLockService.instance != null) "Đang chạy" else "Chưa bật › Mở"
        }, ok = {
            try { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            catch (e: Exception) { hint.text = "Không mở được Cài đặt trợ năng." }
        })
        row(list, "Tạm nghỉ khoá", "OK để nghỉ khoá hoặc khoá lại ngay.", {
            val until = Prefs.pausedUntil(this)
            if (!Prefs.isPaused(this)) "Đang khoá theo giờ › Nghỉ"
            else if (until == Long.MAX_VALUE) "Nghỉ đến khi bật lại › Bật lại" else "Nghỉ đến ${Prefs.clock(until)} › Bật lại"
        }, ok = { if (Prefs.isPaused(this)) Prefs.resume(this) else Prefs.pause(this) })
        row(list, "Đã xem", "Thời gian đã xem trong lượt này.", {
            "${Prefs.watchedSeconds(this) / 60} / ${Prefs.limitSeconds(this) / 60} phút"
        })
        val stats = label("", 16f, Palette.MUTED)
        val showStats = { stats.text = Prefs.stats(this).entries.joinToString("\n") { (s, n) -> "${s.settingsName}: ${n.first} đúng, ${n.second} sai" } }
        showStats()
        refreshers.add(showStats)
        row(list, "Thống kê trên TV này", "Số câu đúng, sai theo môn. OK để xoá.", { "Xoá" }, ok = { Prefs.clearStats(this); showStats() })
        list.addView(stats, lp(4))
        val log = label(Prefs.logText(this), 14f, Palette.MUTED)
        row(list, "Nhật ký", "Các lần khoá, mở khoá, đổi mã. OK để xoá.", { "Xoá" }, ok = { Prefs.clearLog(this); log.text = Prefs.logText(this) })
        list.addView(log, lp(4))
        refreshers.add { log.text = Prefs.logText(this) }
        row(list, "Thống kê ẩn danh", "Mã ẩn danh: ${Analytics.shortId(this)}. Không gửi tên, mã phụ huynh, WiFi hay lịch sử trả lời.", {
            if (Analytics.enabled(this)) "Bật · ${Analytics.shortId(this)}" else "Tắt"
        }, ok = {
            val on = !Analytics.enabled(this)
            Analytics.setEnabled(this, on)
            if (on) Prefs.setConsent(this, true)
        })
        heading(list, "Mở khoá trọn đời")
        row(list, "Mã quà tặng", "Nhập mã quà tặng để mở khoá trọn đời.", {
            if (Prefs.lifetime(this)) "Đã mở khoá trọn đời" else "Chưa mở khoá › Nhập mã"
        }, ok = { giftDialog() })
        (list.getChildAt(1) as SettingRow).let { it.post { it.requestFocus() } }
    }

    private fun giftDialog() {
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS }
        AlertDialog.Builder(this).setTitle("Mã quà tặng").setView(input)
            .setPositiveButton("Xác nhận") { _, _ ->
                hint.text = if (Prefs.redeemGiftCode(this, input.text.toString())) "Đã mở khoá trọn đời. Cảm ơn bạn!"
                    else "Mã không đúng. Kiểm tra lại từng chữ."
                refreshers.forEach { it() }
            }
            .setNegativeButton("Huỷ", null).show()
    }

    private fun showChangePin() {
        var first: String? = null
        var pad: PinPad? = null
        pad = PinPad(this, "Mã mới", "Nhập mã phụ huynh mới (4 chữ số)", "Quay lại", { pin ->
            val p = pad!!
            when {
                first == null -> { first = pin; p.setTexts("Nhập lại mã mới", "Nhập lại để chắc chắn"); true }
                first == pin -> { Prefs.setPin(this, pin); Prefs.log(this, "Đã đổi mã phụ huynh"); showSettings(); hint.post { hint.text = "Đã đổi mã phụ huynh." }; true }
                else -> { first = null; p.setTexts("Mã mới", "Hai lần nhập không khớp. Nhập lại mã mới."); false }
            }
        }, { showSettings() }, guarded = false)
        showPad(pad)
    }

    // ---- Hàng cài đặt ----
    private fun heading(list: LinearLayout, text: String) =
        list.addView(label(text, 20f, Palette.YOLK, true), lp(16))

    /** Một hàng: [value] đọc lại sau mỗi thay đổi nên giá trị hiện ngay. */
    private fun row(list: LinearLayout, name: String, hintText: String, value: () -> String,
                    left: (() -> Unit)? = null, right: (() -> Unit)? = null, ok: (() -> Unit)? = null): SettingRow {
        val r = SettingRow(this, name, hintText)
        val update = { r.setValue(value()) }
        r.onLeft = left?.let { f -> { f(); update() } }
        r.onRight = right?.let { f -> { f(); update() } }
        r.onOk = ok?.let { f -> { f(); update() } }
        r.onFocused = { hint.text = it.hint }
        update()
        refreshers.add(update)
        list.addView(r, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return r
    }

    /** Số nguyên trong [min, max]: trái/phải đổi một bước, OK tăng một bước và quay vòng. */
    private fun number(list: LinearLayout, name: String, hintText: String, key: String, def: Int,
                       min: Int, max: Int, step: Int, show: (Int) -> String) {
        fun cur() = Prefs.int(this, key, def)
        row(list, name, hintText, { show(cur()) },
            { Prefs.setInt(this, key, (cur() - step).coerceIn(min, max)) },
            { Prefs.setInt(this, key, (cur() + step).coerceIn(min, max)) },
            { Prefs.setInt(this, key, if (cur() + step > max) min else cur() + step) })
    }

    private fun toggle(list: LinearLayout, name: String, hintText: String, key: String, def: Boolean) {
        val flip = { Prefs.setBool(this, key, !Prefs.bool(this, key, def)) }
        row(list, name, hintText, { if (Prefs.bool(this, key, def)) "Bật" else "Tắt" }, flip, flip, flip)
    }

    /** Chọn một trong [size] mục; [toIndex]/[toStored] đổi giữa giá trị lưu và vị trí. */
    private fun choice(list: LinearLayout, name: String, hintText: String, key: String, def: Int, size: Int,
                       toIndex: (Int) -> Int = { it }, toStored: (Int) -> Int = { it }, show: (Int) -> String) {
        fun idx() = toIndex(Prefs.int(this, key, def)).coerceIn(0, size - 1)
        fun set(i: Int) = Prefs.setInt(this, key, toStored(i.mod(size)))
        row(list, name, hintText, { show(idx()) }, { set(idx() - 1) }, { set(idx() + 1) }, { set(idx() + 1) })
    }

    private fun lp(top: Int) = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(top) }
}
