/*
 * Overlay that paints black everywhere except rounded-rectangle holes, then draws its child views,
 * text labels and hand icons, all clipped to outside the holes. `updateCutouts` and `updateLabels`
 * take JSON arrays whose numbers are multiplied by `scale`. Each call rebuilds its state from
 * scratch and invalidates. `dispatchDraw` reads `holes`, `labels` and `hands`. The view is neither
 * clickable nor focusable, and its subtree is hidden from accessibility.
 */
package com.jalrivex.kairos

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.widget.FrameLayout
import androidx.core.graphics.PathParser
import org.json.JSONArray

class VideoMaskLayout(context: Context) : FrameLayout(context) {
    /**
     * Union of all cutouts, clipped out of every drawing pass.
     */
    private val holes = Path()
    private val labels = mutableListOf<Label>()
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(234, 242, 228); setShadowLayer(2f, 0f, 1f, Color.BLACK)
    }
    /**
     * Each entry's matrix and color place and tint the shared `handPath`.
     */
    private val hands = mutableListOf<NativeHandOverlay>()
    private val handPath = PathParser.createPathFromPathData(
        "M8 13V5a1.5 1.5 0 0 1 3 0v6 M11 5V3a1.5 1.5 0 0 1 3 0v8 M14 5a1.5 1.5 0 0 1 3 0v6 M17 8a1.5 1.5 0 0 1 3 0v7a7 7 0 0 1-7 7h-1a7 7 0 0 1-5.6-2.8L3 14.5a1.7 1.7 0 0 1 2.7-2L8 15"
    )
    private val handPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = NativeHandOverlay.DEFAULT_STROKE_COLOR
        style = Paint.Style.STROKE
        strokeWidth = 1.6f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        isClickable = false; isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    fun updateCutouts(items: JSONArray?, scale: Double) {
        holes.reset()
        // With a bad scale the holes stay empty, so the whole view turns black.
        if (!scale.isFinite() || scale <= 0) { invalidate(); return }
        // Uses at most 16 entries. A null array gives none.
        for (i in 0 until minOf(items?.length() ?: 0, 16)) {
            val item = items?.optJSONObject(i) ?: continue
            val x = item.optDouble("x") * scale; val y = item.optDouble("y") * scale
            val w = item.optDouble("w") * scale; val h = item.optDouble("h") * scale
            // `optDouble` yields NaN for missing keys, so such items fail `isFinite` and are
            // skipped.
            if (!listOf(x, y, w, h).all { it.isFinite() } || w <= 0 || h <= 0) continue
            val src = item.optJSONArray("radii")
            // Corner radii are limited to half the matching side
            val radii = FloatArray(8) { index ->
                val value = (src?.optDouble(index, 0.0) ?: 0.0) * scale
                // Even indices are x radii bounded by w/2, odd indices are y radii bounded by h/2.
                // For example, with w=40 a radius of 30 becomes 20. Missing, negative or NaN
                // values become 0.
                if (value.isFinite()) value.coerceIn(0.0, (if (index % 2 == 0) w else h) / 2).toFloat() else 0f
            }
            holes.addRoundRect(RectF(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat()), radii, Path.Direction.CW)
        }
        invalidate()
    }

    fun updateLabels(items: JSONArray?, scale: Double) {
        // Both lists are cleared first, so a bad scale or empty array removes every label and
        // hand.
        labels.clear(); hands.clear()
        if (!scale.isFinite() || scale <= 0) { invalidate(); return }
        // At most 4 entries are read, including hands and skipped items.
        for (i in 0 until minOf(items?.length() ?: 0, 4)) {
            val item = items?.optJSONObject(i) ?: continue
            if (item.optString("kind") == "hand") {
                NativeHandOverlay.from(item, scale)?.let { hands += it }
                continue
            }
            val text = item.optString("text")
            val nameLabel = item.optString("kind") == "name"
            val x = item.optDouble("x") * scale; val y = item.optDouble("y") * scale
            val h = item.optDouble("h") * scale; val size = item.optDouble("size") * scale
            // Name text must be non-blank and at most 200 chars. Other text must be 1–3 digits,
            // e.g. "12" passes but "1234" fails.
            val valid = if (nameLabel) text.isNotBlank() && text.length <= 200
                else text.matches(Regex("[0-9]{1,3}"))
            if (!valid || !listOf(x, y, h, size).all { it.isFinite() } || h <= 0 || size <= 0) continue
            // Size is capped at 80 units before scaling. For example, size 100 at scale 2 gives
            // 160, not 200.
            val safeSize = minOf(size, 80.0 * scale).toFloat()
            val layout = if (nameLabel) {
                val width = item.optDouble("w") * scale
                // Width must be 1..10000 px after scaling, otherwise `continue` skips the whole
                // item.
                if (!width.isFinite() || width < 1 || width > 10000) continue
                // Only a string color in `#RRGGBB` form is used. Anything else falls back to
                // white.
                val requested = item.opt("color") as? String
                val color = if (requested != null && requested.matches(Regex("#[0-9a-fA-F]{6}")))
                    Color.parseColor(requested) else Color.WHITE
                val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = color; textSize = safeSize
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                }
                // Lays out a single line, ellipsized at the end to fit the width.
                StaticLayout.Builder.obtain(text, 0, text.length, paint, width.toInt())
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
                    .setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).build()
            } else null
            labels += Label(text, x.toFloat(), y.toFloat(), h.toFloat(), safeSize, layout)
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        try {
            // `clipOutPath` needs API 26. The clip also covers the child views drawn below.
            canvas.clipOutPath(holes)
            canvas.drawColor(Color.BLACK)
            super.dispatchDraw(canvas)
            for (label in labels) {
                val layout = label.layout
                if (layout != null) {
                    val checkpoint = canvas.save()
                    // Centers the layout in the row, e.g. h=40 with layout height 20 starts at
                    // y+10.
                    canvas.translate(label.x, label.y + (label.h - layout.height) / 2)
                    layout.draw(canvas)
                    canvas.restoreToCount(checkpoint)
                } else {
                    labelPaint.textSize = label.size
                    val metrics = labelPaint.fontMetrics
                    // Centers the baseline, where ascent is negative. For example, h=30, ascent
                    // -20, descent 5 gives a baseline at y+22.5.
                    canvas.drawText(label.text, label.x, label.y + (label.h - metrics.ascent - metrics.descent) / 2, labelPaint)
                }
            }
            for (hand in hands) {
                val checkpoint = canvas.save()
                // Each hand's matrix is applied and undone on its own, so hands don't compound.
                canvas.concat(hand.matrix())
                handPaint.color = hand.color
                canvas.drawPath(handPath, handPaint)
                canvas.restoreToCount(checkpoint)
            }
        } finally { canvas.restoreToCount(save) }
    }

    /**
     * `layout` is set only for name labels. Digit labels are drawn with `labelPaint` at `size`.
     */
    private data class Label(
        val text: String,
        val x: Float,
        val y: Float,
        val h: Float,
        val size: Float,
        val layout: StaticLayout? = null,
    )
}
