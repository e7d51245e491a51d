package com.sydaria.tvlock.quiz

import android.content.Context
import com.sydaria.tvlock.Prefs

/**
 * enabledSubjects is never empty. With nothing usable for the grade, it falls back to MAU_GIAO at
 * grade 0 or below and TOAN otherwise, so QuizEngine.next always has a subject to draw.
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
         * Stored values are clamped. For example, qcount 50 becomes 20, penalty 9 becomes 5,
         * lockMin 0 becomes 1, and a negative timer becomes 0.
         */
        fun load(c: Context): QuizRules = QuizRules(
            grade = Prefs.grade(c),
            mode = Prefs.mode(c),
            subjects = Prefs.subjects(c),
            questionsPerUnlock = Prefs.int(c, "qcount", 2).coerceIn(1, 20),
            penaltyPerWrong = Prefs.int(c, "penalty", 1).coerceIn(0, 5),
            maxQuestions = Prefs.int(c, "maxq", 8).coerceIn(1, 30),
            strictStreak = Prefs.bool(c, "strict", false),
            timerSeconds = Prefs.int(c, "timer", 0).coerceAtLeast(0),
            answerDelaySeconds = Prefs.int(c, "delay", 0).coerceAtLeast(0),
            showExplanation = Prefs.bool(c, "explain", true),
            lockoutAfterWrong = Prefs.int(c, "lockAfter", 0).coerceAtLeast(0),
            lockoutMinutes = Prefs.int(c, "lockMin", 2).coerceAtLeast(1),
            bonusMinutes = Prefs.int(c, "bonus", 0).coerceAtLeast(0)
        )
    }
}
