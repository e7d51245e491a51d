package com.sydaria.tvlock

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Bàn phím PIN 3×4. Tự xử lí bấm số và báo chờ khi bị khoá tạm;
 * nút cuối cùng (`leaveLabel`) do nơi dùng quyết định.
 */
class PinPad(
    private val ctx: Context,
    title: String,
    subtitle: String,
    leaveLabel: String,
    private val onComplete: (String) -> Boolean,
    private val onLeave: () -> Unit,
    /**
     * true = đếm lần sai và khoá tạm theo Prefs. false = không đếm lần sai.
     */
    private val guarded: Boolean = true,
    /** Số chữ số của mã. */
    private val length: Int = 4,
) {
    private var checking = false   // chặn nhập thêm lúc đang chờ kết quả

    private var entered = ""

    private val dots = ctx.label(dots(), 34f, Palette.TEXT, true).centered()
    private val feedback = ctx.label("Có thể bấm số trên remote.", 16f, Palette.MUTED).centered()
    private val titleView = ctx.label(title, 30f, Palette.YOLK, true).centered()
    private val subtitleView = ctx.label(subtitle, 18f, Palette.MUTED).centered()
    lateinit var primary: Button
        private set
    val view: LinearLayout

    init {
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "Xoá", "0", leaveLabel)
        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_HORIZONTAL
        layout.addView(titleView)
        layout.addView(subtitleView, lp(6))
        layout.addView(dots, lp(14))
        for (r in 0 until 4) {
            val row = LinearLayout(ctx)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER
            for (c in 0 until 3) {
                val k = keys[r * 3 + c]
                val button = ctx.tvButton(k, if (k.length == 1) 26f else 18f) {
                    key(k, leaveLabel)
                }
                button.setPadding(ctx.dp(8), 0, ctx.dp(8), 0)
                button.includeFontPadding = false
                // The "1" key is the focus target; init always assigns it, so focus() is safe
                // after construction.
                if (r == 0 && c == 0) primary = button
                row.addView(button, LinearLayout.LayoutParams(ctx.dp(130), ctx.dp(52)).apply {
                    setMargins(ctx.dp(8), ctx.dp(4), ctx.dp(8), ctx.dp(4))
                })
            }
            layout.addView(row, lp(if (r == 0) 10 else 0))
        }
        layout.addView(feedback, lp(8))
        view = layout
    }

    /** Đổi tiêu đề, phụ đề và xoá số đang gõ dở. */
    fun setTexts(title: String, subtitle: String) {
        titleView.text = title
        subtitleView.text = subtitle
        clear()
    }

    fun clear() {
        entered = ""
        dots.text = dots()
    }

    fun error(msg: String) {
        clear()
        feedback.text = msg
        feedback.setTextColor(Palette.CORAL)
    }

    /**
     * Posted so focus is requested after the view is attached; returns whether it was queued.
     */
    fun focus(): Boolean = primary.post { primary.requestFocus() }

    /** Phím số 0–9 trên remote: nhận cả lúc nhấn lẫn lúc nhả, chỉ lúc nhấn mới nhập số. Phím khác trả về false. */
    fun remoteKey(e: KeyEvent): Boolean {
        if (e.keyCode !in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) return false
        if (e.action == KeyEvent.ACTION_DOWN) digit("${e.keyCode - KeyEvent.KEYCODE_0}")
        return true
    }

    /** Nhập một chữ số; các nút số trên màn hình cũng đi qua đây. */
    fun digit(d: String) {
        // Extra digits are dropped once the code is full or a check is pending.
        if (entered.length >= length || checking) return
        if (guarded) {
            // Whole seconds rounded down; the message adds one, so 2500 ms left shows "3 giây".
            val wait = (Prefs.pinBlockedUntil(ctx) - System.currentTimeMillis()) / 1000
            if (wait > 0) {
                error("Sai quá nhiều lần. Thử lại sau ${wait + 1} giây.")
                return
            }
        }
        entered += d
        dots.text = dots()
        if (entered.length == length) {
            checking = true
            // Captured now because Xoá still edits entered while checking is set, so the delayed
            // check uses the full code.
            val pin = entered
            // The 200 ms delay lets the last filled dot draw before the result arrives.
            view.postDelayed({
                // Cleared before onComplete so the callback can call setTexts or clear and input
                // works again right after.
                checking = false
                if (onComplete(pin)) {
                    if (guarded) Prefs.pinSucceeded(ctx)
                } else {
                    // A positive result from pinFailed is shown as the wait; 0 gives the plain
                    // wrong-code message.
                    val wait = if (guarded) Prefs.pinFailed(ctx) else 0
                    error(if (wait > 0) "Sai quá nhiều lần. Thử lại sau $wait giây." else "Sai mã.")
                }
            }, 200)
        }
    }

    private fun key(k: String, leaveLabel: String) {
        when (k) {
            "Xoá" -> { entered = entered.dropLast(1); dots.text = dots() }
            // Matched after "Xoá", so a leaveLabel equal to "Xoá" deletes; one equal to a digit
            // leaves instead of typing it.
            leaveLabel -> onLeave()
            else -> digit(k)
        }
    }

    private fun dots(): String =
        (0 until length).joinToString(if (length > 4) " " else "  ") { if (it < entered.length) "●" else "○" }

    private fun lp(top: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = ctx.dp(top); gravity = Gravity.CENTER_HORIZONTAL }
}

/** Căn giữa chữ trong view. */
fun <T : TextView> T.centered(): T = apply {
    gravity = Gravity.CENTER
    textAlignment = View.TEXT_ALIGNMENT_CENTER
}
