package com.sydaria.tvlock.quiz

import android.graphics.Paint
import android.os.Build

/**
 * Kiểm tra emoji có vẽ được trên máy hiện tại không.
 * API 23+ dùng `paint.hasGlyph()`; máy cũ hơn dùng danh sách emoji quá mới.
 */
object EmojiSupport {
    private val paint = Paint()

    // fallback cho API 22 khi không có hasGlyph
    private val tooNewFor22 = setOf(
        "🦆", "🦁", "🦋", "🦀", "🥕", "🥒", "🛵"
    )

    /** Vẽ được ở máy hiện tại không. */
    fun canDraw(e: String): Boolean {
        // hasGlyph exists only from API 23; older devices fall back to the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return paint.hasGlyph(e)
        // Anything not listed is assumed drawable.
        return e !in tooNewFor22
    }
}
