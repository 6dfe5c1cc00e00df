/*
 * Puts a window into edge-to-edge, full-screen mode with the system bars hidden, and pads the
 * content view so it stays clear of the display cutout, keyboard and caption bar. Construction
 * does the setup once, and enter can be called again to re-hide the bars. The insets listener also
 * calls enter itself after the keyboard closes.
 */
package com.jalrivex.kairos

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding

internal class ImmersiveMode(
    private val window: Window,
    private val content: View,
) {
    /**
     * Keyboard visibility from the previous insets pass, used to spot the shown-to-hidden
     * transition.
     */
    private var keyboardWasVisible = false

    init {
        // Lets content draw under the system bars, so all padding comes from the listener below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val cutout = insets.getInsets(
                WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.captionBar(),
            )
            view.updatePadding(
                left = cutout.left,
                top = cutout.top,
                right = cutout.right,
                bottom = cutout.bottom,
            )
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            // Re-hide the system bars once the keyboard has been dismissed.
            if (keyboardWasVisible && !imeVisible) view.post(::enter)
            keyboardWasVisible = imeVisible
            insets
        }
        // Bars are hidden first, then insets are requested so the listener pads the view right
        // away.
        enter()
        ViewCompat.requestApplyInsets(content)
    }

    fun enter() {
        WindowCompat.getInsetsController(window, content).apply {
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
