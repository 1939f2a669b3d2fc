package app.palette

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * Draggable scroll thumb along the right edge, drawn over the page list. It shows while the
 * list scrolls and fades out again ([fadeRunnable]); dragging the thumb reports the position
 * through [onScrub] and shows [label] beside it.
 */
class ScrollBar(context: Context, private val accent: Int) : View(context) {
    /** Text shown beside the thumb while dragging, for a fraction 0..1. */
    var label: ((Float) -> String)? = null
    var onScrub: ((Float) -> Unit)? = null
    var onScrubEnd: (() -> Unit)? = null
    @JvmField var dragging = false
    /** Thumb position, 0 at the top and 1 at the bottom. */
    var fraction = 0f
        set(value) { field = value.coerceIn(0f, 1f); invalidate() }
    val fadeRunnable = androidx.activity.InsetsOrFadeRunnable(8, this)
    /** 0 before layout, 1 when the view is too short to scrub, 2 when the thumb can be used. */
    var state = 0
        private set

    private val density = resources.displayMetrics.density
    private val thumbHeight = 48 * density
    private val thumbWidth = 6 * density
    private val touchWidth = 32 * density
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14 * density
        // White or near-black, whichever reads better on the accent colour.
        color = if (Color.luminance(accent) > 0.5f) Color.rgb(32, 33, 36) else Color.WHITE
    }
    private val rect = RectF()

    init {
        // Hidden until the list scrolls.
        alpha = 0f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        state = if (h >= thumbHeight * 3) 2 else 1
    }

    private fun thumbTop(): Float = (height - thumbHeight) * fraction

    override fun onDraw(canvas: Canvas) {
        if (state < 2) return
        val top = thumbTop()
        val w = if (dragging) thumbWidth * 1.5f else thumbWidth
        rect.set(width - w - 4 * density, top, width - 4 * density, top + thumbHeight)
        canvas.drawRoundRect(rect, w / 2, w / 2, thumbPaint)
        val text = if (dragging) label?.invoke(fraction) else null
        if (!text.isNullOrEmpty()) {
            val pad = 12 * density
            val tw = textPaint.measureText(text)
            val cy = top + thumbHeight / 2
            rect.set(width - touchWidth - tw - pad * 2, cy - 18 * density, width - touchWidth, cy + 18 * density)
            canvas.drawRoundRect(rect, 18 * density, 18 * density, bubblePaint)
            canvas.drawText(text, rect.left + pad, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a touch on the visible thumb's strip starts a drag; others reach the list.
                if (state < 2 || alpha <= 0f || event.x < width - touchWidth) return false
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                removeCallbacks(fadeRunnable)
                animate().cancel(); alpha = 1f
                scrubTo(event.y)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) scrubTo(event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                invalidate()
                onScrubEnd?.invoke()
                postDelayed(fadeRunnable, 1500)
            }
        }
        return dragging
    }

    private fun scrubTo(y: Float) {
        fraction = if (height > thumbHeight) (y - thumbHeight / 2) / (height - thumbHeight) else 0f
        onScrub?.invoke(fraction)
    }
}
