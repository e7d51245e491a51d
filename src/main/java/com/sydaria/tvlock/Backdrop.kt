package com.sydaria.tvlock

import android.content.Context

/** Backdrop scenes. ids are stored in prefs (don't renumber). */
enum class Backdrop(val id: Int, val label: String, val card: Int, val grades: IntRange?) {
    SKY(1, "Bầu trời", 0xF01F3B5C.toInt(), 0..2),
    GARDEN(6, "Vườn hoa", 0xF0244530.toInt(), 0..2),
    CANDY(7, "Xứ kẹo", 0xF0462645.toInt(), 0..2),
    BALLOONS(8, "Bóng bay", 0xF01F3B5C.toInt(), 0..2),
    SNOW(9, "Tuyết rơi", 0xF01D3450.toInt(), 0..2),
    OCEAN(2, "Đại dương", 0xF00A2C48.toInt(), 3..5),
    FOREST(10, "Rừng cây", 0xF01E3D2A.toInt(), 3..5),
    BEACH(11, "Bãi biển", 0xF0123A52.toInt(), 3..5),
    SPACE(12, "Vũ trụ", 0xF0161E48.toInt(), 3..5),
    GEMS(13, "Đá quý", 0xF0281550.toInt(), 3..5),
    DUSK(3, "Núi chiều", 0xF02B2550.toInt(), 6..9),
    TERRACES(14, "Ruộng bậc thang", 0xF0233D22.toInt(), 6..9),
    LOTUS(15, "Hồ sen", 0xF0143B37.toInt(), 6..9),
    AUTUMN(16, "Mùa thu", 0xF0432818.toInt(), 6..9),
    CHALK(17, "Bảng phấn", 0xF0152A1F.toInt(), 6..9),
    NIGHT(4, "Đêm sao", 0xF01A2452.toInt(), 10..12),
    AURORA(18, "Cực quang", 0xF00B1F2C.toInt(), 10..12),
    CITY(19, "Phố đêm", 0xF0161B38.toInt(), 10..12),
    WAVES(20, "Sóng biển", 0xF00A2C42.toInt(), 10..12),
    PLAIN(5, "Tối giản", 0, null);

    /** Human grade-level label; empty when the backdrop has no grades. */
    val gradeLabel: String
        get() = grades?.let { r ->
            if (r.first == 0) "mẫu giáo–lớp ${r.last}" else "lớp ${r.first}–${r.last}"
        } ?: ""

    companion object {
        /** Backdrops whose grade range contains the given grade. */
        fun forGrade(grade: Int) = entries.filter { it.grades?.contains(grade) == true }

        fun byId(id: Int) = entries.firstOrNull { it.id == id }

        /** Current backdrop without consuming a turn. */
        fun peek(c: Context): Backdrop {
            // A stored id matching no entry, including AUTO (0), falls through to the grade-based
            // rotation.
            byId(Prefs.int(c, Prefs.K.BACKDROP, AUTO))?.let { return it }
            val g = Prefs.grade(c)
            // Grades no scene covers fall back to SKY, so the list is never empty and mod below
            // never divides by zero.
            val list = forGrade(g).ifEmpty { listOf(SKY) }
            // mod keeps the index in range for any turn count, e.g. turn 7 over 5 scenes picks
            // index 2.
            return list[Prefs.int(c, Prefs.K.BACKDROP_TURN, 0).mod(list.size)]
        }

        /** Next rotating scene; returns it and advances the turn when in auto mode. */
        fun next(c: Context): Backdrop {
            val b = peek(c)
            // Only auto mode advances the turn. A fixed choice leaves the counter untouched.
            if (Prefs.int(c, Prefs.K.BACKDROP, AUTO) == AUTO) {
                Prefs.setInt(c, Prefs.K.BACKDROP_TURN, Prefs.int(c, Prefs.K.BACKDROP_TURN, 0) + 1)
            }
            return b
        }

        const val AUTO = 0
    }
}
