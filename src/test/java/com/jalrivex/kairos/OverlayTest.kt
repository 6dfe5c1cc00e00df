/*
 * Checks the video overlay with native Robolectric graphics. A framed renderer inside a mask
 * layout sizes and offsets itself for fill framing and a focus point, and reports rotated frame
 * sizes. The test then removes the renderer and draws the mask on its own, because the texture
 * view needs a hardware canvas. This confirms that a scaled cutout leaves the background visible
 * while the rest of the tile is painted black.
 */
package com.jalrivex.kairos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayTest {
    @Test
    fun videoIsFramedInsideItsMaskWithCutoutsOpen() {
        // A plain activity hosts the layout so that layout parameters take effect.
        val context = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val renderer = FramedVideoRenderer(context)
        val layout = VideoMaskLayout(context).apply {
            addView(renderer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        context.setContentView(layout)
        var reported: Pair<Int, Int>? = null
        // Captures the size the renderer reports after rotation.
        renderer.frameSizeChanged = { w, h -> reported = w to h }
        // A 16:9 picture filling a 200x200 tile, focused on its left edge.
        renderer.frame(200, 200, false, 1.0, 0.0, 0.5)
        (renderer.layoutParams as FrameLayout.LayoutParams).let {
            // Fill makes the width 200 * 16 / 9 = 355.6, rounded to 356. A focus of 0 pins the
            // left margin at 0, so the overflow falls on the right.
            assertEquals(356, it.width); assertEquals(200, it.height); assertEquals(0, it.leftMargin)
        }
        // A portrait camera turned a quarter: shown upright and fitted.
        renderer.onFrameResolutionChanged(1280, 720, 90)
        // The size report arrives only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        // 1280x720 turned 90 degrees is reported as 720x1280.
        assertEquals(720 to 1280, reported)
        // The portrait picture still fills the tile, now with the width equal to the tile's 200.
        assertEquals(200, (renderer.layoutParams as FrameLayout.LayoutParams).width)

        // The mask itself, drawn without the texture, which needs a hardware canvas.
        layout.removeView(renderer)
        // A 20x20 cutout at (10,10) scaled by 2.0 covers pixels 20..60, so (40,40) lies inside it.
        layout.updateCutouts(JSONArray().put(JSONObject().put("x", 10).put("y", 10).put("w", 20).put("h", 20)), 2.0)
        // A hand label at scale 1.0, drawn along with the cutout.
        layout.updateLabels(JSONArray().put(JSONObject().put("kind", "hand").put("x", 50).put("y", 50).put("w", 24).put("h", 24)), 1.0)
        layout.measure(200, 200)
        layout.layout(0, 0, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        layout.draw(Canvas(bitmap))
        assertEquals(Color.WHITE, bitmap.getPixel(40, 40)) // inside the cutout
        // Outside the cutout, the mask paints black over the white background.
        assertEquals(Color.BLACK, bitmap.getPixel(150, 20))
    }
}
