/*
 * Three numbered difficulty levels with display labels; of() turns any unmatched level, such as 5,
 * into NORMAL.
 */
package com.sydaria.tvlock.quiz

enum class Difficulty(val level: Int, val label: String) {
    EASY(1, "Dễ"),
    NORMAL(2, "Vừa"),
    HARD(3, "Khó");

    companion object {
        fun of(level: Int): Difficulty = entries.find { it.level == level } ?: NORMAL
    }
}
