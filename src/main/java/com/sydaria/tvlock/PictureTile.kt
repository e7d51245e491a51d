/*
 * Builds a focusable, clickable rounded tile that wraps a PictureView for the given code. The tile
 * swaps between two GradientDrawable backgrounds depending on its view state and calls onClick
 * when clicked.
 */
package com.sydaria.tvlock

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

fun Context.pictureTile(code: String, onClick: () -> Unit): FrameLayout {
    val tile = FrameLayout(this)
    val r = dp(18).toFloat()
    
    // Focused/pressed state: coral with yolk border
    val focusBg = GradientDrawable().apply {
        cornerRadius = r
        setColor(Palette.CORAL)
        setStroke(dp(5), Palette.YOLK)
    }
    val normalBg = GradientDrawable().apply {
        cornerRadius = r
        setColor(0x1FFFFFFF) // slight overlay
        setStroke(dp(2), 0x33FFFFFF)
    }
    
    // StateListDrawable uses the first state set that matches, in the order added, so the empty
    // set must come last. If it came first it would match every state and the focus look would
    // never appear.
    tile.background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), focusBg)
        addState(intArrayOf(android.R.attr.state_pressed), focusBg)
        addState(intArrayOf(), normalBg)
    }
    
    tile.isFocusable = true
    tile.isClickable = true
    tile.setOnClickListener { onClick() }
    
    val pv = PictureView(tile.context, code)
    val lp = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
        Gravity.CENTER
    ).apply {
        // The 6dp inset keeps the picture clear of the 5dp focus stroke drawn at the tile's edge.
        setMargins(dp(6), dp(6), dp(6), dp(6))
    }
    tile.addView(pv, lp)
    return tile
}
