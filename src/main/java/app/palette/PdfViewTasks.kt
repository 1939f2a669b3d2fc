package app.palette

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.util.SparseArray
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Renders page [index] of the open document for [holder] on the render thread: at the content
 * width, or fitted into width x height in the paged layout. The bitmap is handed to the page on
 * the main thread, unless the holder was released or rebound meanwhile ([token] is stale).
 */
class RenderPageTask(
    private val view: PdfView,
    private val holder: PdfView.PageHolder,
    private val token: Int,
    private val index: Int,
    private val width: Int,
    private val height: Int,
) : Runnable {
    override fun run() {
        if (view.cancelled || holder.baseGeneration != token) return
        val renderer = view.renderer ?: return
        val bitmap = renderer.openPage(index).use { page ->
            val ratio = page.height.toDouble() / max(1, page.width)
            var w = width; var h = (width * ratio).toInt()
            if (view.isHorizontalLayout && h > height) { h = height; w = (height / ratio).toInt() }
            Bitmap.createBitmap(max(1, w), max(1, h), Bitmap.Config.ARGB_8888).also {
                it.eraseColor(Color.WHITE)
                page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
        view.handler.post {
            if (view.cancelled || holder.baseGeneration != token) {
                bitmap.recycle()
            } else {
                holder.pageView.base = bitmap
                holder.baseFuture = null
                holder.pageView.invalidate()
            }
        }
    }
}

/**
 * Kind 0: the document could not be opened; the spinner gives way to an error message and
 * onError is called. Kind 1: scrolling has paused; the position is saved and, while zoomed, the
 * sharp detail of the visible pages is rendered.
 */
class ScrollStopTask(private val view: PdfView, private val kind: Int) : Runnable {
    override fun run() {
        if (view.cancelled) return
        if (kind == 0) {
            view.loadingProgressBar.visibility = View.GONE
            view.tvProgress.setText(R.string.kpv_load_failed)
            view.onError?.invoke()
        } else {
            view.savePosition()
            if (view.recyclerView.isZoomed()) PageActionListener(view, 0).invoke()
        }
    }
}

/**
 * The document is open: [count] pages, with the height-to-width [ratios] of the pages measured.
 * Shows the pages, restores bookmarks and night mode, and moves to the saved position (the
 * restored instance state first, else the stored one when rememberPosition is on).
 */
class DocumentReadyTask(
    private val view: PdfView,
    private val file: File,
    private val count: Int,
    private val ratios: SparseArray<Double>,
) : Runnable {
    override fun run() {
        if (view.cancelled) return
        view.documentFile = file
        view.pageCount = count
        for (i in 0 until ratios.size()) view.pageRatios.put(ratios.keyAt(i), ratios.valueAt(i))
        // Pages past the measured ones take the first page's shape.
        ratios.get(0)?.let { view.defaultRatio = it }
        view.loadingContainer.visibility = View.GONE
        view.toolbar?.visibility = View.VISIBLE
        val prefs = view.prefsHandler.prefs
        prefs?.getString("bookmarks", null)?.split(',')
            ?.mapNotNull { it.trim().toIntOrNull() }?.filter { it in 0 until count }
            ?.let { view.bookmarks.addAll(it) }
        view.pendingNight?.let { view.setNight(it) }
        view.pendingNight = null
        var page = view.pendingPage
        var fraction = view.pendingPageFraction
        if (page < 0 && view.options.rememberPosition && prefs != null && prefs.contains("page")) {
            page = prefs.getInt("page", 0)
            fraction = prefs.getFloat("pageFraction", 0f)
        }
        view.pendingPage = -1
        view.pageAdapter.observable.notifyChanged()
        if (page > 0 || fraction > 0f) view.scrollToPageFraction(fraction.coerceIn(0f, 1f), page.coerceIn(0, count - 1))
        view.recyclerView.post(androidx.camera.lifecycle.PageJumpRunnable(4, view))
        view.updateControls()
        view.onReady?.invoke()
    }
}

/** Kind 1: fades the floating page label out. */
class HidePageLabelTask(private val view: PdfView, private val kind: Int) : Runnable {
    override fun run() {
        view.pageLabel.animate().alpha(0f).setDuration(250).start()
    }
}

/**
 * Kind 1: the zoom or pan changed; detail tiles made for another zoom are dropped and the
 * counters follow the page now in view. Kind 0: the scroll bar was let go; the position is saved
 * once scrolling stops.
 */
class ViewerEventListener(private val view: PdfView, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 0) {
            view.scheduleScrollStop()
            return
        }
        val zoom = view.recyclerView.zoom
        view.activeHolders.forEach { if (it.pageView.detailScale != zoom) it.releaseDetail() }
        view.updateControls()
    }
}

/**
 * Kind 1: the next page. Kind 0: the zoom has settled; each visible page gets a detail tile,
 * its visible part rendered at the current zoom on the render thread.
 */
class PageActionListener(private val view: PdfView, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 1) {
            view.turnPage(1)
            return
        }
        view.activeHolders.forEach { it.releaseDetail() }
        val zoom = view.recyclerView.zoom
        if (!view.recyclerView.isZoomed() || view.cancelled || view.renderer == null) return
        val viewport = view.recyclerView.viewportRect()
        for (holder in view.activeHolders.toList()) {
            val pageView = holder.pageView
            if (holder.pageIndex < 0 || pageView.width <= 0) continue
            val content = pageView.contentRect(RectF())
            // The visible part of the page, in the page view's coordinates.
            val visible = Rect(
                floor(viewport.left - pageView.left).toInt(), floor(viewport.top - pageView.top).toInt(),
                ceil(viewport.right - pageView.left).toInt(), ceil(viewport.bottom - pageView.top).toInt(),
            )
            if (!visible.intersect(content.left.toInt(), content.top.toInt(), content.right.toInt(), content.bottom.toInt())) continue
            val token = holder.detailGeneration; val index = holder.pageIndex
            holder.detailFuture = view.renderExecutor.submit(Runnable {
                if (view.cancelled || holder.detailGeneration != token) return@Runnable
                val renderer = view.renderer ?: return@Runnable
                val bitmap = renderer.openPage(index).use { page ->
                    val scale = content.width() / max(1, page.width) * zoom
                    val matrix = Matrix().apply {
                        postScale(scale, scale)
                        postTranslate((content.left - visible.left) * zoom, (content.top - visible.top) * zoom)
                    }
                    Bitmap.createBitmap(max(1, (visible.width() * zoom).toInt()), max(1, (visible.height() * zoom).toInt()), Bitmap.Config.ARGB_8888).also {
                        it.eraseColor(Color.WHITE)
                        page.render(it, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
                view.handler.post {
                    if (view.cancelled || holder.detailGeneration != token) {
                        bitmap.recycle()
                    } else {
                        pageView.detail = bitmap
                        pageView.detailRect.set(visible)
                        pageView.detailScale = zoom
                        holder.detailFuture = null
                        pageView.invalidate()
                    }
                }
            })
        }
    }
}

/** Kind 1: the previous page. */
class ViewerAction(private val view: PdfView, private val kind: Int) : () -> Unit {
    override fun invoke() = view.turnPage(-1)
}

/** An action that does nothing, for a button whose click listener is replaced. */
class IconAction : () -> Unit {
    override fun invoke() {}
}

/** Follows the list's scrolling: counters, label and scroll bar, then the scroll-stop timer. */
class ViewerScrollListener(private val view: PdfView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        view.onScrollChanged()
        view.scheduleScrollStop()
    }
}

/** Smooth scroll to a neighbouring page; the target page is set in `targetPosition`. */
class ScrollToPageScroller(context: Context) : LinearSmoothScroller(context)
