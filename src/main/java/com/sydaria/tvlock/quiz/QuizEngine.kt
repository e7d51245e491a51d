package com.sydaria.tvlock.quiz

import android.content.Context
import android.util.Log
import com.sydaria.tvlock.Prefs
import kotlin.random.Random

class QuizEngine(context: Context, private val rnd: Random = Random.Default) {

    val repo = QuestionRepository(context.applicationContext)

    init {
        // Assigns a shared hook on EmojiFilter, so every new engine sets it again.
        EmojiFilter.ok = EmojiSupport::canDraw
    }

    // lưu ~60 câu gần nhất để không lặp lại trong phiên này
    private val recent = ArrayDeque<String>()

    fun next(rules: QuizRules): Question {
        val subjects = rules.enabledSubjects
        // Up to twelve draws. From the 11th draw (attempt 10) a recently seen key is accepted, so
        // a small pool still returns a question before reaching the fallback.
        repeat(12) { attempt ->
            val subj = subjects.random(rnd)
            val diff = rules.mode.pick(rnd)
            val q = try {
                if (subj == Subject.MAU_GIAO) Preschool.generate(diff, rnd)
                else produce(subj, rules.grade, diff)?.let {
                    // The draft's own difficulty takes precedence over the drawn one.
                    build(subj, rules.grade, it.difficulty ?: diff, it)
                }
            } catch (e: Exception) {
                Log.w(Prefs.TAG, "Sinh câu ${subj.id} lớp ${rules.grade} ${diff.label} lỗi", e)
                null
            }
            if (q != null && (q.key !in recent || attempt >= 10)) {
                remember(q.key)
                return q
            }
        }
        // phòng thủ cuối: toán theo khối lớp
        val diff = rules.mode.pick(rnd)
        // khối mẫu giáo thì rơi về câu mẫu giáo
        if (rules.grade <= 0) {
            val fb = Preschool.generate(diff, rnd)
            remember(fb.key)
            return fb
        }
        val q = build(Subject.TOAN, rules.grade, diff, MathGenerator.generate(rules.grade, diff, rnd))
        remember(q.key)
        return q
    }

    private fun produce(s: Subject, g: Int, d: Difficulty): Draft? = when (s) {
        // mẫu giáo được sinh riêng trong next()
        Subject.MAU_GIAO -> null
        Subject.TOAN -> MathGenerator.generate(g, d, rnd)
        // môn văn ghép 2 ngân hàng: đến lớp 9 có 35% ưu tiên chính tả, còn lại ưu tiên văn
        Subject.VAN -> {
            // Up to grade 9, 35% of draws try the spelling bank first. Above grade 9, "van" always
            // goes first. The other bank is the backup.
            val primary = if (g <= 9 && rnd.nextInt(100) < 35) "chinh-ta" else "van"
            val secondary = if (primary == "van") "chinh-ta" else "van"
            bank(s, primary, g, d) ?: bank(s, secondary, g, d)
        }
        Subject.ANH -> mix(55, { LanguageGenerator.english(repo.vocab("en"), g, d, rnd) }, { bank(s, "anh", g, d) })
        Subject.NHAT -> mix(65, { LanguageGenerator.japanese(repo.vocab("ja"), g, d, rnd) }, { bank(s, "nhat", g, d) })
        Subject.TRUNG -> mix(60, { LanguageGenerator.chinese(repo.vocab("zh"), g, d, rnd) }, { bank(s, "trung", g, d) })
        Subject.KHOA_HOC -> bank(s, "khoa-hoc", g, d)
        Subject.SU_DIA -> bank(s, "su-dia", g, d)
    }

    /** Trộn sinh-tự-động với ngân hàng offline theo tỉ lệ pct%, nguồn kia làm dự phòng. */
    private fun mix(pct: Int, primary: () -> Draft?, secondary: () -> Draft?): Draft? =
        if (rnd.nextInt(100) < pct) primary() ?: secondary() else secondary() ?: primary()

    private fun bank(s: Subject, name: String, g: Int, d: Difficulty): Draft? =
        repo.pickBank(name, g, d, rnd, recent) { "${s.id}|${it.q}|${it.a}" }?.let {
            Draft(it.q, it.a, it.w, it.e, Difficulty.of(it.d))
        }

    private fun build(s: Subject, g: Int, d: Difficulty, draft: Draft): Question {
        // At most three wrong answers are kept, so there are up to four options. The answer's
        // index is looked up after shuffling.
        val options = (draft.wrongs.take(3) + draft.answer).shuffled(rnd)
        return Question(s, g, d, draft.text, options, options.indexOf(draft.answer), draft.explanation)
    }

    private fun remember(key: String) {
        // Removing first moves a repeated key to the newest end. Keys stay unique, at most 60 are
        // kept, and the oldest is dropped first.
        recent.remove(key)
        recent.addLast(key)
        while (recent.size > 60) recent.removeFirst()
    }
}
