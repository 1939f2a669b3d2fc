package app.palette

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import kotlin.math.sqrt

/**
 * One page: the base bitmap scaled over the page area, and, when zoomed, a sharper detail tile
 * drawn over [detailRect] (view coordinates). Night mode inverts the colours.
 */
class PageView(context: Context) : View(context) {
    /** Fits the page inside the view (paged layout) instead of filling the view's width. */
    var fitWholePage = false
    /** Height divided by width. */
    var ratio = sqrt(2.0)
    var night = false
        set(value) { field = value; invalidate() }
    var base: Bitmap? = null
    var detail: Bitmap? = null
    val detailRect = Rect()
    var detailScale = 0f

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val invertFilter = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
        -1f, 0f, 0f, 0f, 255f,
        0f, -1f, 0f, 0f, 255f,
        0f, 0f, -1f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f,
    )))
    private val pageRect = RectF()

    /** The page's area inside the view. */
    fun contentRect(out: RectF): RectF {
        val w = width.toFloat(); val h = height.toFloat()
        if (!fitWholePage || w <= 0f || h <= 0f) { out.set(0f, 0f, w, h); return out }
        var pw = w; var ph = (w * ratio).toFloat()
        if (ph > h) { ph = h; pw = (h / ratio).toFloat() }
        out.set((w - pw) / 2, (h - ph) / 2, (w + pw) / 2, (h + ph) / 2)
        return out
    }

    override fun onDraw(canvas: Canvas) {
        contentRect(pageRect)
        paint.colorFilter = if (night) invertFilter else null
        paint.color = Color.WHITE
        canvas.drawRect(pageRect, paint)
        base?.takeUnless { it.isRecycled }?.let { canvas.drawBitmap(it, null, pageRect, paint) }
        detail?.takeUnless { it.isRecycled || detailRect.isEmpty }?.let { canvas.drawBitmap(it, null, detailRect, paint) }
    }
}
