/*
 * Builds a focusable horizontal row for TV settings lists that shows a label and a value. It
 * passes OK, D-pad left/right and focus gain to nullable callbacks that the owner assigns. show()
 * reads focus and the left/right callbacks each time it runs. Callbacks assigned after setValue
 * therefore only change the arrows on the next setValue or focus change. Every focus change also
 * recolors both texts.
 */
package com.sydaria.tvlock

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView

// Hàng cài đặt: tên cài đặt bên trái, giá trị hiện tại bên phải. Phím OK gọi onOk,
// phím trái/phải gọi onLeft/onRight; khi đang có tiêu điểm và có onLeft/onRight thì
// giá trị được bọc mũi tên ‹ ›.
@SuppressLint("ViewConstructor")
class SettingRow(
    ctx: Context,
    labelText: String,
    val hint: String
) : LinearLayout(ctx) {

    var onOk: (() -> Unit)? = null
    var onLeft: (() -> Unit)? = null
    var onRight: (() -> Unit)? = null
    var onFocused: ((SettingRow) -> Unit)? = null

    val label = ctx.label(labelText, 18f)
    val value = ctx.label("", 18f, color = Palette.YOLK).apply {
        gravity = Gravity.END
    }
    /**
     * Holds the undecorated text, so show() can add or drop the arrows on each focus change
     * without stripping them back out of value.text.
     */
    private var rawValue = ""

    fun setValue(v: String) { rawValue = v; show() }

    private fun show() {
        // For example, with onRight set and focus held, setValue("5") displays "‹  5  ›". Losing
        // focus redisplays plain "5".
        value.text = if (isFocused && (onLeft != null || onRight != null)) "‹  $rawValue  ›" else rawValue
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        isClickable = true
        val r = ctx.dp(10).toFloat()
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused),
                GradientDrawable().apply { cornerRadius = r; setColor(Palette.CORAL); setStroke(ctx.dp(3), Palette.YOLK) })
            addState(intArrayOf(),
                GradientDrawable().apply { cornerRadius = r; setColor(0x00000000) })
        }
        setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), ctx.dp(10))
        // Zero width with weight 1 lets the label take all leftover space, which pushes the value
        // to the right edge.
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(value, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = ctx.dp(12) })

        setOnClickListener { onOk?.invoke() }
        setOnFocusChangeListener { _, has ->
            value.setTextColor(if (has) 0xFFFFFFFF.toInt() else Palette.YOLK)
            label.setTextColor(if (has) 0xFFFFFFFF.toInt() else Palette.TEXT)
            show()
            // Passes the row itself, so one listener can serve many rows.
            if (has) { onFocused?.invoke(this) }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        // The key is consumed only when a handler exists. Otherwise it falls through to default
        // handling and stays available for moving focus.
        KeyEvent.KEYCODE_DPAD_LEFT -> { if (onLeft != null) { onLeft?.invoke(); true } else super.onKeyDown(keyCode, event) }
        KeyEvent.KEYCODE_DPAD_RIGHT -> { if (onRight != null) { onRight?.invoke(); true } else super.onKeyDown(keyCode, event) }
        else -> super.onKeyDown(keyCode, event)
    }
}
