package com.sydaria.tvlock.quiz

/**
 * Cổng lọc emoji dùng chung, có thể thay từ bên ngoài. Mặc định cho qua mọi chuỗi.
 */
object EmojiFilter {
    /**
     * Volatile so a filter swapped on one thread is seen by others.
     */
    @Volatile var ok: (String) -> Boolean = { true }
}
