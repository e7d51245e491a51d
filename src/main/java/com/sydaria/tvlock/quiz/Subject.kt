package com.sydaria.tvlock.quiz

/**
 * Entry order sets the order of enabledSubjects, since that list filters entries.
 */
enum class Subject(val id: String, val grades: IntRange, val defaultOn: Boolean) {
    MAU_GIAO("mau-giao", 0..0, true),    // bé 3–5 tuổi, có giọng đọc
    TOAN("toan", 1..12, true),
    VAN("van", 1..12, true),
    ANH("anh", 1..12, true),
    KHOA_HOC("khoa-hoc", 1..12, true),
    SU_DIA("su-dia", 4..12, true),
    NHAT("nhat", 1..12, false),
    TRUNG("trung", 1..12, false);

    /**
     * Only the range ends matter. SU_DIA is offered from grade 4, and MAU_GIAO only at grade 0.
     */
    fun available(grade: Int) = grade in grades.first..grades.last

    /** Tên hiển thị tuỳ khối lớp (TN-XH vs Khoa học, KHTN vs Lí-Hoá-Sinh). */
    fun displayName(grade: Int): String = when (this) {
        MAU_GIAO -> "Mẫu giáo"
        TOAN -> "Toán"
        VAN -> if (grade <= 5) "Tiếng Việt" else "Ngữ văn"
        ANH -> "Tiếng Anh"
        NHAT -> "Tiếng Nhật"
        TRUNG -> "Tiếng Trung"
        // For example, grade 4 shows "Khoa học" and grade 10 shows "Lí, Hoá, Sinh".
        KHOA_HOC -> when {
            grade <= 3 -> "Tự nhiên và Xã hội"
            grade <= 5 -> "Khoa học"
            grade <= 9 -> "Khoa học tự nhiên"
            else -> "Lí, Hoá, Sinh"
        }
        SU_DIA -> if (grade <= 9) "Lịch sử và Địa lí" else "Lịch sử, Địa lí"
    }

    /** Tên ổn định trên màn Cài đặt (không đổi theo khối lớp). */
    val settingsName: String get() = when (this) {
        MAU_GIAO -> "Mẫu giáo (3–5 tuổi, có giọng đọc)"
        TOAN -> "Toán"
        VAN -> "Tiếng Việt, Ngữ văn"
        ANH -> "Tiếng Anh"
        NHAT -> "Tiếng Nhật"
        TRUNG -> "Tiếng Trung"
        KHOA_HOC -> "Khoa học (TN-XH, KHTN, Lí, Hoá, Sinh)"
        SU_DIA -> "Lịch sử và Địa lí"
    }

    /**
     * Returns null for an unknown id.
     */
    companion object { fun byId(id: String) = entries.find { it.id == id } }
}
