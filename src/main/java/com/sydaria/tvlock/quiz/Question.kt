package com.sydaria.tvlock.quiz

/** Một câu hỏi trắc nghiệm. */
data class Question(
    val subject: Subject,
    val grade: Int,
    val difficulty: Difficulty,
    val text: String,
    val options: List<String>,
    val answer: Int,
    val explanation: String?,
    val pictures: List<String>? = null,   // câu hỏi tranh
    val stimulus: String? = null,         // khối đề dùng chung
    val speech: String? = null,           // câu để đọc
    val speakOptions: Boolean = false,    // đọc luôn các đáp án
) {
    /**
     * True for any non-null list, even an empty one. key below throws if answer is not a valid
     * index into options.
     */
    val isPicture: Boolean get() = pictures != null
    /** Khoá chống lặp gần đây. */
    val key: String get() = "${subject.id}|$text|${options[answer]}"
}
