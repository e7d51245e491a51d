/*
 * Holds the quiz settings as one immutable value: load builds it from Prefs and clamps each number
 * into range, and enabledSubjects turns the chosen subjects into a list to draw from that is never
 * empty.
 */
package com.sydaria.tvlock.quiz

import android.content.Context
import com.sydaria.tvlock.Prefs

/**
 * enabledSubjects keeps Subject.entries order and only chosen subjects available at this grade; if
 * none remain it falls back to MAU_GIAO for grade 0 or below, else TOAN.
 */
data class QuizRules(
    val grade: Int,
    val mode: DifficultyMode,
    val subjects: Set<Subject>,     // môn đang bật (tổng quát cho mọi khối lớp)
    val questionsPerUnlock: Int,
    val penaltyPerWrong: Int,
    val maxQuestions: Int,
    val strictStreak: Boolean,
    val timerSeconds: Int,
    val answerDelaySeconds: Int,
    val showExplanation: Boolean,
    val lockoutAfterWrong: Int,
    val lockoutMinutes: Int,
    val bonusMinutes: Int
) {
    /** Môn thực sự được sinh câu: đang bật ∩ có ở khối lớp này. */
    val enabledSubjects: List<Subject>
        get() = Subject.entries.filter { it in subjects && it.available(grade) }
            .ifEmpty { listOf(if (grade <= 0) Subject.MAU_GIAO else Subject.TOAN) }

    companion object {
        /**
         * A stored question count of 25 becomes 20 and 0 becomes 1; grade, mode and subjects pass
         * through without clamping.
         */
        fun load(c: Context): QuizRules = QuizRules(
            grade = Prefs.grade(c),
            mode = Prefs.mode(c),
            subjects = Prefs.subjects(c),
            questionsPerUnlock = Prefs.int(c, Prefs.K.QCOUNT, Prefs.K.QCOUNT_DEF).coerceIn(1, 20),
            penaltyPerWrong = Prefs.int(c, Prefs.K.PENALTY, Prefs.K.PENALTY_DEF).coerceIn(0, 5),
            maxQuestions = Prefs.int(c, Prefs.K.MAXQ, Prefs.K.MAXQ_DEF).coerceIn(1, 30),
            strictStreak = Prefs.bool(c, Prefs.K.STRICT, false),
            timerSeconds = Prefs.int(c, Prefs.K.TIMER, Prefs.K.TIMER_DEF).coerceAtLeast(0),
            answerDelaySeconds = Prefs.int(c, Prefs.K.DELAY, Prefs.K.DELAY_DEF).coerceAtLeast(0),
            showExplanation = Prefs.bool(c, Prefs.K.EXPLAIN, true),
            lockoutAfterWrong = Prefs.int(c, Prefs.K.LOCK_AFTER, Prefs.K.LOCK_AFTER_DEF).coerceAtLeast(0),
            lockoutMinutes = Prefs.int(c, Prefs.K.LOCK_MIN, Prefs.K.LOCK_MIN_DEF).coerceAtLeast(1),
            bonusMinutes = Prefs.int(c, Prefs.K.BONUS, Prefs.K.BONUS_DEF).coerceAtLeast(0)
        )
    }
}
