/*
 * Builds TV-style widgets in code: a dp-to-pixel converter, a plain text label and two focusable
 * buttons. Both buttons change background and text color with focus and press through a
 * StateListDrawable and a ColorStateList. tvButton is the large primary style, and quietButton is
 * a small secondary style with minimum sizes cleared.
 */
package com.sydaria.tvlock

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.TextView

/**
 * The product is truncated, not rounded. At density 1.5, dp(10) gives 15; at density 1.33 it gives
 * 13.
 */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

fun Context.label(text: String, sizeSp: Float, color: Int = Palette.TEXT, bold: Boolean = false): TextView =
    TextView(this).apply {
        this.text = text
        setTextColor(color)
        // The TextView textSize setter treats the value as sp, so the text scales with the user's
        // font setting.
        textSize = sizeSp
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

// Nút to cho TV: khi có tiêu điểm hoặc đang bấm thì nền đỏ viền vàng, chữ trắng;
// bình thường nền trắng mờ, chữ kem.
fun Context.tvButton(text: String, sizeSp: Float = 24f, onClick: () -> Unit): Button =
    Button(this).apply {
        this.text = text
        isAllCaps = false
        // Dropping the animator removes Button's state-driven elevation change, so only the
        // drawables mark focus.
        stateListAnimator = null
        gravity = Gravity.CENTER
        textSize = sizeSp
        // ColorStateList takes the first entry whose states match. The empty state array matches
        // everything, so it must come last.
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(0xFFFFFFFF.toInt(), Palette.TEXT)
        ))
        val r = dp(14).toFloat()
        background = StateListDrawable().apply {
            val focusedBg = GradientDrawable().apply {
                cornerRadius = r; setColor(Palette.CORAL); setStroke(dp(4), Palette.YOLK)
            }
            // Focused and pressed share one drawable. The empty-state entry added after them is
            // the fallback for every other state.
            addState(intArrayOf(android.R.attr.state_focused), focusedBg)
            addState(intArrayOf(android.R.attr.state_pressed), focusedBg)
            addState(intArrayOf(), GradientDrawable().apply {
                cornerRadius = r; setColor(0x1FFFFFFF); setStroke(dp(2), 0x33FFFFFF)
            })
        }
        setPadding(dp(20), dp(14), dp(20), dp(14))
        isFocusable = true
        setOnClickListener { onClick() }
    }

// Nút phụ nhỏ: nền tối mờ, khi có tiêu điểm hoặc đang bấm thì nền đỏ viền vàng.
// minHeight/minWidth đặt 0 để nút không bị ép to hơn chữ.
fun Context.quietButton(text: String, onClick: () -> Unit): Button =
    Button(this).apply {
        this.text = text
        isAllCaps = false
        stateListAnimator = null
        gravity = Gravity.CENTER
        // TextView's minHeight/minWidth and View's minimumHeight/minimumWidth are separate limits,
        // and a styled Button can set both. All four are cleared so the size follows text plus
        // padding.
        minHeight = 0
        minimumHeight = 0
        minWidth = 0
        minimumWidth = 0
        textSize = 12f
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(0xFFFFFFFF.toInt(), 0xB3FFFFFF.toInt())
        ))
        val r = dp(20).toFloat()
        background = StateListDrawable().apply {
            val focusedBg = GradientDrawable().apply {
                cornerRadius = r; setColor(Palette.CORAL); setStroke(dp(3), Palette.YOLK)
            }
            addState(intArrayOf(android.R.attr.state_focused), focusedBg)
            addState(intArrayOf(android.R.attr.state_pressed), focusedBg)
            addState(intArrayOf(), GradientDrawable().apply { cornerRadius = r; setColor(0x47000000) })
        }
        setPadding(dp(14), dp(6), dp(14), dp(6))
        isFocusable = true
        // On TV, pressing D-pad center on the focused button also fires this click listener.
        setOnClickListener { onClick() }
    }
