/*
 * Sizes and positions a LiveKit texture renderer inside a FrameLayout viewport, so that the video
 * is fitted or cropped, zoomed, and panned around a focal point. frame() stores the viewport and
 * view settings. onFrameResolutionChanged() stores the rotated source size and reports it. Both
 * paths go through frameRect() to new layout params, which are skipped when nothing changed.
 */
package com.jalrivex.kairos

import android.content.Context
import android.widget.FrameLayout
import io.livekit.android.renderer.TextureViewRenderer
import livekit.org.webrtc.RendererCommon
import kotlin.math.roundToInt

class FramedVideoRenderer(context: Context) : TextureViewRenderer(context) {
    private var sourceW = 16
    private var sourceH = 9
    private var viewportW = 1
    private var viewportH = 1
    private var contain = false
    var frameSizeChanged: ((Int, Int) -> Unit)? = null

    init { setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT) }

    fun frame(w: Int, h: Int, fit: Boolean, magnification: Double, x: Double, y: Double) {
        viewportW = w
        viewportH = h
        contain = fit
        zoom = magnification
        cx = x
        cy = y
        applyFrame()
    }

    // Quarter-turn rotations swap the displayed width and height.
    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        super.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
        // post runs the update on the view's UI thread before the layout is touched.
        post {
            // Example: 1280x720 with rotation 90 becomes a 720x1280 source.
            val quarterTurn = rotation % 180 != 0
            sourceW = if (quarterTurn) videoHeight else videoWidth
            sourceH = if (quarterTurn) videoWidth else videoHeight
            applyFrame()
            frameSizeChanged?.invoke(sourceW, sourceH)
        }
    }

    private var zoom = 1.0
    private var cx = 0.5
    private var cy = 0.5

    private fun applyFrame() {
        val rect = frameRect(
            viewportW, viewportH, sourceW, sourceH, contain,
            zoom, cx, cy,
        )
        val current = layoutParams as? FrameLayout.LayoutParams
        // Leaves the layout params alone when nothing changed, so that no needless relayout
        // happens.
        if (
            current != null &&
            current.width == rect.width &&
            current.height == rect.height &&
            current.leftMargin == rect.left &&
            current.topMargin == rect.top
        ) return
        layoutParams = FrameLayout.LayoutParams(rect.width, rect.height).apply {
            leftMargin = rect.left
            topMargin = rect.top
        }
    }
}

fun frameRect(
    w: Int,
    h: Int,
    sourceW: Int,
    sourceH: Int,
    contain: Boolean,
    zoom: Double,
    cx: Double,
    cy: Double,
): FrameRect {
    val sw = sourceW.coerceAtLeast(1).toDouble()
    val sh = sourceH.coerceAtLeast(1).toDouble()
    // Example: viewport 1080x1920 and source 16x9 give a fit scale of 67.5 (1080x608) and a fill
    // scale of about 213.3 (3413x1920).
    val fit = minOf(w / sw, h / sh)
    val fill = maxOf(w / sw, h / sh)
    val base = if (contain) fit else fill
    // A non-finite zoom falls back to 1. Contained frames may zoom up to 400x, filled ones only
    // 4x.
    val safeZoom = zoom.takeIf(Double::isFinite)
        ?.coerceIn(0.01, if (contain) 400.0 else 4.0)
        ?: 1.0
    val scale = base * safeZoom
    val width = (sw * scale).roundToInt().coerceAtLeast(1)
    val height = (sh * scale).roundToInt().coerceAtLeast(1)
    return FrameRect(
        width, height,
        frameOffset(w, width, cx), frameOffset(h, height, cy),
    )
}

private fun frameOffset(total: Int, size: Int, raw: Double): Int {
    // A frame no larger than the viewport is centred, and the focal point is ignored.
    if (size <= total) return (total - size) / 2
    val focal = raw.takeIf(Double::isFinite)?.coerceIn(0.0, 1.0) ?: 0.5
    // Places the focal fraction at the viewport centre, clamped so that no gap shows. Example:
    // total 1080, size 3413, focal 0.5 gives -1166.5, which rounds to -1166.
    return (total / 2.0 - focal * size).coerceIn((total - size).toDouble(), 0.0).roundToInt()
}
