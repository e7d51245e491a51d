/*
 * Chooses the difficulty for a question: EASY, NORMAL and HARD map one-to-one, while RANDOM draws
 * any of the three levels from the given Random.
 */
package com.sydaria.tvlock.quiz

import kotlin.random.Random

enum class DifficultyMode(val label: String) {
    EASY("Dễ"),
    NORMAL("Bình thường"),
    HARD("Khó"),
    RANDOM("Ngẫu nhiên");

    fun pick(rnd: Random): Difficulty = when (this) {
        EASY -> Difficulty.EASY
        NORMAL -> Difficulty.NORMAL
        HARD -> Difficulty.HARD
        RANDOM -> Difficulty.entries.random(rnd)
    }
}
