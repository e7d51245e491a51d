/*
 * Holds shared colour constants as Ints; toInt() narrows each hex literal, which is too large for
 * Int.
 */
package com.sydaria.tvlock

/** Dark UI palette. */
object Palette {
    const val BG   = 0xFF141A1F.toInt()
    const val CARD = 0xFF222A31.toInt()
    const val TEXT = 0xFFF4F1EA.toInt()
    const val MUTED = 0xFFA9B1B8.toInt()
    const val CORAL = 0xFFF34949.toInt()
    const val YOLK = 0xFFFFD96A.toInt()
    const val GOOD = 0xFF6BD49A.toInt()
}
