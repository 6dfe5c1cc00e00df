/*
 * Turns a JSON description of a hand glyph into a checked overlay that can produce its own drawing
 * matrix. The factory scales every coordinate by one factor. It returns null for non-finite or
 * out-of-range input, and the resulting value's matrix maps the glyph grid into screen space.
 */
package com.jalrivex.kairos

import android.graphics.Color
import android.graphics.Matrix
import org.json.JSONObject
import kotlin.math.abs

data class NativeHandOverlay(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val rotation: Float,
    val pivotX: Float,
    val pivotY: Float,
    val color: Int = DEFAULT_STROKE_COLOR,
) {
    // The hand glyph is authored on a 24x24 grid.
    fun matrix(): Matrix = Matrix().apply {
        // The order matters: scaling first, then rotating about the pivot, then translating.
        // Because of this, the pivot is measured from the scaled glyph's top-left rather than from
        // the screen. With width 48, a grid point at 12 lands at 24 before it is rotated.
        postScale(width / 24f, height / 24f)
        postRotate(rotation, pivotX, pivotY)
        postTranslate(x, y)
    }

    companion object {
        const val DEFAULT_STROKE_COLOR = 0xFFD9C98B.toInt()

        fun from(item: JSONObject, scale: Double): NativeHandOverlay? {
            // Indices 0 to 6 hold x, y, w, h, rotation, pivotX and pivotY. If x, y, w or h is
            // missing, optDouble gives NaN, which fails the finite check below. Rotation is not
            // scaled and becomes 0 when reducedMotion is set.
            val values = listOf(
                item.optDouble("x") * scale,
                item.optDouble("y") * scale,
                item.optDouble("w") * scale,
                item.optDouble("h") * scale,
                if (item.optBoolean("reducedMotion")) 0.0 else item.optDouble("rotation", 0.0),
                item.optDouble("pivotX", 0.0) * scale,
                item.optDouble("pivotY", 0.0) * scale,
            )
            val width = values[2]
            val height = values[3]
            // Width and height are capped at 96 times scale, rotation is limited to ±180 degrees,
            // and each pivot must lie inside the scaled box. With scale 2, w 50 becomes 100 and
            // passes the 192 cap, while w 100 becomes 200 and is rejected.
            if (!scale.isFinite() || scale <= 0.0 ||
                values.any { !it.isFinite() } || width <= 0.0 || height <= 0.0 ||
                width > 96 * scale ||
                height > 96 * scale ||
                abs(values[4]) > 180.0 ||
                values[5] < 0.0 || values[6] < 0.0 || values[5] > width || values[6] > height
            ) return null
            // Only a #RRGGBB string is parsed, and any other value falls back to the default
            // stroke color.
            val color = (item.opt("color") as? String)
                ?.takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
                ?.let(Color::parseColor)
                ?: DEFAULT_STROKE_COLOR
            return NativeHandOverlay(
                x = values[0].toFloat(),
                y = values[1].toFloat(),
                width = width.toFloat(),
                height = height.toFloat(),
                rotation = values[4].toFloat(),
                pivotX = values[5].toFloat(),
                pivotY = values[6].toFloat(),
                color = color,
            )
        }
    }
}
