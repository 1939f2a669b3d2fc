/*
 * Wraps a PdfView in a FrameLayout and, when the options ask for controls, draws its own chrome
 * around it: an optional top bar with the title, a page label and a progress strip, plus a
 * floating bottom toolbar for paging, bookmarks, night mode and menus. The document's callbacks
 * drive that chrome. onReady marks the view active, stops the loading shimmer and syncs every
 * label, onPageChanged refreshes the page state, and single taps slide the toolbar in or out.
 * Menus, the dialog and page updates all check `active`, so nothing acts before the document is
 * ready. The document loader is created lazily by showDialog and torn down, together with the
 * document's render resources, by release. The chrome visibility flag is shared between
 * save/restore and the toolbar animation.
 */
package app.palette

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.core.InsetsOrPrintCallback
import androidx.camera.core.processing.SwitchedRunnable
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import com.lorradex.kaijubreach.AndroidApiTaskSupplier
import kotlin.math.roundToInt

/**
 * showClose puts a close button in the top bar that calls onBack. includeSystemInsets pads the top
 * bar by the status bar height and the content by the other system bars. showTopBar only has an
 * effect when the options ask for controls.
 */
class PdfReaderView(activity: ComponentActivity, options: ViewerOptions,
                    documentName: String? = null, showClose: Boolean = false,
                    includeSystemInsets: Boolean = false,
                    showTopBar: Boolean = true) : FrameLayout(activity) {

    companion object {
        /**
         * Compared against a resolved resource id, where 0 means the theme attribute gave no
         * resource.
         */
        const val NONE = 0
        /**
         * Bundle keys for save/restore. Page, fraction and night are only read back when
         * STATE_PAGE is present.
         */
        private const val STATE_PAGE = "pdf_document_page"
        private const val STATE_PAGE_FRACTION = "pdf_document_fraction"
        private const val STATE_NIGHT = "pdf_document_night"
        private const val STATE_CHROME_VISIBLE = "pdf_reader_layout_chrome"
    }

    /**
     * Runs in two modes. While animating, a shimmer segment sweeps across the strip. Otherwise it
     * fills a share of the width given by progress over a track color.
     */
    class ProgressStripView(
        context: Context, private val primary: Int, private val track: Int,
    ) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = primary }
        private var animator: ValueAnimator? = null
        var progress = 0f
        /**
         * Starting only succeeds when attached. If the view is detached, onAttachedToWindow starts
         * the animator later, and onDetachedFromWindow stops it again.
         */
        var animating = false
            set(value) {
                if (field == value) return
                field = value
                if (value) startAnimator() else { animator?.cancel(); animator = null }
                invalidate()
            }

        private var shimmerPhase = 0f

        private fun startAnimator() {
            // Guards against a second animator and against animating a view that is not on screen.
            if (!isAttachedToWindow || animator != null) return
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1200
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { shimmerPhase = it.animatedValue as Float; invalidate() }
                start()
            }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (animating) startAnimator()
        }

        override fun onDetachedFromWindow() {
            animator?.cancel(); animator = null
            super.onDetachedFromWindow()
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            if (animating) {
                // The segment is 30% of the width and travels from fully left of the view to fully
                // right of it. For example, with w=1000 the segment is 300 wide and start runs
                // from -300 to 1000. At phase 0.5 start is 350, so the bar spans 350..650, and the
                // coerce calls clip the ends.
                val slide = w * 0.3f
                val start = -slide + (w + slide) * shimmerPhase
                canvas.drawRect(start.coerceAtLeast(0f), 0f, (start + slide).coerceAtMost(w), h, paint)
            } else if (progress > 0f) {
                canvas.drawColor(track)
                canvas.drawRect(0f, 0f, w * progress, h, paint)
            }
        }
    }

    val options = options
    /**
     * When true, this view draws the chrome and the document is told to draw none.
     */
    private val customOptions = options.showControls
    /**
     * Compact layout: the top bar holds the features and overflow buttons, and the night button
     * moves into the bottom toolbar.
     */
    private val compact = customOptions && showTopBar

    // The document itself gets no controls when this layout draws its own chrome.
    private val documentOptions = if (options.showControls) options.copy(
        showControls = false, showPageIndicator = false,
    ) else options

    @JvmField val document = PdfView(activity, documentOptions, documentName)
    private val density = resources.displayMetrics.density
    private val accent = options.accentColor
    /**
     * The palette is picked once from document.darkChrome. Toggling night mode does not rebuild
     * it.
     */
    private val chrome = ChromePalette(document.darkChrome)
    /**
     * contentRoot stacks the document and the floating toolbar above it; root is just this view.
     */
    val contentRoot = FrameLayout(activity); private val root: FrameLayout = this
    var onBack: (() -> Any?)? = null
    var onError: (() -> Unit)? = null
    var onReady: (() -> Unit)? = null
    /**
     * Stays false until the document reports ready. It gates toggleChrome, the menus, the dialog
     * and updatePageState.
     */
    private var active = false
    /**
     * Can be set false by restoreDocumentState before the document loads. The onReady handler then
     * applies it to the toolbar.
     */
    private var chromeVisible = true
    /**
     * Built on first showDialog and reused by later dialogs until release closes it.
     */
    private var loader: ImageLoader? = null
    private var dialog: PaletteDialog? = null
    private var pageLabel: TextView? = null
    private var progress: ProgressStripView? = null
    private var primary: ImageButton? = null
    private var secondary: ImageButton? = null
    private var previous: ImageButton? = null
    private var pageCount: TextView? = null
    private var next: ImageButton? = null
    private var bookmarkButton: ImageButton? = null
    private var nightButton: ImageButton? = null
    private var toolbar: LinearLayout? = null

    init {
        // This is the only call site, so the backdrop keeps the color chosen from the document
        // state at construction.
        applyBackground()
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val foreground = chrome.foreground
        val divider = chrome.divider
        val topBar = if (compact) {
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(chrome.background)
                elevation = 3 * density
                isClickable = true
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dpToPx(64)
                    setPadding(dpToPx(4), 0, dpToPx(4), 0)
                    if (showClose) {
                        addView(createIconButton(R.drawable.chip_paper_close, R.string.pdf_reader_skip, foreground) { onBack?.invoke() })
                    } else {
                        // A 12dp spacer stands in for the close button so the badge does not touch
                        // the bar's edge.
                        addView(View(context), LinearLayout.LayoutParams(dpToPx(12), 1))
                    }
                    addView(FrameLayout(context).apply {
                        // The badge is the accent color at alpha 36 of 255 behind an accent-tinted
                        // icon.
                        background = roundedBackground(10f * density, ColorUtils.setAlphaComponent(accent, 36))
                        addView(ImageView(context).apply {
                            setImageResource(R.drawable.icon_paper_document)
                            imageTintList = ColorStateList.valueOf(accent)
                        }, FrameLayout.LayoutParams(dpToPx(20), dpToPx(20), Gravity.CENTER))
                    }, LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)))
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dpToPx(12), 0, dpToPx(4), 0)
                        addView(TextView(context).apply {
                            text = options.customTitle
                            setTextColor(foreground)
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        })
                        // Shows the hint text until updatePageState writes the page status once
                        // the document is ready.
                        pageLabel = TextView(context).apply {
                            setText(R.string.document_reader_hint)
                            setTextColor(chrome.labelColor)
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                            maxLines = 1
                        }
                        addView(pageLabel)
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    primary = createIconButton(R.drawable.pdf_horizontal, R.string.pdf_features, chrome.labelColor, ::showDialog).apply {
                        visibility = View.GONE
                    }
                    addView(primary)
                    // The empty action is a placeholder. The real listener is set below because
                    // the popup needs this button as its anchor.
                    secondary = createIconButton(R.drawable.pdf_more, R.string.pdf_more_options, chrome.labelColor, {}).apply {
                        visibility = View.GONE
                        setOnClickListener { showOverflowMenu(this) }
                    }
                    addView(secondary)
                }, LinearLayout.LayoutParams(-1, -2))
                // The shimmer runs from construction until onReady switches the strip to
                // determinate progress.
                progress = ProgressStripView(context, accent, ColorUtils.setAlphaComponent(divider, 102)).apply {
                    animating = true
                }
                addView(progress, LinearLayout.LayoutParams(-1, dpToPx(2)))
            }
        } else null
        topBar?.let { content.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        contentRoot.addView(document, FrameLayout.LayoutParams(-1, -1))
        // The toolbar is built whenever the controls are custom, with or without the top bar.
        if (customOptions) {
            toolbar = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                background = roundedBackground(28f * density, chrome.barBackground).apply {
                    setStroke(dpToPx(1), ColorUtils.setAlphaComponent(divider, 128))
                }
                elevation = 10 * density
                // It starts INVISIBLE rather than GONE, so it is still measured and has a height
                // when setChromeVisible computes the hide distance.
                visibility = View.INVISIBLE
                // Clickable so taps on the toolbar are consumed instead of reaching the document
                // underneath.
                isClickable = true
                val horizontal = options.scrollMode == "horizontal"
                previous = createIconButton(if (horizontal) R.drawable.pdf_arrow_backward else R.drawable.pdf_arrow_up, R.string.pdf_prev_page, foreground) {
                    // updatePageState disables this button on the first page, so it never asks for
                    // page -1 through a click.
                    document.goToPage(document.currentPage - 1, animate = true)
                }
                addView(previous)
                pageCount = TextView(context).apply {
                    setTextColor(foreground)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    minWidth = dpToPx(84)
                    setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10))
                    background = RippleDrawable(
                        ColorStateList.valueOf(ColorUtils.setAlphaComponent(foreground, 31)),
                        roundedBackground(20f * density, chrome.pillBackground), null,
                    )
                    contentDescription = context.getString(R.string.select_page_hint)
                    setOnClickListener { showDialog() }
                }
                addView(pageCount)
                // Disabled by updatePageState on the last page.
                next = createIconButton(if (horizontal) R.drawable.pdf_arrow_forward else R.drawable.pdf_arrow_down, R.string.pdf_next_page, foreground) {
                    document.goToPage(document.currentPage + 1, animate = true)
                }
                addView(next)
                addView(View(context).apply { setBackgroundColor(divider) }, LinearLayout.LayoutParams(dpToPx(1), dpToPx(24)).apply {
                    marginStart = dpToPx(4); marginEnd = dpToPx(4)
                })
                if (options.enableBookmarks) {
                    bookmarkButton = createIconButton(R.drawable.pdf_bookmark_border, R.string.pdf_bookmark_add, foreground, AndroidApiTaskSupplier(1, this@PdfReaderView))
                    addView(bookmarkButton)
                }
                // In the compact layout the features and overflow buttons already live in the top
                // bar, so only the night button is added here.
                if (compact) {
                    nightButton = createIconButton(R.drawable.pdf_dark_mode, R.string.pdf_reader_display_mode, foreground) { document.toggleNight(); updateNightButton() }
                    addView(nightButton)
                    updateNightButton()
                } else {
                    addView(createIconButton(R.drawable.pdf_horizontal, R.string.pdf_features, foreground, ::showDialog))
                    addView(createIconButton(R.drawable.pdf_more, R.string.pdf_more_options, foreground, {}).apply {
                        setOnClickListener { showOverflowMenu(this) }
                    })
                }
            }
            // The toolbar is anchored bottom-center with a 20dp margin. setChromeVisible adds that
            // margin to the slide distance.
            contentRoot.addView(toolbar, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = dpToPx(20)
            })
        }
        content.addView(contentRoot, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(content, FrameLayout.LayoutParams(-1, -1))

        if (includeSystemInsets) {
            // The top bar takes the top system-bar inset and the content frame the other sides.
            ViewCompat.setOnApplyWindowInsetsListener(root, InsetsOrPrintCallback(0, topBar, this))
        }

        // active is set first because updatePageState returns early without it. setChromeVisible
        // then applies any visibility restored from saved state.
        document.onReady = {
            active = true
            primary?.visibility = View.VISIBLE; secondary?.visibility = View.VISIBLE
            progress?.animating = false
            progress?.progress = 0f
            updatePageState()
            updateNightButton()
            setChromeVisible(chromeVisible)
            onReady?.invoke()
        }
        document.onError = { onError?.invoke() }
        document.onPageChanged = { _ -> updatePageState() }
        document.onSingleTap = { toggleChrome() }
    }

    /**
     * Taps are ignored before the document is ready or when this view draws no chrome.
     */
    private fun toggleChrome() {
        if (customOptions && active) setChromeVisible(!chromeVisible)
    }

    /**
     * With no toolbar it returns before storing, so chromeVisible keeps its old value. Cancelling
     * first lets a reversal mid-animation start from the current position. ViewPropertyAnimator
     * skips an end action when it is cancelled, so showing again during a hide leaves the bar
     * visible.
     */
    private fun setChromeVisible(visible: Boolean) {
        val bar = toolbar ?: return
        chromeVisible = visible
        bar.animate().cancel()
        if (visible) {
            bar.visibility = View.VISIBLE
            bar.animate().translationY(0f).alpha(1f).setDuration(200).start()
        } else {
            // Slides the bar fully below the bottom edge. For example, at density 3 with a
            // 168px-tall bar and a 60px margin, it moves down 228px.
            val distance = bar.height + (bar.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
            bar.animate().translationY(distance.toFloat()).alpha(0f).setDuration(200)
                .withEndAction { bar.visibility = View.INVISIBLE }.start()
        }
    }

    /**
     * For example, 48dp at density 2.75 gives 132px.
     */
    fun dpToPx(value: Int): Int = (value * density).roundToInt()

    /**
     * Buttons get a 48dp square touch target and a borderless ripple. The action runs on every
     * click.
     */
    private fun createIconButton(icon: Int, label: Int, tint: Int, action: () -> Any?): ImageButton {
        return ImageButton(context).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(tint)
            background = selectableBackground()
            contentDescription = context.getString(label)
            layoutParams = LinearLayout.LayoutParams(dpToPx(48), dpToPx(48))
            setOnClickListener { action() }
        }
    }

    /**
     * Can be called repeatedly. The loader's closed flag and the document's cancelled flag make the
     * later calls no-ops for each part. The dialog is dismissed first so it stops using the loader
     * before that shuts down. Removing the main-handler callbacks keeps queued results from
     * reaching views being torn down. Calling shutdown after execute still lets the queued close
     * task run.
     */
    fun release() {
        dialog?.dismiss(); dialog = null
        // Stop the thumbnail loader once and let its worker close the file.
        loader?.let { docLoader ->
            if (!docLoader.closed) {
                docLoader.closed = true
                docLoader.mainHandler.removeCallbacksAndMessages(null)
                docLoader.executor.execute(SwitchedRunnable(9, docLoader))
                docLoader.executor.shutdown()
            }
        }
        loader = null
        progress?.animating = false
        val view = document
        // Everything below runs only once per document.
        if (view.cancelled) return
        view.cancelPendingRenders()
        view.cancelled = true
        view.handler.removeCallbacks(view.countersResetAction)
        view.handler.removeCallbacks(view.clearPageLabelRunnable)
        // Holders are recycled and the adapter detached so the list stops binding pages that are
        // about to close.
        view.activeHolders.forEach { it.release() }
        view.activeHolders.clear()
        view.recyclerView.adapter = null
        // Drop queued renders; the close still runs on the render thread.
        view.renderExecutor.queue.clear()
        view.renderExecutor.execute(SwitchedRunnable(8, view))
        view.renderExecutor.shutdown()
    }

    /**
     * Page fields are only set when STATE_PAGE exists. A missing fraction reads as 0f, and night
     * is left untouched unless its key is present. The chrome flag defaults to true, so it can
     * only turn the toolbar off, never force it on.
     */
    fun restoreDocumentState(state: Bundle?) {
        val view = document
        if (state != null && state.containsKey(STATE_PAGE)) {
            view.pendingPage = state.getInt(STATE_PAGE)
            view.pendingPageFraction = state.getFloat(STATE_PAGE_FRACTION)
            if (state.containsKey(STATE_NIGHT)) {
                view.pendingNight = state.getBoolean(STATE_NIGHT)
            }
        }
        if (state != null && !state.getBoolean(STATE_CHROME_VISIBLE, true)) {
            chromeVisible = false
        }
    }

    /**
     * Before pages are known (pageCount 0), it only re-saves a pending page that is not negative,
     * so a second save before loading keeps the earlier target. Fraction and night are not written
     * in that case. Once loaded, it stores the page visible now with its scroll fraction, plus
     * night mode.
     */
    fun saveDocumentState(state: Bundle) {
        val view = document
        if (view.pageCount == 0) {
            if (view.pendingPage >= 0) state.putInt(STATE_PAGE, view.pendingPage)
        } else {
            view.getPageAndFraction().let { (page, fraction) ->
                state.putInt(STATE_PAGE, page); state.putFloat(STATE_PAGE_FRACTION, fraction)
            }
            state.putBoolean(STATE_NIGHT, view.isNightModeState)
        }
        state.putBoolean(STATE_CHROME_VISIBLE, chromeVisible)
    }

    /**
     * Returns null when the theme resolves the attribute to no resource, and the button then has
     * no background.
     */
    private fun selectableBackground(): Drawable? {
        val value = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)
        return if (value.resourceId != NONE) context.getDrawable(value.resourceId) else null
    }

    /**
     * Items are keyed by id: 1 opens the page dialog, 2 toggles night, 3 resets zoom, and 4 to 6
     * run the document's file callbacks. Group 1 holds the file actions, which appear only when
     * file actions are enabled, a file exists and the matching callback is set.
     */
    fun showOverflowMenu(anchor: ImageButton) {
        if (!active) return
        val view = document
        // The popup's theme follows the chrome darkness, not night mode, so the menu matches the
        // bars.
        val themed = ContextThemeWrapper(context, if (view.darkChrome) {
            android.R.style.Theme_Material
        } else android.R.style.Theme_Material_Light)
        val popupMenu = PopupMenu(themed, anchor)
        popupMenu.menu.add(0, 1, 0, R.string.select_page_hint)
        if (!compact) {
            // The night item is left out in compact mode because the toolbar has its own night
            // button there.
            popupMenu.menu.add(0, 2, 1, R.string.pdf_reader_display_mode).apply {
                isCheckable = true; isChecked = view.isNightModeState
            }
        }
        // The 1.01 threshold keeps the item hidden when zoom is at 1 or only off by rounding.
        if (view.getZoom() > 1.01f) popupMenu.menu.add(0, 3, 2, R.string.zoom_reset)
        if (options.allowSave && view.documentFile != null) {
            if (view.onShare != null) popupMenu.menu.add(1, 4, 3, R.string.pdf_do_share)
            if (view.onSave != null) popupMenu.menu.add(1, 5, 4, R.string.pdf_do_save)
            if (view.onPrint != null) popupMenu.menu.add(1, 6, 5, R.string.pdf_do_print)
        }
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> showDialog()
                2 -> view.toggleNight()
                3 -> view.resetZoomIfZoomed()
                4 -> view.onShare?.invoke(view.documentFile!!)
                5 -> view.onSave?.invoke(view.documentFile!!)
                6 -> view.onPrint?.invoke(view.documentFile!!)
            }
            // Returning true marks every click as handled.
            true
        }
        popupMenu.show()
    }

    /**
     * Does nothing before ready, while a dialog is already showing, or when the document has no
     * file. The loader is shared across dialogs. Picking a page clears the dialog reference.
     * Otherwise the isShowing check lets a dismissed dialog be replaced.
     */
    private fun showDialog() {
        if (!active) return
        dialog?.takeIf { it.isShowing }?.let { return }
        val view = document
        val doc = view.documentFile ?: return
        val docLoader = loader ?: ImageLoader(doc).also { loader = it }
        dialog = PaletteDialog(
            context = context,
            palette = chrome,
            accentColor = accent,
            itemCount = view.pageCount,
            selectedIndex = view.currentPage,
            selectedIds = if (options.enableBookmarks) view.bookmarkedPages else null,
            invertImages = view.isNightModeState,
            fileSize = doc.length(),
            imageLoader = docLoader,
            onPageSelected = { page -> view.goToPage(page, animate = true); dialog = null },
        )
        dialog?.show()
    }

    private fun applyBackground() {
        val view = document
        // The 24-bit RGB is split into bytes. For example, 0xEBEDF1 gives red 0xEB, green 0xED and
        // blue 0xF1, with full alpha from Color.rgb.
        val color = if (view.darkChrome || view.isNightModeState) 0x1F2024 else 0xEBEDF1
        setBackgroundColor(Color.rgb((color shr 16) and 0xFF, (color shr 8) and 0xFF, color and 0xFF))
    }

    /**
     * currentPage is zero-based, while both labels show it one-based.
     */
    fun updatePageState() {
        if (!active) return
        val view = document
        val current = view.currentPage
        val total = view.pageCount

        pageLabel?.text = context.getString(R.string.pdf_page_status, current + 1, total)
        progress?.let { strip ->
            strip.progress = (if (total > 0) (current + 1f) / total else 0f).coerceIn(0f, 1f)
            strip.invalidate()
        }
        pageCount?.text = context.getString(R.string.pdf_page_selector, current + 1, total)
        previous?.isEnabled = current > 0
        // The 0.38 alpha dims a disabled arrow while leaving it in place.
        previous?.alpha = if (current > 0) 1f else 0.38f
        next?.isEnabled = current + 1 < total
        next?.alpha = if (current + 1 < total) 1f else 0.38f

        // The button reflects whether the current page is bookmarked: a filled accent icon with a
        // remove label, or an outline with an add label.
        bookmarkButton?.let { button ->
            val bookmarked = view.bookmarkedPages.contains(current)
            button.setImageResource(if (bookmarked) R.drawable.pdf_bookmark else R.drawable.pdf_bookmark_border)
            button.imageTintList = ColorStateList.valueOf(if (bookmarked) accent else chrome.foreground)
            button.contentDescription = context.getString(if (bookmarked) R.string.pdf_bookmark_remove else R.string.pdf_bookmark_add)
        }
    }

    /**
     * Called at construction, in onReady and after each night toggle. It does nothing when no night
     * button was built, which happens outside the compact layout. In night mode the button gets an
     * accent-tinted oval at alpha 41; otherwise it gets the normal ripple.
     */
    private fun updateNightButton() {
        val button = nightButton ?: return
        val night = document.isNightModeState
        button.setImageResource(if (night) R.drawable.pdf_night else R.drawable.pdf_dark_mode)
        button.imageTintList = ColorStateList.valueOf(if (night) accent else chrome.foreground)
        button.background = if (night) {
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ColorUtils.setAlphaComponent(accent, 41))
            }
        } else selectableBackground()
    }

    private fun roundedBackground(radius: Float, color: Int): GradientDrawable {
        return GradientDrawable().apply { cornerRadius = radius; setColor(color) }
    }

    /**
     * Fixed ARGB colors for dark or light chrome. The toInt calls are needed because hex literals
     * above Int.MAX_VALUE are Long in Kotlin.
     */
    class ChromePalette(dark: Boolean) {
        val background = if (dark) 0xFF1E1F23.toInt() else 0xFFFFFFFF.toInt()
        val foreground = if (dark) 0xFFE8EAED.toInt() else 0xFF1F2024.toInt()
        val labelColor = if (dark) 0xFFB4B8BF.toInt() else 0xFF5F6368.toInt()
        val barBackground = if (dark) 0xFF2B2D32.toInt() else 0xFFF1F3F5.toInt()
        val pillBackground = if (dark) 0xFF363940.toInt() else 0xFFE3E6EB.toInt()
        val divider = if (dark) 0xFF45484F.toInt() else 0xFFD3D6DC.toInt()
    }
}
