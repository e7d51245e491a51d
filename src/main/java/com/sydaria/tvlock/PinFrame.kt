package com.sydaria.tvlock

import android.view.KeyEvent
import android.widget.FrameLayout

/** Forwards the remote's digit keys 0–9 to the PIN pad. */
class PinFrame(activity: MainActivity, private val pad: () -> PinPad) : FrameLayout(activity) {
    // Both down and up events of a digit are consumed so digits reach no other view; only down
    // enters a digit (PinPad.remoteKey).
    override fun dispatchKeyEvent(e: KeyEvent): Boolean = pad().remoteKey(e) || super.dispatchKeyEvent(e)
}
