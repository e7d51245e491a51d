/*
 * Declares an empty internal object that holds no members or state.
 */
package com.sydaria.tvlock.quiz

internal object QuestionExternalSyntheticBackport0
