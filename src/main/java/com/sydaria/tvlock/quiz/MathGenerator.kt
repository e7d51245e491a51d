package com.sydaria.tvlock.quiz

import kotlin.math.abs
import kotlin.random.Random

/**
 * Sinh câu hỏi Toán theo khối lớp; độ khó làm số lớn hơn hoặc thêm bước.
 *  - lớp 1: cộng trừ trong 10/20; lớp 2: trong 100
 *  - lớp 3: bảng nhân, chia hết
 *  - lớp 4–5: phép tính nhiều chữ số, thứ tự thực hiện phép tính
 *  - lớp 6–9: số âm, luỹ thừa, giải ax + b = c
 *  - lớp 10–12: ax + b = cx + d, luỹ thừa cơ số âm, nghiệm phương trình bậc hai
 * Trước lớp 6 không có kết quả âm; phép chia luôn chia hết.
 */
object MathGenerator {

    fun generate(grade: Int, d: Difficulty, rnd: Random): Draft {
        val k = d.level
        return when {
            grade <= 1 -> addSub(if (k == 1) 10 else 20, rnd)
            grade == 2 -> addSub(if (k == 1) 50 else 100, rnd)
            grade == 3 -> if (rnd.nextBoolean()) times(3 + 3 * k, rnd) else divide(3 + 3 * k, rnd)
            grade <= 5 -> if (rnd.nextBoolean()) multiDigit(k, rnd) else orderOfOps(k, rnd)
            grade <= 9 -> when (rnd.nextInt(3)) {
                0 -> negatives(k, rnd)
                1 -> power(2 + k, 1 + k, false, rnd)
                else -> linear(k, rnd)
            }
            else -> when (rnd.nextInt(3)) {
                0 -> linearBoth(k, rnd)
                1 -> power(2 + k, 2 + k, true, rnd)
                else -> quadratic(k, rnd)
            }
        }
    }

    private fun addSub(max: Int, rnd: Random): Draft {
        val a = rnd.nextInt(1, max)
        return if (rnd.nextBoolean()) {
            val b = rnd.nextInt(1, max - a + 1)
            draft("$a + $b = ?", a + b, rnd, false, work(a, b, '+'))
        } else {
            val b = rnd.nextInt(0, a + 1)
            draft("$a − $b = ?", a - b, rnd, false, work(a, b, '−'))
        }
    }

    /** Số trừ/số hạng có hai chữ số thì tách chục rồi đơn vị. */
    private fun work(a: Int, b: Int, op: Char): String {
        val r = if (op == '+') a + b else a - b
        if (b < 10 || b % 10 == 0) return "$a $op $b = $r."
        val mid = if (op == '+') a + b / 10 * 10 else a - b / 10 * 10
        return "$a $op $b = $a $op ${b / 10 * 10} $op ${b % 10} = $mid $op ${b % 10} = $r."
    }

    private fun times(table: Int, rnd: Random): Draft {
        val a = rnd.nextInt(2, table + 1)
        val b = rnd.nextInt(2, 11)
        return draft("$a × $b = ?", a * b, rnd, false, "Bảng nhân $a: $a × $b = ${a * b}.")
    }

    private fun divide(table: Int, rnd: Random): Draft {
        val b = rnd.nextInt(2, table + 1)
        val q = rnd.nextInt(2, 11)
        return draft("${b * q} : $b = ?", q, rnd, false, "Vì $q × $b = ${b * q} nên ${b * q} : $b = $q.")
    }

    private fun multiDigit(k: Int, rnd: Random): Draft = when (k) {
        1 -> {
            val a = rnd.nextInt(100, 1000); val b = rnd.nextInt(100, 1000)
            draft("$a + $b = ?", a + b, rnd, false, "Cộng theo hàng đơn vị, chục, trăm: $a + $b = ${a + b}.")
        }
        2 -> {
            val a = rnd.nextInt(12, 100); val b = rnd.nextInt(3, 10)
            draft("$a × $b = ?", a * b, rnd, false,
                "$a × $b = ${a / 10 * 10} × $b + ${a % 10} × $b = ${a / 10 * 10 * b} + ${a % 10 * b} = ${a * b}.")
        }
        else -> if (rnd.nextBoolean()) {
            val a = rnd.nextInt(12, 100); val b = rnd.nextInt(12, 100)
            draft("$a × $b = ?", a * b, rnd, false,
                "$a × $b = $a × ${b / 10 * 10} + $a × ${b % 10} = ${a * (b / 10 * 10)} + ${a * (b % 10)} = ${a * b}.")
        } else {
            val b = rnd.nextInt(3, 10); val q = rnd.nextInt(112, 1000)
            draft("${b * q} : $b = ?", q, rnd, false, "Chia lần lượt từ hàng cao: ${b * q} : $b = $q, thử lại $q × $b = ${b * q}.")
        }
    }

    private fun orderOfOps(k: Int, rnd: Random): Draft {
        val n = 5 * k + 5
        val a = rnd.nextInt(2, n); val b = rnd.nextInt(2, 10); val c = rnd.nextInt(2, 10)
        return when (k) {
            1 -> draft("$a + $b × $c = ?", a + b * c, rnd, false,
                "Nhân trước, cộng sau: $b × $c = ${b * c}; $a + ${b * c} = ${a + b * c}.")
            2 -> {
                val m = a * b; val s = rnd.nextInt(1, m)
                draft("$a × $b − $s = ?", m - s, rnd, false, "Nhân trước, trừ sau: $a × $b = $m; $m − $s = ${m - s}.")
            }
            else -> {
                val m = (a + b) * c; val s = rnd.nextInt(1, m)
                draft("($a + $b) × $c − $s = ?", m - s, rnd, false,
                    "Trong ngoặc trước: $a + $b = ${a + b}; ${a + b} × $c = $m; $m − $s = ${m - s}.")
            }
        }
    }

    private fun negatives(k: Int, rnd: Random): Draft {
        val n = 10 * k
        val a = -rnd.nextInt(1, n + 1); val b = rnd.nextInt(-n, n + 1)
        return when (rnd.nextInt(3)) {
            0 -> draft("${p(a)} + ${p(b)} = ?", a + b, rnd, true, "${p(a)} + ${p(b)} = ${a + b}.")
            1 -> draft("${p(a)} − ${p(b)} = ?", a - b, rnd, true,
                "Trừ một số là cộng số đối: ${p(a)} + ${p(-b)} = ${a - b}.")
            else -> draft("${p(a)} × ${p(b)} = ?", a * b, rnd, true,
                "${abs(a)} × ${abs(b)} = ${abs(a * b)}; " +
                    (if (a * b < 0) "khác dấu nên kết quả âm: ${a * b}." else "kết quả là ${a * b}."))
        }
    }

    private fun power(maxBase: Int, maxExp: Int, negative: Boolean, rnd: Random): Draft {
        val base = rnd.nextInt(2, maxBase + 1) * (if (negative && rnd.nextBoolean()) -1 else 1)
        val e = rnd.nextInt(2, maxExp + 1)
        var v = 1
        repeat(e) { v *= base }
        return draft("${p(base)}${sup(e)} = ?", v, rnd, negative,
            List(e) { p(base) }.joinToString(" × ") + " = $v.")
    }

    private fun linear(k: Int, rnd: Random): Draft {
        val a = rnd.nextInt(2, 3 + 2 * k); val x = rnd.nextInt(-3 * k, 3 * k + 4)
        val b = rnd.nextInt(-10 * k, 10 * k + 1); val c = a * x + b
        return draft("Tìm x: ${a}x${signed(b)} = $c", x, rnd, true,
            "${a}x = $c${signed(-b)} = ${c - b}; x = ${c - b} : $a = $x.")
    }

    private fun linearBoth(k: Int, rnd: Random): Draft {
        val c = rnd.nextInt(1, 2 + k); val a = c + rnd.nextInt(1, 2 + 2 * k)
        val x = rnd.nextInt(-4 * k, 4 * k + 1); val b = rnd.nextInt(-10 * k, 10 * k + 1)
        val d = (a - c) * x + b
        val cx = if (c == 1) "x" else "${c}x"
        return draft("Tìm x: ${a}x${signed(b)} = $cx${signed(d)}", x, rnd, true,
            "Chuyển vế: ${a}x − $cx = $d${signed(-b)}, nên ${a - c}x = ${d - b}; x = $x.")
    }

    private fun quadratic(k: Int, rnd: Random): Draft {
        val r1 = rnd.nextInt(1, 3 * k + 3); var r2 = rnd.nextInt(-3 * k - 2, 3 * k + 3)
        if (r2 == r1) r2 = -r1
        val s = r1 + r2; val pr = r1 * r2
        val eq = "x²" + (if (s == 0) "" else if (-s < 0) " − ${abs(s)}x" else " + ${abs(s)}x") + signed(pr) + " = 0"
        return draft("Nghiệm lớn hơn của $eq là?", maxOf(r1, r2), rnd, true,
            "$eq ⇔ (x${signed(-r1)})(x${signed(-r2)}) = 0, nên x = $r1 hoặc x = $r2; nghiệm lớn hơn là ${maxOf(r1, r2)}.")
    }

    /** Đáp án cùng ba đáp án sai khác nhau, gần đáp án đúng. */
    private fun draft(text: String, answer: Int, rnd: Random, negative: Boolean, why: String): Draft {
        val spread = maxOf(3, abs(answer) / 10)
        val wrongs = LinkedHashSet<Int>()
        while (wrongs.size < 3) {
            val w = answer + rnd.nextInt(1, spread + 1) * (if (rnd.nextBoolean()) 1 else -1)
            if (negative || w >= 0) wrongs.add(w)
        }
        return Draft(text, answer.toString(), wrongs.map { it.toString() }, why)
    }

    private fun p(n: Int) = if (n < 0) "($n)" else "$n"
    private fun signed(n: Int) = if (n < 0) " − ${-n}" else " + $n"
    private fun sup(n: Int) = n.toString().map { "⁰¹²³⁴⁵⁶⁷⁸⁹"[it - '0'] }.joinToString("")
}
