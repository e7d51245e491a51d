/*
 * Holds one question's text, its correct answer and wrong choices, with an optional explanation
 * and difficulty.
 */
package com.sydaria.tvlock.quiz

data class Draft(
    val text: String,
    val answer: String,
    val wrongs: List<String>,
    val explanation: String? = null,
    val difficulty: Difficulty? = null
)
