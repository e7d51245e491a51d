package com.sydaria.tvlock

/** Orders backdrops by their lowest grade; backdrops without grades go last. */
class BackdropGradeComparator : java.util.Comparator<Backdrop> {
    /**
     * 99 sorts PLAIN, which has no grades, after every graded backdrop.
     */
    override fun compare(a: Backdrop, b: Backdrop): Int =
        (a.grades?.first ?: 99).compareTo(b.grades?.first ?: 99)
}
