/*
 * Helpers shared by the tests: letting main-looper time pass, collecting the shown texts of a view
 * tree, clicking by text, and answering math questions. solve works out a question's value from
 * its text alone with Expr, a small recursive-descent parser, so tests can pick the right or a
 * wrong option without asking the app. Clicks idle afterwards, so posted UI work lands before the
 * next read.
 */
package com.sydaria.tvlock

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Lets time pass on the main looper. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Every TextView (buttons too) under this view that is shown. */
fun View.textViews(): List<TextView> = when {
    // A hidden view hides its whole subtree, so nothing inside a hidden panel is found.
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(this)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
    else -> emptyList()
}

fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
fun View.texts() = textViews().map { it.text.toString() }
fun View.byText(t: String): TextView = textViews().first { it.text.toString() == t }
fun View.click(t: String) { byText(t).performClick(); idle() }

/** Clicks the right (or a wrong) option of a math question, then "Tiếp tục" when an explanation shows. */
fun View.answer(right: Boolean) {
    val a = solve(texts().first { it.endsWith("= ?") }).toString()
    // Only buttons with numeric text count as options, so buttons such as "Tiếp tục" are never
    // picked. A wrong answer takes the first numeric button that differs from the solved value.
    textViews().first { it is Button && it.text.toString().toIntOrNull() != null && (it.text == a) == right }.performClick()
    idle()
    if ("Tiếp tục" in texts()) click("Tiếp tục")
}

/** The value a math question asks for, worked out from its text alone. */
fun solve(q: String): Int = when {
    // Tries every x in -2000..2000 on both sides of the equation. single fails unless exactly one
    // x fits; for example, "3x + 2 = 11" gives 3.
    q.startsWith("Tìm x: ") -> q.removePrefix("Tìm x: ").split(" = ").let { (l, r) ->
        (-2000..2000).single { x -> Expr(l, x).value() == Expr(r, x).value() }
    }
    // Keeps the larger integer root in the same range: "x² − 5x + 6" has roots 2 and 3, so it
    // gives 3.
    q.startsWith("Nghiệm lớn hơn của ") -> q.removePrefix("Nghiệm lớn hơn của ").removeSuffix(" = 0 là?").let { p ->
        (-2000..2000).filter { x -> Expr(p, x).value() == 0 }.max()
    }
    else -> Expr(q.removeSuffix(" = ?"), 0).value()
}

/** + − × : with brackets, superscript powers, negative numbers and x; division must be exact. */
private class Expr(s: String, private val x: Int) {
    private val s = s.replace(" ", "")
    /**
     * The read position, shared by all the parsing methods as they move through s.
     */
    private var i = 0

    /**
     * Fails if characters are left over where the parser stopped.
     */
    fun value(): Int = sum().also { check(i == s.length) { "không đọc được: $s" } }

    private fun sum(): Int {
        var v = product()
        // Binary minus is "−" (U+2212), while atom reads ASCII '-' as negation. Terms are taken
        // left to right, so 10−3−2 is 5.
        while (i < s.length && s[i] in "+−") v = if (s[i++] == '+') v + product() else v - product()
        return v
    }

    private fun product(): Int {
        var v = power()
        while (i < s.length && s[i] in "×:") {
            if (s[i++] == '×') v *= power()
            else { val d = power(); check(v % d == 0) { "chia có dư: $s" }; v /= d }
        }
        return v
    }

    private fun power(): Int {
        val base = atom()
        val sup = "⁰¹²³⁴⁵⁶⁷⁸⁹"
        var e = 0; var any = false
        // Superscript digits build the exponent, so 2¹⁰ is 1024. The base is a single atom, so -3²
        // reads as 9.
        while (i < s.length && s[i] in sup) { e = e * 10 + sup.indexOf(s[i++]); any = true }
        return if (any) (1..e).fold(1) { acc, _ -> acc * base } else base
    }

    private fun atom(): Int = when {
        // A bracket holds a full sum and must be closed by ')'.
        s[i] == '(' -> { i++; sum().also { check(s[i++] == ')') } }
        s[i] == '-' -> { i++; -atom() }
        s[i] == 'x' -> { i++; x }
        else -> {
            val start = i
            while (i < s.length && s[i].isDigit()) i++
            val n = s.substring(start, i).toInt()
            // A number right before x is its coefficient, so 5x with x = 4 gives 20.
            if (i < s.length && s[i] == 'x') { i++; n * x } else n
        }
    }
}
