/*
 * Draws one answer picture from a colon-separated code, chosen by its first field: a centred
 * emoji, a grid of repeated emoji, a filled shape, a rounded colour swatch or bold text. onDraw
 * splits the code and hands it to one private drawer. Each drawer sizes its picture from the
 * smaller of the view's width and height, so it fits either orientation. All drawers share one
 * anti-aliased Paint and set the fields they need before drawing.
 */
package com.sydaria.tvlock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Visual answer tile: a coloured shape, an emoji or a short label.
 *  Code strings: "e:<emoji>" | "s:<shape>:<colorHex>" | "c:<colorHex>" |
 *  "t:<short label>" | "g:<count>:<emoji>".
 *  Group mode draws the emoji <count> times in a centred grid. */
class PictureView(context: Context, private val code: String) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // limit = 3 leaves any later colons inside the third field. For example, "g:3:x:y" yields
        // count 3 and emoji "x:y".
        val parts = code.split(":", limit = 3)
        // A prefix that matches no branch draws nothing.
        when (parts[0]) {
            "e" -> emoji(canvas, parts[1], w / 2f, h / 2f, minOf(w, h) * 0.72f)
            "g" -> group(canvas, parts[1].toInt(), parts[2], w, h)
            "s" -> shape(canvas, parts[1], Color.parseColor(parts[2]), w, h)
            "c" -> colour(canvas, Color.parseColor(parts[1]), w, h)
            "t" -> text(canvas, parts[1], w, h)
        }
    }

    private fun emoji(c: Canvas, e: String, cx: Float, cy: Float, size: Float) {
        paint.textSize = size
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.WHITE
        val fm = paint.fontMetrics
        // drawText places the baseline at y. Subtracting the mean of ascent (negative) and descent
        // puts the glyph's vertical middle on cy.
        c.drawText(e, cx, cy - (fm.ascent + fm.descent) / 2f, paint)
    }

    // Cols per count: 1–3 one row, 4→2, 5–6→3, 7–8→4, more→5.
    private fun group(c: Canvas, n: Int, e: String, w: Float, h: Float) {
        if (n <= 0) return
        val cols = when {
            n <= 3 -> n
            n <= 4 -> 2
            n <= 6 -> 3
            n <= 8 -> 4
            else -> 5
        }
        // For n = 5: cols = 3, so rows = ceil(5 / 3) = 2.
        val rows = ceil(n / cols.toFloat()).toInt()
        // The cell is the largest square that fits both ways, shrunk to 92% so the grid has slack.
        // oy then centres the rows vertically.
        val cell = minOf(w / cols, h / rows) * 0.92f
        val oy = (h - cell * rows) / 2f
        for (i in 0 until n) {
            val r = i / cols
            // For n = 5, the last row (r = 1) holds 5 − 3 = 2 items. The full-width row count
            // would leave it shifted to the left.
            val rowCols = if (r == rows - 1) n - r * cols else cols // centre last row
            // Each row is offset by half its unused width. For i = 3 with n = 5, i % 3 = 0, so the
            // first item of the two-item last row is centred.
            val cx = (w - cell * rowCols) / 2f + (i % cols + 0.5f) * cell
            emoji(c, e, cx, oy + (r + 0.5f) * cell, cell * 0.80f)
        }
    }

    private fun colour(c: Canvas, col: Int, w: Float, h: Float) {
        val d = minOf(w, h) * 0.70f
        val rect = RectF((w - d) / 2f, (h - d) / 2f, (w + d) / 2f, (h + d) / 2f)
        paint.style = Paint.Style.FILL
        paint.color = col
        val r = d * 0.18f
        c.drawRoundRect(rect, r, r, paint)
        // translucent white outline
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = d * 0.05f
        paint.color = 0x99FFFFFF.toInt()
        c.drawRoundRect(rect, r, r, paint)
        // Style is set back to FILL because the paint is shared by the other drawers.
        paint.style = Paint.Style.FILL
    }

    private fun shape(c: Canvas, kind: String, col: Int, w: Float, h: Float) {
        val s = minOf(w, h) * 0.70f
        val cx = w / 2f; val cy = h / 2f
        paint.style = Paint.Style.FILL
        paint.color = col
        when (kind) {
            "circle" -> c.drawCircle(cx, cy, s / 2f, paint)
            "square" -> c.drawRect(cx - s / 2f, cy - s / 2f, cx + s / 2f, cy + s / 2f, paint)
            "rect" -> c.drawRect(cx - s * 0.62f, cy - s * 0.34f, cx + s * 0.62f, cy + s * 0.34f, paint)
            "triangle" -> {
                val p = Path()
                // Equilateral triangle with apex up and circumradius 0.6·s around the centre. The
                // base corners sit at ±r·√3/2 horizontally and r/2 below the centre.
                p.moveTo(cx, cy - s * 0.6f)
                p.lineTo(cx + s * 0.6f * sqrt(3f) / 2f, cy + s * 0.6f / 2f)
                p.lineTo(cx - s * 0.6f * sqrt(3f) / 2f, cy + s * 0.6f / 2f)
                p.close()
                c.drawPath(p, paint)
            }
            "star" -> {
                val p = Path()
                for (i in 0 until 10) {
                    // Ten vertices 36° apart, starting at the top (−90°). Even vertices use the
                    // outer radius s/2 and odd ones the inner radius s/4.6, which gives five
                    // points.
                    val a = Math.toRadians(-90.0 + i * 36.0)
                    val rr = if (i % 2 == 0) s / 2f else s / 4.6f
                    val x = cx + (cos(a) * rr).toFloat()
                    val y = cy + (sin(a) * rr).toFloat()
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                p.close()
                c.drawPath(p, paint)
            }
            "heart" -> {
                val p = Path()
                // Two mirrored cubics run from the bottom tip (cy + 0.425·s) up to the top notch
                // (cy − 0.175·s) and back.
                p.moveTo(cx, cy + s * 0.85f / 2f)
                p.cubicTo(cx - s * 1.3f / 2f, cy, cx - s * 0.6f / 2f, cy - s * 1.1f / 2f, cx, cy - s * 0.35f / 2f)
                p.cubicTo(cx + s * 0.6f / 2f, cy - s * 1.1f / 2f, cx + s * 1.3f / 2f, cy, cx, cy + s * 0.85f / 2f)
                p.close()
                c.drawPath(p, paint)
            }
        }
    }

    private fun text(c: Canvas, t: String, w: Float, h: Float) {
        paint.textSize = minOf(w, h) * 0.68f
        paint.textAlign = Paint.Align.CENTER
        // Bold is set on the shared paint, and the emoji drawer does not reset the typeface.
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.color = Color.WHITE
        val fm = paint.fontMetrics
        c.drawText(t, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, paint)
    }
}
