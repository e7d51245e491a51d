package com.sydaria.tvlock

import android.app.Dialog

/** Closes the preview dialog when the overlay is unlocked or left. */
class PreviewOverlayListener(private val dlg: Dialog) : QuizOverlay.Listener {
    /**
     * Unlock details are ignored. Any way out of the preview just closes the dialog.
     */
    override fun onUnlocked(byParent: Boolean, wrongAnswers: Int, perfect: Boolean) = dlg.dismiss()
    override fun onLeave() = dlg.dismiss()
}
