package com.sydaria.tvlock

import android.view.KeyEvent
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/** Forwards the remote's digit keys 0–9 to the PIN pad. */
class PinFrame(activity: MainActivity, private val padRef: Ref.ObjectRef<PinPad?>) : FrameLayout(activity) {
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val kc = e.keyCode
        // Key codes 7..16 are KEYCODE_0..KEYCODE_9, so kc - 7 is the digit.
        if (kc in 7..16) { // DIGIT_0..9
            if (e.action == KeyEvent.ACTION_DOWN) {
                val pad = padRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property pad has not been initialized")
                pad.digit(("" + (kc - 7)))
            }
            // Both down and up events are consumed so digits reach no other view. Only down enters
            // a digit.
            return true
        }
        return super.dispatchKeyEvent(e)
    }
}
