/*
 * A RecyclerView that draws its children through a scale-and-translate transform and lets the user
 * change that transform. Every touch goes to both gesture detectors first, and then to normal
 * dispatch. While the list is zoomed or a pinch is running, onInterceptTouchEvent takes the events
 * away from the pages, and onTouchEvent turns one-finger drags into panBy calls instead of list
 * scrolling. zoomTo, panBy and resetTransform each clamp or reset the shared zoom/pan state,
 * invalidate, and fire onTransformChanged. onTransformSettled fires at the end of a pinch, a
 * double tap or a touch sequence.
 */
package app.palette

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.recyclerview.widget.RecyclerView

/**
 * Page list with pinch and double-tap zoom. The content is scaled by [zoom] around the top-left
 * corner and moved by [panX]/[panY] (both from (1 - zoom) * size up to 0). While zoomed, a drag
 * pans; in a continuous list the part of a drag along the list that the pan cannot take scrolls
 * the list.
 */
class ZoomRecyclerView(context: Context) : RecyclerView(context) {
    var onSingleTap: (() -> Any?)? = null
    var onTransformChanged: (() -> Unit)? = null
    var onTransformSettled: (() -> Unit)? = null
    var isVertical = true
    var isContinuous = true
    var isZoomEnabled = true
    /**
     * Always within 1..MAX_ZOOM, because zoomTo clamps every new value and resetTransform sets it
     * back to 1.
     */
    var zoom = 1f
        private set
    var panX = 0f
    var panY = 0f

    /**
     * True only between onScaleBegin and onScaleEnd of a pinch that started with zoom enabled. It
     * sends touches down the panning path even at zoom 1.
     */
    private var scaling = false
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Returning false when zoom is disabled makes the detector drop the rest of this
            // gesture, so onScale is never called for it.
            scaling = isZoomEnabled
            return scaling
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // scaleFactor is relative to the previous scale event, so multiplying accumulates it;
            // for example, zoom 2 times 1.1 gives 2.2.
            zoomTo(zoom * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            scaling = false
            onTransformSettled?.invoke()
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap?.invoke()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!isZoomEnabled) return false
            // Example: a double tap at (100, 100) from zoom 1 with no pan gives panX = 100 - 100 *
            // 2.5 = -150. With a width of 400 the clamp range is -600..0, so the value is kept.
            if (isZoomed()) resetTransform() else zoomTo(DOUBLE_TAP_ZOOM, e.x, e.y)
            onTransformSettled?.invoke()
            return true
        }
    })

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Both detectors see every event, including ones that the list later intercepts or passes
        // to a child, so taps and pinches are recognized either way.
        gestureDetector.onTouchEvent(ev)
        scaleDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean =
        if (isZoomed() || scaling) true else super.onInterceptTouchEvent(e)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isZoomed() && !scaling) return super.onTouchEvent(e)
        when (e.actionMasked) {
            // Re-anchors the drag origin to the first pointer, so the next move measures from
            // there and not from an older position.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_UP -> { lastX = e.getX(0); lastY = e.getY(0) }
            MotionEvent.ACTION_MOVE -> {
                // Only one-finger moves outside a pinch pan the view, so a pinch's focus movement
                // is not also applied as a drag.
                if (!scaling && e.pointerCount == 1) panBy(e.x - lastX, e.y - lastY)
                lastX = e.getX(0); lastY = e.getY(0)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTransformSettled?.invoke()
        }
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        // Translating and then scaling draws the child point (x, y) at (panX + zoom * x, panY +
        // zoom * y). viewportRect inverts this mapping.
        canvas.translate(panX, panY)
        canvas.scale(zoom, zoom)
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    /** The visible area in unzoomed list coordinates. */
    fun viewportRect(): RectF =
        RectF(-panX / zoom, -panY / zoom, (width - panX) / zoom, (height - panY) / zoom)

    fun isZoomed(): Boolean = zoom > 1f

    fun resetTransform() {
        zoom = 1f; panX = 0f; panY = 0f
        invalidate()
        onTransformChanged?.invoke()
    }

    private fun zoomTo(value: Float, focusX: Float, focusY: Float) {
        val z = value.coerceIn(1f, MAX_ZOOM)
        // Keeps the content point under the focus where it is.
        panX = focusX - (focusX - panX) / zoom * z
        panY = focusY - (focusY - panY) / zoom * z
        zoom = z
        // At zoom 2 with a width of 400, panX is kept within -400..0, so the scaled content always
        // covers the view.
        panX = panX.coerceIn((1f - zoom) * width, 0f)
        panY = panY.coerceIn((1f - zoom) * height, 0f)
        invalidate()
        onTransformChanged?.invoke()
    }

    private fun panBy(dx: Float, dy: Float) {
        val wantX = panX + dx; val wantY = panY + dy
        panX = wantX.coerceIn((1f - zoom) * width, 0f)
        panY = wantY.coerceIn((1f - zoom) * height, 0f)
        if (isContinuous) {
            // The part of the drag the clamp refused. Example: vertical list, zoom 2, height 800,
            // panY already at -800, and dy = -30. Then wantY = -830, rest = -30 and step = 15, so
            // the list scrolls 15 unscaled pixels. toInt drops anything under one pixel.
            val rest = if (isVertical) wantY - panY else wantX - panX
            val step = (-rest / zoom).toInt()
            if (step != 0) { if (isVertical) scrollBy(0, step) else scrollBy(step, 0) }
        }
        invalidate()
        onTransformChanged?.invoke()
    }

    companion object {
        const val MAX_ZOOM = 5f
        const val DOUBLE_TAP_ZOOM = 2.5f

        /**
         * Unlike resetTransform alone, this also fires onTransformSettled.
         */
        fun resetZoom(view: ZoomRecyclerView) {
            view.resetTransform()
            view.onTransformSettled?.invoke()
        }
    }
}
