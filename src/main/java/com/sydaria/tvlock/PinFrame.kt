package com.sydaria.tvlock

import android.view.KeyEvent
import android.widget.FrameLayout

/** Forwards the remote's digit keys 0–9 to the PIN pad. */
class PinFrame(activity: MainActivity, private val pad: () -> PinPad) : FrameLayout(activity) {
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val kc = e.keyCode
        if (kc in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            if (e.action == KeyEvent.ACTION_DOWN) {
                pad().digit("${kc - KeyEvent.KEYCODE_0}")
            }
            // Both down and up events are consumed so digits reach no other view. Only down enters
            // a digit.
            return true
        }
        return super.dispatchKeyEvent(e)
    }
}
