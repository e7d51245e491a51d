/*
 * Turns a grade number into a Vietnamese label for display.
 */
package com.sydaria.tvlock.quiz

/**
 * Any grade of zero or below gets the kindergarten label, e.g. 0 gives "Mẫu giáo" while 3 gives
 * "Lớp 3".
 */
fun gradeName(grade: Int) = if (grade <= 0) "Mẫu giáo" else "Lớp $grade"
