/*
 * Shows PDF pages in a zoomable RecyclerView, either as one vertical continuous strip or as
 * horizontal pages that snap, and lays overlays on top: an optional scrollbar, a floating page
 * label, a loading spinner and an optional bottom toolbar. Page bitmaps come from tasks that
 * scheduleRender submits to a single-thread executor. Each PageHolder increments a generation
 * counter whenever it is released, so a token taken at submit time stops matching once the holder
 * is reused. Scrolling goes through onScrollChanged, which refreshes the toolbar, the label and
 * the scrollbar, while currentPage is worked out again from the laid-out children on each read.
 * Night mode, reading position and bookmarks are stored in the preferences held by PrefsStore.
 */
package app.palette

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.util.SparseArray
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.lorradex.kaijubreach.ViewToggleSupplier
import com.lorradex.kaijubreach.WebViewCallableTask
import com.lorradex.kaijubreach.ViewClickHandler
import com.lorradex.kaijubreach.DialogClickHandler

import java.io.File
import java.io.InputStream
import java.util.LinkedHashSet
import java.util.TreeSet
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * prefsName goes only to PrefsStore, and its prefs can be null, so every preference read or write
 * below uses safe calls and does nothing when there is no store.
 */
class PdfView(
    activity: ComponentActivity,
    val options: ViewerOptions,
    prefsName: String?
) : FrameLayout(activity) {

    /**
     * Bound to the main looper and assigned first in init; it carries the delayed label hide, the
     * scroll-stop action and the re-anchoring posted after a resize.
     */
    @JvmField val handler: Handler

    // Single-threaded executor for page rendering.
    val renderExecutor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    /**
     * Holds the keys "night", "page", "pageFraction" and "bookmarks" written by this class.
     */
    val prefsHandler: PrefsStore = PrefsStore(activity, prefsName)

    /**
     * Volatile because it is read off the main thread. Once it is true, scheduleRender submits
     * nothing, savePosition stores nothing and copyToFile throws on its next chunk.
     */
    @Volatile @JvmField
    var cancelled = false

    @JvmField var renderer: PdfRenderer? = null
    @JvmField var descriptor: ParcelFileDescriptor? = null
    var loaded = false
    @JvmField var renderFile: File? = null
    /**
     * Item count of the adapter; zero means no pages, and most public actions return early in that
     * case.
     */
    var pageCount: Int = 0
    var pendingPageFraction: Float = 0f
    var pendingNight: Boolean? = null
    var documentFile: File? = null

    val screenDensity: Float = resources.displayMetrics.density
    /**
     * Only the exact value "horizontal" selects snapping horizontal pages; any other value gives
     * the vertical continuous strip.
     */
    val isHorizontalLayout = options.scrollMode == "horizontal"
    private val isSystemDark = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * "dark" and "light" force the chrome colours; any other value follows the system night flag
     * read at construction.
     */
    internal val darkChrome: Boolean = when(options.colorMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemDark
    }

    /**
     * Alpha 240 or 245 of 255 keeps the toolbar and label backgrounds nearly opaque over the
     * pages.
     */
    val bgColor: Int = if (darkChrome) Color.argb(240, 32, 33, 36) else Color.argb(245, 255, 255, 255)
    val fgColor: Int = if (darkChrome) Color.WHITE else Color.rgb(32, 33, 36)

    // Zoomable page list.
    val recyclerView: ZoomRecyclerView = ZoomRecyclerView(activity)
    // Orientation 0 is horizontal, 1 is vertical.
    val layoutManager = LinearLayoutManager(if (isHorizontalLayout) 0 else 1)
    @JvmField val pageAdapter = PageAdapter()

    // Height-to-width ratio per page index
    val pageRatios = SparseArray<Double>()
    /**
     * Height-to-width ratio used while a page has no entry in pageRatios; at a content width of
     * 1000 px a page gets about 1414 px of height.
     */
    var defaultRatio = sqrt(2.0)

    /**
     * Holders are added on create and bind and removed only on recycle, so setNight,
     * cancelPendingRenders and the bitmap counters reach every holder still bound. The set ignores
     * the repeated add on each rebind.
     */
    @JvmField val activeHolders = LinkedHashSet<PageHolder>()
    var pendingPage = -1
    /**
     * Starts at -1 so that the first updateControls, even on page 0, fires onPageChanged.
     */
    var lastKnownPage = -1

    /**
     * When a toolbar exists and this is true, showPageLabel stays quiet because the toolbar
     * already shows the counter.
     */
    @JvmField var controlsShown = true
    /**
     * A sorted set, so each page appears once and bookmarkedPages lists them in ascending order.
     */
    val bookmarks = TreeSet<Int>()

    val loadingContainer = LinearLayout(activity)
    val tvProgress = TextView(activity)
    val loadingProgressBar = ProgressBar(activity)
    @JvmField val pageLabel = TextView(activity)
    /**
     * Created only for the vertical layout with the option on; in horizontal mode it stays null
     * and every use is skipped.
     */
    val scrollableBar: ScrollBar? =
        if (options.showScrollbar && !isHorizontalLayout) ScrollBar(activity, options.accentColor) else null
    /**
     * Posted by showPageLabel 1500 ms after the label becomes visible.
     */
    @JvmField val clearPageLabelRunnable = HidePageLabelTask(this, 1)
    /**
     * Posted by scheduleScrollStop with a 120 ms delay.
     */
    val countersResetAction = ScrollStopTask(this, 1)
    var isNightModeState: Boolean
    @JvmField var toolbar: LinearLayout? = null
    var pageTextView: TextView? = null
    var prevPageButton: ImageButton? = null
    var nextPageButton: ImageButton? = null
    var bookmarkButton: ImageButton? = null

    /**
     * onShare, onPrint and onSave are filled by setExportHandlers.
     */
    var onShare: ((File) -> Any?)? = null

    var onSave: ((File) -> Any?)? = null

    var onPrint: ((File) -> Any?)? = null

    var onReady: (() -> Unit)? = null

    /**
     * Called by updateControls with the zero-based page, only when it differs from lastKnownPage.
     */
    var onPageChanged: ((Int) -> Unit)? = null

    var onError: (() -> Unit)? = null

    @JvmField var onSingleTap: (() -> Unit)? = null

    val pageList: RecyclerView
        get() = recyclerView

    init {
        handler = Handler(Looper.getMainLooper())

        // The contains check tells an absent key apart from a stored false, so only a value that
        // was actually saved overrides the options.
        val savedNight = prefsHandler.prefs?.let {
            if (it.contains("night")) it.getBoolean("night", false) else null
        }
        // The saved value wins over options.nightMode; for example a stored false with nightMode
        // "on" stays off. Of the option values, only "on" and "system" can turn night mode on.
        isNightModeState = savedNight ?: when (options.nightMode) {
            "on" -> true
            "system" -> isSystemDark
            else -> false
        }

        // Must come after isNightModeState is set, because the background colour depends on it.
        applyBackground()

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = pageAdapter
        recyclerView.itemAnimator = null
        // With no view cache, views that scroll off go straight to the pool, so onViewRecycled
        // runs and releases their bitmaps.
        recyclerView.setItemViewCacheSize(0)
        // Keep at most 4 recycled page views
        val scrapData = recyclerView.recycledViewPool.getScrapDataForType(0)
        scrapData.mMaxScrap = 4
        // Setting mMaxScrap limits only later additions, so the loop removes any pooled views
        // already beyond four.
        val scrapHeap = scrapData.mScrapHeap
        while (scrapHeap.size > 4) {
            scrapHeap.removeAt(scrapHeap.size - 1)
        }
        recyclerView.isVertical = !isHorizontalLayout
        recyclerView.isContinuous = !isHorizontalLayout
        recyclerView.isZoomEnabled = options.zoomEnabled
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER

        // Setup paging scroll snap behavior if horizontal pages
        if (isHorizontalLayout) {
            // Makes each fling in horizontal mode settle on a single page.
            PagerSnapHelper().attachToRecyclerView(recyclerView)
        }

        recyclerView.onSingleTap = ViewToggleSupplier(this, 1)
        recyclerView.onTransformChanged = ViewerEventListener(this, 1)
        recyclerView.onTransformSettled = PageActionListener(this, 0)
        recyclerView.addOnScrollListener(ViewerScrollListener(this))

        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The scrubber is added after the list, so it draws above the pages.
        scrollableBar?.let { scrubber ->
            scrubber.label = androidx.camera.core.streamsharing.ScrubLabelFunction(2, activity, this)
            scrubber.onScrub = androidx.camera.core.impl.ScrubToPageFunction(3, this)
            scrubber.onScrubEnd = ViewerEventListener(this, 0)
            addView(scrubber, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // --- Floating page pill label overlay ---
        pageLabel.setTextColor(fgColor)
        pageLabel.textSize = 13f
        pageLabel.setPadding(dp(12), dp(6), dp(12), dp(6))
        pageLabel.setBackground(GradientDrawable().apply {
            cornerRadius = dp(16).toFloat(); setColor(bgColor)
        })
        pageLabel.elevation = dp(3).toFloat()
        // Starts invisible; showPageLabel sets the alpha to 1 and clearPageLabelRunnable is posted
        // to hide it later.
        pageLabel.alpha = 0f
        // Left out of accessibility because each page view carries its own "page of" description
        // from onBindViewHolder.
        pageLabel.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(pageLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(12)
        })

        // --- Startup spinner overlay ---
        loadingContainer.orientation = LinearLayout.VERTICAL
        loadingContainer.gravity = Gravity.CENTER
        loadingContainer.setPadding(dp(32), dp(32), dp(32), dp(32))
        loadingProgressBar.isIndeterminate = true
        loadingProgressBar.indeterminateTintList = ColorStateList.valueOf(options.accentColor)
        loadingContainer.addView(loadingProgressBar, LinearLayout.LayoutParams(dp(40), dp(40)))
        tvProgress.text = activity.getString(R.string.kpv_loading)
        // The text is white whenever applyBackground picks the dark backdrop, that is, under dark
        // chrome or night mode.
        tvProgress.setTextColor(if (darkChrome || isNightModeState) Color.WHITE else Color.rgb(32, 33, 36))
        tvProgress.gravity = Gravity.CENTER
        tvProgress.setPadding(0, dp(12), 0, 0)
        loadingContainer.addView(tvProgress, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(loadingContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // --- Floating toolbar overlay ---
        if (options.showControls) {
            val bar = LinearLayout(context)
            bar.orientation = LinearLayout.HORIZONTAL
            bar.gravity = Gravity.CENTER_VERTICAL
            bar.setPadding(dp(4), 0, dp(4), 0)
            bar.setBackgroundColor(bgColor)
            bar.elevation = dp(6).toFloat()
            bar.minimumHeight = dp(52)
            // Starts hidden; nothing in this constructor shows it.
            bar.visibility = View.GONE
            // A clickable bar consumes touches on its empty areas, so they do not reach the pages
            // underneath.
            bar.isClickable = true

            prevPageButton = makeIconButton(R.drawable.kpv_arrow_back_ios, R.string.kpv_prev,
                ViewerAction(this, 1)).also { bar.addView(it) }
            pageTextView = TextView(context).also {
                it.setTextColor(fgColor); it.textSize = 15f
                it.gravity = Gravity.CENTER; it.minWidth = dp(72)
                it.setPadding(dp(8), dp(12), dp(8), dp(12))
                it.background = selectableBackground(false)
                it.contentDescription = it.context.getString(R.string.kpv_go_to_page)
                it.setOnClickListener(ViewClickHandler(2, this))
            }.also { bar.addView(it) }
            nextPageButton = makeIconButton(R.drawable.kpv_arrow_forward_ios, R.string.kpv_next,
                PageActionListener(this, 1)).also { bar.addView(it) }

            // A zero-width spacer with weight 1 takes the free space and pushes the bookmark and
            // menu buttons to the right end.
            bar.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))

            if (options.enableBookmarks) {
                bookmarkButton = makeIconButton(R.drawable.kpv_bookmark_outline, R.string.kpv_bookmark_page,
                    WebViewCallableTask(this, 1)).also { bar.addView(it) }
            }

            // makeIconButton sets a click listener, but setOnClickListener keeps only one, so the
            // listener set right after it is the one that runs.
            makeIconButton(R.drawable.kpv_more_vert, R.string.kpv_more_options,
                IconAction())
                .also { it.setOnClickListener(ToolbarButtonListener(this, it)); bar.addView(it) }

            toolbar = bar
            addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
    }

    /**
     * Density-scaled pixels; 8 dp at density 2.75 is 22.0 before rounding to 22.
     */
    fun dp(value: Int): Int = (value * screenDensity).roundToInt()

    /**
     * Horizontal mode ignores the fraction and only scrolls to the page. In vertical mode the page
     * extent includes the top and bottom margins, the same bounds getPageAndFraction measures in.
     * For example, a width of 1000 px, a ratio of 1.414 and 16 px of margins give 1446 px, and a
     * fraction of 0.5 gives an offset of -723, which places half the page above the top edge.
     */
    fun scrollToPageFraction(progressOffset: Float, pageIndex: Int) {
        if (isHorizontalLayout) {
            layoutManager.scrollToPosition(pageIndex)
            return
        }
        val pageHeight = (getContentWidth() * (pageRatios.get(pageIndex) ?: defaultRatio)).toInt()
        val pageExtent = pageHeight + dp(8) * 2
        val finalScrollOffset = -(progressOffset * pageExtent).toInt()
        // Scroll to the page with a pixel offset
        layoutManager.mPendingScrollPosition = pageIndex
        layoutManager.mPendingScrollPositionOffset = finalScrollOffset
        // Clearing the saved-state anchor keeps a pending restored state from overriding the
        // position set just above.
        layoutManager.mPendingSavedState?.mAnchorPosition = RecyclerView.NO_POSITION
        layoutManager.requestLayout()
    }

    /**
     * Returns at once when there are no pages.
     */
    fun showGoToPageDialog() {
        if (pageCount == 0) return
        val themedContext = ContextThemeWrapper(context,
            if (darkChrome) android.R.style.Theme_Material_Dialog_Alert else android.R.style.Theme_Material_Light_Dialog_Alert)

        val editText = EditText(themedContext).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_GO
            hint = context.getString(R.string.kpv_page_counter, 1, pageCount)
            // Pre-filled with the one-based current page and fully selected, so typing replaces
            // it.
            setText((currentPage + 1).toString()); selectAll()
        }
        val contentWrapper = LinearLayout(themedContext).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(8), dp(24), 0)
            addView(editText)
        }

        // The First and Last buttons are created before the dialog exists, so they get this
        // reference, which is filled in once the dialog is created.
        val dialogInstanceRef = Ref.ObjectRef<AlertDialog>()

        // The slider and the First/Last row appear only with two or more pages.
        if (pageCount > 1) {
            // Shared by the seek-bar listener and the text watcher, which keep the slider and the
            // field in step.
            val localSafeProgress = Ref.IntRef()

            val slider = SeekBar(themedContext).apply {
                // The slider is zero-based: with 40 pages it runs from 0 to 39, while the field
                // shows 1 to 40.
                max = pageCount - 1; progress = currentPage
                progressTintList = ColorStateList.valueOf(options.accentColor)
                thumbTintList = ColorStateList.valueOf(options.accentColor)
                setPadding(dp(8), dp(16), dp(8), dp(8))
                setOnSeekBarChangeListener(PageSeekListener(localSafeProgress, editText))
            }
            editText.addTextChangedListener(PageTextWatcher(localSafeProgress, this, slider))
            contentWrapper.addView(slider)

            val row = LinearLayout(themedContext).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(makeDialogButton(themedContext, this@PdfView, dialogInstanceRef, R.string.kpv_first, 0))
                addView(View(themedContext), LinearLayout.LayoutParams(0, 1, 1f))
                addView(makeDialogButton(themedContext, this@PdfView, dialogInstanceRef, R.string.kpv_last, pageCount - 1))
            }
            contentWrapper.addView(row)
        }

        val dialog = AlertDialog.Builder(context,
            if (darkChrome) android.R.style.Theme_Material_Dialog_Alert else android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle(R.string.kpv_go_to_page).setView(contentWrapper)
            .setPositiveButton(R.string.kpv_go, null).setNegativeButton(R.string.kpv_cancel, null).create()

        dialogInstanceRef.element = dialog

        val executeJump = GoToPageHandler(editText, this, dialog)

        editText.setOnEditorActionListener(EditorActionHandler(executeJump))

        dialog.setOnShowListener(ShowDialogListener(dialog, this, executeJump))
        // Asks for the soft keyboard as soon as the dialog opens.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
    }

    // Keeps the reading position when the view is resized.
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The position is captured before super and before the new layout, and only when there was
        // an earlier size, so the first layout is skipped.
        val anchor = if (pageCount > 0 && oldw > 0) getPageAndFraction() else null
        super.onSizeChanged(w, h, oldw, oldh)
        if (anchor != null && (w != oldw || h != oldh)) {
            // Posted so that the restore runs after the layout at the new size, and only when the
            // size really changed.
            handler.post(androidx.activity.PreviewOrPdfRunnable(7, this, anchor))
        }
    }

    inner class PageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = pageCount

        /**
         * Horizontal pages fit the whole page in the view; each new holder joins activeHolders
         * right away.
         */
        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val builtView = PageView(context).apply {
                fitWholePage = isHorizontalLayout
                elevation = 2 * screenDensity
            }
            return PageHolder(builtView).also { activeHolders.add(it) }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val pageHolder = holder as PageHolder
            pageHolder.pageView.let { drawView ->
                activeHolders.add(pageHolder)
                // Cancels any render for the previous position and frees its bitmaps before the
                // holder takes the new index.
                pageHolder.release()
                pageHolder.pageIndex = position
                val scaleRatio = pageRatios.get(position) ?: defaultRatio
                drawView.ratio = scaleRatio
                drawView.night = isNightModeState

                val rLayout = if (isHorizontalLayout) {
                    RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                } else {
                    // A vertical item height is the content width times the ratio, clamped to
                    // 1..100000 px; for example 1000 px at 1.294 gives 1294 px.
                    RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (getContentWidth() * scaleRatio).toInt().coerceIn(1, 100000))
                }

                rLayout.setMargins(dp(8), dp(8), dp(8), dp(8))
                drawView.layoutParams = rLayout
                drawView.contentDescription = context.getString(R.string.kpv_page_of, position + 1, pageCount)
            }
            // Runs after pageIndex and the layout params are set, because scheduleRender reads
            // pageIndex and the list size.
            scheduleRender(this@PdfView, pageHolder)
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            holder as PageHolder
            // Renders again only when there is neither a base bitmap nor a pending base render, as
            // after a detach released it.
            if (holder.pageView.base == null && holder.baseFuture == null) {
                scheduleRender(this@PdfView, holder)
            }
        }

        /**
         * Bitmaps are freed but pageIndex is kept, so a later attach can render the same page
         * again.
         */
        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            (holder as PageHolder).release()
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            holder as PageHolder
            holder.release()
            // With pageIndex at -1, scheduleRender refuses this holder until it is bound again.
            holder.pageIndex = -1
            activeHolders.remove(holder)
        }
    }

    /**
     * Clamped to at least 1, so the page heights and render sizes stay positive before the first
     * layout.
     */
    fun getContentWidth() = (recyclerView.width - dp(8) * 2).coerceAtLeast(1)

    inner class PageHolder(val pageView: PageView) : RecyclerView.ViewHolder(pageView) {
        // Volatile because these are read from the render thread; each release increments them, so
        // a token captured earlier no longer matches.
        @Volatile
        var baseGeneration: Int = 0
        @Volatile
        var detailGeneration: Int = 0
        var baseFuture: Future<*>? = null
        var detailFuture: Future<*>? = null
        var pageIndex: Int = -1

        // The generation is bumped before anything else. cancel(false) does not interrupt a render
        // already running, and purge drops the cancelled tasks still waiting in the queue. The
        // bitmap is detached from the view and invalidated before it is recycled.
        fun release() {
            baseGeneration++
            baseFuture?.cancel(false); baseFuture = null
            releaseDetail()
            renderExecutor.purge()

            val oldBase = pageView.base; pageView.base = null; pageView.invalidate(); oldBase?.recycle()
        }

        fun releaseDetail() {
            // Same order as release, for the detail bitmap; it also empties detailRect and sets
            // detailScale to 0.
            detailGeneration++
            detailFuture?.cancel(false); detailFuture = null

            val oldDetail = pageView.detail; pageView.detail = null
            pageView.detailRect.setEmpty(); pageView.detailScale = 0f; pageView.invalidate(); oldDetail?.recycle()
        }
    }

    companion object {

        @JvmStatic
        fun scheduleRender(view: PdfView, holder: PageHolder) {
            // Skipped when cancelled, before the list has a width, or when the holder is unbound.
            if (view.cancelled || view.recyclerView.width <= 0 || holder.pageIndex < 0) return
            // The token and index are captured now, so the task carries the values that were
            // current when it was submitted.
            val token = holder.baseGeneration; val index = holder.pageIndex
            // The render size is the viewport minus 8 dp of margin on each side, each at least 1
            // px.
            val width = view.getContentWidth(); val height = (view.recyclerView.height - view.dp(8) * 2).coerceAtLeast(1)
            holder.baseFuture = view.renderExecutor.submit(RenderPageTask(view, holder, token, index, width, height))
        }

        @JvmStatic
        fun makeDialogButton(wrapper: ContextThemeWrapper, v: PdfView, holderRef: Ref.ObjectRef<AlertDialog>, text: Int, target: Int): Button {
            return Button(wrapper, null, android.R.attr.borderlessButtonStyle).apply {
                setText(text); setTextColor(v.options.accentColor); isAllCaps = false
                setOnClickListener(DialogButtonListener(v, target, holderRef))
            }
        }
    }


    // Page under a probe point of the viewport; at the end of the list, the last visible page.
    val currentPage: Int
        get() {
            if (pageCount == 0) return 0
            val viewportRect = recyclerView.viewportRect()
            val contentLeft = viewportRect.left; val contentRight = viewportRect.right
            val contentTop = viewportRect.top; val contentBottom = viewportRect.bottom

            // At the very bottom of a vertical list the quarter-height probe can land on an
            // earlier page, so the last visible page is returned instead. The pan limit is (1 -
            // zoom) × height: at zoom 2 and a height of 1000 px that is panY ≤ -999; at zoom 1 it
            // means panY ≤ 1.
            if (!isHorizontalLayout && !recyclerView.canScrollVertically(1)) {
                val isScrolledToBottom = recyclerView.panY <= (1f - recyclerView.zoom) * recyclerView.height + 1f
                if (isScrolledToBottom) {
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    return if (lastVisible != RecyclerView.NO_POSITION) lastVisible else 0
                }
            }

            // The probe is horizontally centred; vertically it sits at a quarter of the viewport
            // height, for example y = 500 for a viewport from 0 to 2000, and horizontal mode uses
            // the centre.
            val probeX = (contentLeft + contentRight) / 2
            val probeY = if (isHorizontalLayout) (contentTop + contentBottom) / 2
                         else contentTop + (contentBottom - contentTop) * 0.25f

            var foundPage: Int? = null
            val tempRect = Rect()
            for (i in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(i)
                layoutManager.getDecoratedBoundsWithMargins(child, tempRect)

                if (probeX >= tempRect.left && probeX < tempRect.right &&
                    probeY >= tempRect.top && probeY < tempRect.bottom) {

                    val childHolder = RecyclerView.getChildViewHolderInt(child)
                    val owner = childHolder?.mOwnerRecyclerView
                    val positionIdx = if (childHolder != null && owner != null) owner.getAdapterPositionInRecyclerView(childHolder) else RecyclerView.NO_POSITION
                    if (positionIdx != RecyclerView.NO_POSITION) {
                        foundPage = positionIdx
                    }
                    // Stops at the first child under the probe even if its position is unknown,
                    // and then falls back to findFirstVisibleItemPosition().
                    break
                }
            }
            if (foundPage != null) return foundPage
            return layoutManager.findFirstVisibleItemPosition().takeIf { it >= 0 } ?: 0
        }

    val bookmarkedPages: List<Int> get() = bookmarks.toList()

    /**
     * Probes the viewport's top edge and measures how far into that child's bounds, margins
     * included, it lies. For example, a child whose top is at -300 with a height of 1446 gives 300
     * / 1446 ≈ 0.207. If no child spans the edge, the result is currentPage with 0.
     */
    fun getPageAndFraction(): Pair<Int, Float> {
        if (isHorizontalLayout) return Pair(currentPage, 0f)
        // Horizontal mode always reports a fraction of 0.
        val targetPageProbeY = recyclerView.viewportRect().top

        val bounds = Rect()
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            layoutManager.getDecoratedBoundsWithMargins(child, bounds)

            if (targetPageProbeY >= bounds.top && targetPageProbeY < bounds.bottom) {
                val childHolder = RecyclerView.getChildViewHolderInt(child)
                val owner = childHolder?.mOwnerRecyclerView
                val targetIndex = if (childHolder != null && owner != null) owner.getAdapterPositionInRecyclerView(childHolder) else RecyclerView.NO_POSITION
                if (targetIndex != RecyclerView.NO_POSITION) {
                    val normalizedFraction = (targetPageProbeY - bounds.top) / bounds.height().coerceAtLeast(1)
                    return Pair(targetIndex, normalizedFraction.coerceIn(0f, 1f))
                }
            }
        }
        return Pair(currentPage, 0f)
    }

    /**
     * Counts only holders still in activeHolders, that is, bound pages.
     */
    fun getDetailTileCount(): Int {
        return activeHolders.count { it.pageView.detail != null }
    }

    fun getRenderedPageCount(): Int {
        return activeHolders.count { it.pageView.base != null }
    }

    fun copyToFile(srcStream: () -> InputStream, targetDestination: File) {
        // Both streams are closed by use, even when cancellation or the size limit throws.
        srcStream().use { inputSource ->
            targetDestination.outputStream().use { fileSystemStream ->
                val cacheBuffer = ByteArray(64 * 1024); var copiedSize = 0L
                // Copies in 64 KiB chunks and checks cancelled before each read.
                while (true) {
                    if (cancelled) throw IllegalStateException("cancelled")
                    val bytesRead = inputSource.read(cacheBuffer); if (bytesRead < 0) break
                    // The limit is 104,857,600 bytes. The check runs before the write, so the
                    // chunk that crosses it is never written.
                    copiedSize += bytesRead; require(copiedSize <= 100 * 1024 * 1024) { "PDF exceeds 100 MB" }
                    fileSystemStream.write(cacheBuffer, 0, bytesRead)
                }
            }
        }
    }

    /**
     * Each button is a 48 dp square tinted with fgColor, with a borderless ripple when the theme
     * provides one.
     */
    fun makeIconButton(iconRes: Int, labelRes: Int, action: () -> Any?): ImageButton = ImageButton(context).apply {
        setImageResource(iconRes); imageTintList = ColorStateList.valueOf(fgColor)
        background = selectableBackground(true); contentDescription = context.getString(labelRes)
        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
        setOnClickListener(DialogClickHandler(1, action))
    }

    fun onScrollChanged() {
        // Returns early when there are no pages; otherwise the toolbar and the label are refreshed
        // on each scroll callback.
        if (pageCount == 0) return; updateControls()
        showPageLabel()
        // The fraction is offset / (range - extent); for example an offset of 9000 with a range of
        // 20000 and an extent of 2000 gives 0.5.
        val scrollRange = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
        scrollableBar?.apply {
            // The fraction is left alone while the scrubber is being dragged, so scroll feedback
            // does not fight the drag.
            if (!dragging) {
                fraction = if (scrollRange > 0) recyclerView.computeVerticalScrollOffset().toFloat() / scrollRange else 0f
                // From state 2 upward, the bar is brought back to full alpha within 120 ms and its
                // fade is posted again 1500 ms later.
                if (state >= 2) {
                    removeCallbacks(fadeRunnable)
                    if (alpha < 1f) animate().alpha(1f).setDuration(120).start()
                    postDelayed(fadeRunnable, 1500)
                }
            }
        }
    }

    fun savePosition() {
        // Nothing is stored when the option is off, there are no pages, or the view is cancelled.
        if (!options.rememberPosition || pageCount == 0 || cancelled) return
        val (pg, frac) = getPageAndFraction()
        prefsHandler.prefs?.edit()?.putInt("page", pg)?.putFloat("pageFraction", frac.coerceIn(0f, 1f))?.apply()
    }

    /**
     * The earlier post is removed first, so the action runs only once 120 ms have passed without
     * another call.
     */
    fun scheduleScrollStop() { handler.removeCallbacks(countersResetAction); handler.postDelayed(countersResetAction, 120) }

    /**
     * Returns whether there was a zoom to reset.
     */
    fun resetZoomIfZoomed(): Boolean {
        if (recyclerView.isZoomed()) { ZoomRecyclerView.resetZoom(recyclerView); return true }
        return false
    }

    fun goToPage(page: Int, animate: Boolean = false) {
        // An animated move goes the way of turnPage: smooth to a neighbouring page, else a jump.
        if (animate) { turnPage(page - currentPage); return }
        // An animated call is routed to turnPage before this check; turnPage makes the same
        // pageCount check.
        if (pageCount == 0) return
        // Horizontal mode resets the whole transform; vertical mode resets only the pan along the
        // scroll axis and keeps the zoom.
        if (isHorizontalLayout) recyclerView.resetTransform()
        else { if (recyclerView.isVertical) recyclerView.panY = 0f else recyclerView.panX = 0f; recyclerView.invalidate() }

        // Out-of-range pages are clamped; for example 57 in a 40-page document becomes 39, and -3
        // becomes 0.
        val clampedPage = page.coerceIn(0, pageCount - 1)
        layoutManager.mPendingScrollPosition = clampedPage
        // An offset of 0 aligns the page's top edge with the top of the list.
        layoutManager.mPendingScrollPositionOffset = 0
        layoutManager.mPendingSavedState?.mAnchorPosition = RecyclerView.NO_POSITION
        layoutManager.requestLayout()
        // Posted so it runs after the layout requested above.
        recyclerView.post(androidx.camera.lifecycle.PageJumpRunnable(4, this))
    }

    fun selectableBackground(isBorderless: Boolean): Drawable? {
        val outValue = TypedValue()
        context.theme.resolveAttribute(if (isBorderless) android.R.attr.selectableItemBackgroundBorderless else android.R.attr.selectableItemBackground, outValue, true)
        // Returns null when the theme does not resolve the attribute.
        return if (outValue.resourceId != 0) context.getDrawable(outValue.resourceId) else null
    }

    fun showPageLabel() {
        // && binds tighter than ||, so the last test means "a toolbar exists and is shown".
        if (!options.showPageIndicator || pageCount == 0 || toolbar != null && controlsShown) return
        // A running fade is cancelled and the hide timer restarts, so each call keeps the label up
        // for 1500 ms from now.
        handler.removeCallbacks(clearPageLabelRunnable); pageLabel.animate().cancel()
        pageLabel.alpha = 1f; handler.postDelayed(clearPageLabelRunnable, 1500)
    }

    fun turnPage(delta: Int) {
        // The target is clamped; for example page 5 with delta 1 goes to 6, and delta 10 goes to
        // 15 within the range.
        if (pageCount == 0) return; val target = (currentPage + delta).coerceIn(0, pageCount - 1)
        // Smooth-scroll only to an adjacent page while not zoomed.
        if (abs(target - currentPage) <= 1 && !recyclerView.isZoomed()) {
            layoutManager.startSmoothScroll(ScrollToPageScroller(context).apply { targetPosition = target })
        } else {
            goToPage(target)
        }
    }

    fun applyBackground() {
        // The dark backdrop is used when either the chrome or the pages are dark.
        setBackgroundColor(if (darkChrome || isNightModeState) Color.rgb(31, 32, 36) else Color.rgb(235, 237, 241))
    }

    fun setNight(value: Boolean) {
        isNightModeState = value

        // Apply to every bound page view
        activeHolders.forEach { it.pageView.night = value }
        // The stored value takes precedence over options.nightMode the next time this view is
        // constructed.
        applyBackground()
        prefsHandler.prefs?.edit()?.putBoolean("night", value)?.apply()
    }

    fun getZoom(): Float = recyclerView.zoom

    fun toggleNight() = setNight(!isNightModeState)

    /** Stops the renders queued or running for the bound pages. */
    fun cancelPendingRenders() = activeHolders.forEach { it.baseFuture?.cancel(false); it.detailFuture?.cancel(false) }

    /**
     * remove returns true only when the page was marked, so one call toggles the mark.
     */
    fun toggleBookmark() {
        if (pageCount == 0) return
        val current = currentPage
        if (bookmarks.remove(current)) Toast.makeText(context, R.string.kpv_bookmark_removed, Toast.LENGTH_SHORT).show()
        else {
            bookmarks.add(current)
            // The toast shows the one-based page number, while the set holds zero-based indices.
            Toast.makeText(context, context.getString(R.string.kpv_bookmark_added, current + 1), Toast.LENGTH_SHORT).show()
        }
        // Saved as an ascending comma-separated list of zero-based pages, for example "0,4,12".
        prefsHandler.prefs?.edit()?.putString("bookmarks", bookmarks.filter { it >= 0 }.distinct().sorted().joinToString(","))?.apply()
        updateControls()
    }

    fun updateControls() {
        // Returns early without pages; the counter is one-based, so page index 9 of 10 reads as 10
        // of 10.
        if (pageCount == 0) return; val cp = currentPage; val counterStr = context.getString(R.string.kpv_page_counter, cp + 1, pageCount)
        pageLabel.setText(counterStr); pageTextView?.text = counterStr
        // At either end the button is disabled and drawn at 0.38 alpha; with 10 pages, index 9
        // disables Next and index 0 disables Prev.
        prevPageButton?.apply { isEnabled = cp > 0; alpha = if (cp > 0) 1f else 0.38f }
        nextPageButton?.apply { isEnabled = cp + 1 < pageCount; alpha = if (cp + 1 < pageCount) 1f else 0.38f }
        bookmarkButton?.let {
            val isMarked = bookmarks.contains(cp)
            it.setImageResource(if (isMarked) R.drawable.kpv_bookmark_fill else R.drawable.kpv_bookmark_outline)
            it.imageTintList = ColorStateList.valueOf(if (isMarked) options.accentColor else fgColor)
            it.contentDescription = context.getString(if (isMarked) R.string.kpv_bookmark_remove else R.string.kpv_bookmark_page)
        }
        // The callback fires only when the page changes, not on every scroll.
        if (cp != lastKnownPage) { lastKnownPage = cp; onPageChanged?.invoke(cp) }
    }

    fun setExportHandlers( activity: ComponentActivity,
        documentUriProvider: ((File) -> Any?)?) {
        // A blank or empty custom title falls back to "document" as the name prefix; onSave takes
        // the given provider as it is, including null.
        val basePrefix = options.customTitle.takeIf { it.isNotBlank() } ?: "document"
        onShare = androidx.camera.core.FileSaveCallback(basePrefix, activity)
        onPrint = androidx.camera.core.InsetsOrPrintCallback(2, activity, basePrefix)
        onSave =  documentUriProvider
    }


}
