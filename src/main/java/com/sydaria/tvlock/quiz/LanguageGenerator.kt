package com.sydaria.tvlock.quiz

import kotlin.math.abs
import kotlin.random.Random

/**
 * Generators cho tiếng Anh / Nhật / Trung. Độ khó quyết định nhóm lớp của từ
 * và tỉ lệ các dạng câu hỏi:
 *  - nhận diện   : cho từ, chọn nghĩa
 *  - phản xạ ngược: cho nghĩa (vi), chọn từ/chữ đúng
 *  - đọc chữ     : cho chữ Hán / chữ Trung, chọn cách đọc
 * Phiên âm (romaji/pinyin) chỉ đi kèm đáp án ở EASY.
 */
object LanguageGenerator {

    // ── Bảng chữ cái ──
    private const val HIRA = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわん"
    /**
     * Indexed in step with HIRA and KATA: all three hold 45 entries, so the same index gives a
     * kana and its romaji.
     */
    private val ROMA = listOf(
        "a","i","u","e","o","ka","ki","ku","ke","ko","sa","shi","su","se","so",
        "ta","chi","tsu","te","to","na","ni","nu","ne","no","ha","hi","fu","he",
        "ho","ma","mi","mu","me","mo","ya","yu","yo","ra","ri","ru","re","ro","wa","n"
    )
    private const val KATA = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン"
    private const val HIRA_D = "がぎぐげござじずぜぞだでどばびぶべぼぱぴぷぺぽ"
    /**
     * Indexed in step with HIRA_D and KATA_D, which hold 23 entries each.
     */
    private val ROMA_D = listOf("ga","gi","gu","ge","go","za","ji","zu","ze","zo","da","de","do","ba","bi","bu","be","bo","pa","pi","pu","pe","po")
    private const val KATA_D = "ガギグゲゴザジズゼゾダデドバビブベボパピプペポ"

    /**
     * Grades up to 4 map to 1, 5–7 to 2, 8–10 to 3, and anything above to 4. Zero or negative
     * grades map to 1.
     */
    fun level(grade: Int): Int = when {
        grade <= 4 -> 1; grade <= 7 -> 2; grade <= 10 -> 3; else -> 4
    }

    /** Tỉ lệ (%) câu "nhận diện" so với "cho nghĩa" theo độ khó. */
    private fun recognizeShare(d: Difficulty) = when (d) {
        Difficulty.EASY -> 70; Difficulty.NORMAL -> 50; Difficulty.HARD -> 30
    }

    /** Lọc lớp theo độ khó: EASY rộng, NORMAL = lớp, HARD thêm một bậc. */
    private fun pool(words: List<QuestionRepository.Word>, grade: Int, d: Difficulty): List<QuestionRepository.Word> {
        val gradeLv = level(grade)
        val levels = when (d) {
            // At gradeLv = 1 the range shrinks to 1..1. At gradeLv = 3 it is 2..3.
            Difficulty.EASY -> (gradeLv - 1).coerceAtLeast(1)..gradeLv
            Difficulty.NORMAL -> gradeLv..gradeLv
            Difficulty.HARD -> gradeLv..(gradeLv + 1).coerceAtMost(4)
        }
        // Fewer than 8 matches widens the pool to lv ≤ gradeLv + 1, then to all words. The result
        // is empty only if words is empty, and random() would throw on that.
        return words.filter { it.lv in levels }.takeIf { it.size >= 8 }
            ?: words.filter { it.lv <= gradeLv + 1 }.ifEmpty { words }
    }

    /** Tạo 3 đáp án nhiễu gần chủ đề + cùng lớp; bỏ đáp án bị trùng nghĩa. */
    private fun distractors(
        target: QuestionRepository.Word,
        all: List<QuestionRepository.Word>,
        r: Random,
        show: (QuestionRepository.Word) -> String?  // null => không dùng được làm đáp án
    ): List<String>? {
        // Returns null when the target cannot be shown, or when fewer than 3 distinct distractors
        // are found.
        val targetShow = show(target) ?: return null
        val sameTopic = if (target.t != null) all.filter { it.t == target.t }.shuffled(r) else emptyList()
        val sameLv = all.filter { abs(it.lv - target.lv) <= 1 }.shuffled(r)
        val pick = LinkedHashSet<String>()
        // Candidates are tried topic first, then nearby level, then random, and there are at most
        // 92 of them. The same word can appear more than once; the set drops repeated strings.
        for (w in sameTopic.take(12) + sameLv.take(40) + all.shuffled(r).take(40)) {
            if (w.w == target.w) continue
            if (w.vi.equals(target.vi, true)) continue            // tránh đáp án đồng nghĩa
            if (target.group != null && w.group == target.group) continue // cùng họ chữ Hán
            val s = show(w) ?: continue                            // bỏ nếu không dùng được làm đáp án
            if (s == targetShow || pick.contains(s)) continue
            pick.add(s)
            if (pick.size == 3) return pick.toList()
        }
        return null
    }

    // ═════════════════════════ TIẾNG ANH ═════════════════════════

    fun english(words: List<QuestionRepository.Word>, grade: Int, d: Difficulty, r: Random): Draft? {
        if (words.size < 8) return null
        val p = pool(words, grade, d).random(r)
        // nextInt(100) < share is true share% of the time. EASY, for example, gives recognition 70
        // times in 100.
        return if (r.nextInt(100) < recognizeShare(d)) {
            // Nhận diện: biết từ → chọn nghĩa
            val opts = distractors(p, words, r) { it.vi } ?: return null
            Draft("“${p.w}” nghĩa là gì?", p.vi, opts)
        } else {
            // Phản xạ ngược: cho nghĩa → chọn từ
            val opts = distractors(p, words, r) { it.w } ?: return null
            Draft("“${p.vi}” trong tiếng Anh là gì?", p.w, opts)
        }
    }

    // ═════════════════════════ TIẾNG NHẬT ═════════════════════════

    private fun kana(d: Difficulty, r: Random): Draft {
        val (k, opts, name) = when (d) {
            Difficulty.EASY -> Triple(HIRA, ROMA, "Hiragana")
            Difficulty.NORMAL -> if (r.nextBoolean()) Triple(KATA, ROMA, "Katakana") else Triple(HIRA_D, ROMA_D, "Hiragana")
            Difficulty.HARD -> if (r.nextBoolean()) Triple(KATA_D, ROMA_D, "Katakana") else Triple(KATA, ROMA, "Katakana")
        }
        // The index picks from both k and opts, so their lengths must match. Otherwise opts[i] can
        // go out of range.
        val i = r.nextInt(k.length)
        val ans = opts[i]
        val wrong = opts.filter { it != ans }.shuffled(r).take(3)
        return Draft("Chữ $name「${k[i]}」đọc là gì?", ans, wrong)
    }

    fun japanese(words: List<QuestionRepository.Word>, grade: Int, d: Difficulty, r: Random): Draft? {
        // Mốc bảng chữ phụ thuộc lớp + độ khó
        val chancePct = when {
            grade <= 6 && d == Difficulty.EASY -> 40   // tập trung chữ
            grade <= 6 -> 25
            else -> 10                                  // học theo từ
        }
        // Lists of fewer than 8 words fall back to kana, so this check never returns null.
        if (words.size < 8 || r.nextInt(100) < chancePct) return kana(d, r)

        val p = pool(words, grade, d).random(r)
        val hasKanji = words.filter { it.kanji != null }

        // Kỹ thuật Hán tự: chỉ khi có kanji (HARD/NORMAL, 35%)
        if (p.kanji != null && d != Difficulty.EASY && r.nextInt(100) < 35) {
            // Distractors come only from words with kanji, and they show the reading w, matching
            // the answer p.w.
            val opts = distractors(p, hasKanji, r) { it.w } ?: return null
            return Draft("Chữ Hán「${p.kanji}」đọc là gì?", p.w,
                opts, "「${p.kanji}」(${p.w}, ${p.reading}) nghĩa là “${p.vi}”.")
        }

        return if (r.nextInt(100) < recognizeShare(d)) {
            // Nhận diện: biết từ → chọn nghĩa
            val label = if (d == Difficulty.HARD && p.kanji != null) "「${p.kanji}」"
                        else if (d == Difficulty.EASY && p.reading != null) "「${p.w}」(${p.reading})"
                        else "「${p.w}」"
            val opts = distractors(p, words, r) { it.vi } ?: return null
            Draft("$label nghĩa là gì?", p.vi, opts)
        } else {
            // Phản xạ ngược: cho nghĩa → chọn từ. EASY có phiên âm hỗ trợ; NORMAL/HARD thì không.
            val show: (QuestionRepository.Word) -> String? =
                if (d == Difficulty.EASY) ({ x -> x.reading?.let { "${x.w} ($it)" } ?: x.w })
                else ({ x -> x.w })
            val opts = distractors(p, words, r, show) ?: return null
            // Both show lambdas always return a string, so !! cannot throw.
            Draft("“${p.vi}” trong tiếng Nhật là gì?", show(p)!!, opts)
        }
    }

    // ═════════════════════════ TIẾNG TRUNG ═════════════════════════

    fun chinese(words: List<QuestionRepository.Word>, grade: Int, d: Difficulty, r: Random): Draft? {
        if (words.size < 8) return null
        val p = pool(words, grade, d).random(r)

        // Pinyin: chỉ ở NORMAL/HARD (EASY luôn có pinyin làm manh mối); 30%
        if (d != Difficulty.EASY && p.reading != null && r.nextInt(100) < 30) {
            // Readings are lowercased on both sides. A distractor that differs from the answer
            // only by case is therefore dropped.
            val opts = distractors(p, words, r) { it.reading?.lowercase() } ?: return null
            // The condition above has already checked that reading is non-null.
            return Draft("Chữ「${p.w}」đọc là gì?", p.reading!!.lowercase(),
                opts, "「${p.w}」(${p.reading}) nghĩa là “${p.vi}”.")
        }

        return if (r.nextInt(100) < recognizeShare(d)) {
            val label = if (d == Difficulty.EASY && p.reading != null) "「${p.w}」(${p.reading})" else "「${p.w}」"
            val opts = distractors(p, words, r) { it.vi } ?: return null
            Draft("$label nghĩa là gì?", p.vi, opts)
        } else {
            // Phản xạ ngược: EASY có pinyin, NORMAL/HARD thì không
            val show: (QuestionRepository.Word) -> String? =
                if (d == Difficulty.EASY) ({ x -> x.reading?.let { "${x.w} ($it)" } ?: x.w })
                else ({ x -> x.w })
            val opts = distractors(p, words, r, show) ?: return null
            Draft("“${p.vi}” trong tiếng Trung là gì?", show(p)!!, opts)
        }
    }
}
