/*
 * Checks the question sources behind the quiz: the bank and vocabulary assets for the non-math
 * subjects, the math generator across all grades and difficulties, and how the engine chooses a
 * subject at the edges. Answers are compared with solve from TestKit, which reads only the
 * question text, so no check rests on the generator's own answer field. Fixed Random seeds make
 * each run draw the same questions.
 */
package com.sydaria.tvlock

import com.sydaria.tvlock.quiz.Difficulty
import com.sydaria.tvlock.quiz.DifficultyMode
import com.sydaria.tvlock.quiz.MathGenerator
import com.sydaria.tvlock.quiz.QuizEngine
import com.sydaria.tvlock.quiz.QuizRules
import com.sydaria.tvlock.quiz.Subject
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuizQuestionsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Takes the saved rules and sets one subject at the given grade, with the difficulty mode set
     * to RANDOM.
     */
    private fun rules(s: Subject, grade: Int) = QuizRules.load(app).copy(grade = grade, subjects = setOf(s), mode = DifficultyMode.RANDOM)

    @Test fun everySubjectGivesQuestionsFromTheAssets() {
        val engine = QuizEngine(app, Random(7))
        for (s in listOf(Subject.VAN, Subject.ANH, Subject.NHAT, Subject.TRUNG, Subject.KHOA_HOC, Subject.SU_DIA)) {
            // The subject's first grade, then grades 8 and 12, with four questions each.
            for (grade in listOf(s.grades.first, 8, 12)) repeat(4) {
                val q = engine.next(rules(s, grade))
                assertEquals("$q", s, q.subject)
                // The right option's text appears exactly once among the options, so the answer
                // index points to exactly one option.
                assertEquals("$q", 1, q.options.count { it == q.options[q.answer] })
                assertEquals("$q", 4, q.options.size)
            }
        }
        // Each named bank has a bankSize of at least 8, and each language has a vocabSize of at
        // least 12.
        for (bank in listOf("van", "chinh-ta", "anh", "nhat", "trung", "khoa-hoc", "su-dia")) assertTrue(bank, engine.repo.bankSize(bank) >= 8)
        for (lang in listOf("en", "ja", "zh")) assertTrue(lang, engine.repo.vocabSize(lang) >= 12)
    }

    @Test fun mathAnswersAreRightAndWrongsDistinctInEveryBand() {
        val rnd = Random(1)
        for (grade in 1..12) for (d in Difficulty.entries) repeat(60) {
            val draft = MathGenerator.generate(grade, d, rnd)
            val value = solve(draft.text)
            assertEquals(draft.text, value.toString(), draft.answer)
            assertEquals(draft.text, 3, draft.wrongs.toSet().size)
            assertTrue(draft.text, draft.answer !in draft.wrongs)
            // Below grade 6 the value and every wrong option are non-negative. The wrong options
            // must be numeric strings, or toInt throws.
            if (grade < 6) assertTrue(draft.text, value >= 0 && draft.wrongs.all { it.toInt() >= 0 })
            assertNotEquals(null, draft.explanation)
        }
    }

    /**
     * Grade 0 with math chosen still yields a preschool question. With no subjects chosen at grade
     * 4, the engine falls back to math.
     */
    @Test fun preschoolAtGradeZeroAndMathAsLastFallback() {
        val engine = QuizEngine(app, Random(3))
        assertEquals(Subject.MAU_GIAO, engine.next(rules(Subject.TOAN, 0)).subject)
        val q = engine.next(QuizRules.load(app).copy(grade = 4, subjects = emptySet()))
        assertEquals(Subject.TOAN, q.subject)
        assertEquals(solve(q.text).toString(), q.options[q.answer])
    }
}
