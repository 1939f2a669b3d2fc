/*
 * Shows a bottom-sheet dialog with a grid of page thumbnails, a header with the item count and
 * optional file size, and, when `selectedIds` is given, two buttons that switch between all pages
 * and only the listed ones. The constructor builds the whole view tree, then calls
 * `setSelectionMode(false)` so the grid starts on every page. `setSelectionMode` restyles both
 * buttons, swaps the adapter's `items` list and toggles the empty-state view. `GridAdapter` maps
 * each grid position to a page index and takes thumbnails from `imageLoader.cache`, or else queues
 * a `ThumbnailLoadTask` on the loader's executor. An `ImageHolder`'s `boundPosition` makes sure a
 * late result is dropped once its cell shows another page.
 */
package app.palette

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

/**
 * A null `selectedIds` drops the action-button row, and the badges then stay hidden because
 * `selectedSet` is empty.
 */
internal class PaletteDialog(
    context: Context,
    private val palette: PdfReaderView.ChromePalette,
    private val accentColor: Int,
    private val itemCount: Int,
    private val selectedIndex: Int,
    private val selectedIds: List<Int>?,
    private val invertImages: Boolean,
    fileSize: Long,
    private val imageLoader: ImageLoader,
    val onPageSelected: (Int) -> Unit,
) : Dialog(context) {

    private val density = context.resources.displayMetrics.density
    /**
     * Held as a set so `onBindViewHolder` can check each cell's badge with a constant-time lookup.
     */
    private val selectedSet = (selectedIds ?: emptyList()).toSet()

    private val gridView = RecyclerView(context)
    private val emptyView = LinearLayout(context)
    private val adapter = GridAdapter()

    /**
     * Both buttons stay null when `selectedIds` is null, and `styleButton` then returns without
     * doing anything.
     */
    private var selectAllBtn: TextView? = null
    private var clearBtn: TextView? = null

    init {
        val fg = palette.foreground
        val secondary = palette.labelColor

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(true)

        val root = LinearLayout(getContext()).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(palette.background)
                // `GradientDrawable` reads x/y pairs in the order top-left, top-right,
                // bottom-right, bottom-left, so only the top two corners are rounded by 28dp and
                // the bottom edge stays square against the screen.
                cornerRadii = floatArrayOf(
                    28.dp.toFloat(), 28.dp.toFloat(), 28.dp.toFloat(), 28.dp.toFloat(), 0f, 0f, 0f, 0f
                )
            }
        }

        root.addView(View(getContext()).apply {
            background = GradientDrawable().apply {
                cornerRadius = 2.dp.toFloat()
                setColor(palette.divider)
            }
        }, LinearLayout.LayoutParams(32.dp, 4.dp).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = 16.dp
            bottomMargin = 12.dp
        })

        val header = LinearLayout(getContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 0, 20.dp, 0)
        }

        header.addView(TextView(getContext()).apply {
            setText(R.string.pdf_grid_title)
            setTextColor(fg)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        })

        // The plural form follows `itemCount`, and the same number fills the format argument.
        val countText = getContext().resources.getQuantityString(R.plurals.file_picker_image_count, itemCount, itemCount)
        val metaLabel = buildString {
            append(countText)
            // A size of zero or less leaves only the count, with no separator.
            if (fileSize > 0) {
                append(" · ")
                append(Formatter.formatShortFileSize(getContext(), fileSize))
            }
        }
        header.addView(TextView(getContext()).apply {
            text = metaLabel
            setTextColor(secondary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        })

        if (selectedIds != null) {
            header.addView(LinearLayout(getContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 12.dp, 0, 4.dp)

                // Tapping it switches to all pages, and tapping `clearBtn` narrows the grid to
                // `selectedIds`.
                selectAllBtn = createActionButton(getContext().getString(R.string.pdf_grid_all), R.drawable.ic_kaiju_checkbox_checked) {
                    setSelectionMode(false)
                }
                addView(selectAllBtn)

                clearBtn = createActionButton(getContext().getString(R.string.pdf_grid_bookmarks, selectedIds.size), R.drawable.ic_kaiju_close) {
                    setSelectionMode(true)
                }
                addView(clearBtn!!, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 32.dp
                ).apply { marginStart = 8.dp })
            })
        }

        root.addView(header)

        val gridContainer = FrameLayout(getContext())

        val cellW = 108.dp
        val screenW = getContext().resources.displayMetrics.widthPixels
        val gridPadding = 32.dp
        // Fits as many cells of 108dp as the screen width allows after 32dp of padding, with at
        // least three columns; at density 2.75 on a 1080px screen that is (1080 − 88) / 297 = 3.
        val cols = ((screenW - gridPadding) / cellW).coerceAtLeast(3)

        gridView.apply {
            layoutManager = GridLayoutManager(getContext(), cols)
            adapter = this@PaletteDialog.adapter
            clipToPadding = false
            setPadding(16.dp, 8.dp, 16.dp, 24.dp)
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        gridContainer.addView(gridView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        emptyView.apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(32.dp, 48.dp, 32.dp, 48.dp)
            visibility = View.GONE
        }
        emptyView.addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_kaiju_stop)
            setImageTintList(ColorStateList.valueOf(secondary))
        }, LinearLayout.LayoutParams(40.dp, 40.dp))
        emptyView.addView(TextView(context).apply {
            setText(R.string.pdf_grid_empty)
            setTextColor(secondary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
            setPadding(0, 12.dp, 0, 0)
        })
        gridContainer.addView(emptyView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // A height of 0 with weight 1 makes the grid area fill whatever height the handle and
        // header leave.
        root.addView(gridContainer, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        ))

        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, androidx.camera.camera2.interop.SheetInsetsListener(3, this))

        // Must run after `gridView` has its adapter, because it sets `adapter.items` and notifies
        // the grid.
        setSelectionMode(false)

        // Runs after `setSelectionMode`, so this clamped position is the last scroll request; with
        // `itemCount` 10 and `selectedIndex` 50 it scrolls to 9, and with `itemCount` 0 the range
        // collapses to 0..0.
        val safeSelectedIndex = selectedIndex.coerceIn(0, (itemCount - 1).coerceAtLeast(0))
        gridView.scrollToPosition(safeSelectedIndex)

        setContentView(root)

        window?.apply {
            // A transparent window background lets the root's rounded top corners show, and the
            // bottom gravity pins the sheet to the screen edge.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (context.resources.displayMetrics.heightPixels * 0.85f).roundToInt()
            )
            setWindowAnimations(android.R.style.Animation_InputMethod)
        }
    }

    /**
     * The icon is mutated so that the tint `styleButton` sets later does not reach other users of
     * the same drawable, and it is given explicit 18dp bounds because
     * `setCompoundDrawablesRelative` draws with the drawable's own bounds.
     */
    private fun createActionButton(
        text: String,
        iconRes: Int,
        action: () -> Unit,
    ): TextView = TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        gravity = Gravity.CENTER_VERTICAL
        setPadding(8.dp, 0, 16.dp, 0)
        compoundDrawablePadding = 8.dp
        context.getDrawable(iconRes)?.mutate()?.apply {
            setBounds(0, 0, 18.dp, 18.dp)
            setCompoundDrawablesRelative(this, null, null, null)
        }
        minHeight = 32.dp
        setOnClickListener { action() }
    }

    /**
     * An active button gets accent text and icon over a translucent accent fill; an inactive one
     * gets foreground text, a label-colored icon and a 1dp divider outline.
     */
    private fun styleButton(btn: TextView?, active: Boolean) {
        btn ?: return
        val color = if (active) accentColor else palette.labelColor
        btn.setTextColor(if (active) accentColor else palette.foreground)
        btn.compoundDrawableTintList = ColorStateList.valueOf(color)
        btn.background = GradientDrawable().apply {
            this.cornerRadius = 8.dp.toFloat()
            if (active) {
                setColor(androidx.core.graphics.ColorUtils.setAlphaComponent(accentColor, 41))
            } else {
                setStroke(1.dp, palette.divider)
            }
        }
        btn.isSelected = active
    }

    fun setSelectionMode(on: Boolean) {
        // The two buttons are always styled opposite to each other, so exactly one reads as
        // active.
        styleButton(selectAllBtn, !on)
        styleButton(clearBtn, on)

        // Off leaves `items` null, so the adapter shows all `itemCount` pages in order; on lists
        // only `selectedIds`, or nothing when that is null.
        val sel = if (on) selectedIds ?: emptyList() else null
        adapter.items = sel
        adapter.observable.notifyChanged()

        // The empty view can only appear in selection mode; the grid is made invisible rather than
        // gone, so it keeps its place in the frame.
        val isEmpty = on && (sel.isNullOrEmpty())
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        gridView.visibility = if (isEmpty) View.INVISIBLE else View.VISIBLE

        // The selection list is scrolled to its start, while the full grid returns to the current
        // page, clamped only from below.
        val targetPos = if (on) 0 else selectedIndex.coerceAtLeast(0)
        gridView.scrollToPosition(targetPos)
    }

    private val Float.dp: Float get() = this * density
    /**
     * Rounds to the nearest pixel, so 4.dp at density 2.625 is 10.5, which becomes 11.
     */
    private val Int.dp: Int get() = (this * density).roundToInt()

    /**
     * Caches the child views of one cell so binding does not search the view tree.
     */
    private class ImageHolder(
        itemView: LinearLayout,
        val container: SquareFrameLayout,
        val thumbnail: ImageView,
        val badge: ImageView,
        val indexLabel: TextView,
    ) : RecyclerView.ViewHolder(itemView) {
        // Holds the page index the cell currently shows, and -1 once it is recycled, so a
        // thumbnail callback can tell whether its result is still wanted.
        var boundPosition: Int = -1
    }

    // Height follows the measured width at a 0.72 aspect ratio.
    private class SquareFrameLayout(context: Context) : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            // A width of 216px gives a height of 216 / 0.72 = 300px, which is passed on as an
            // exact height.
            val h = (w / 0.72f).roundToInt()
            super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }
    }

    /**
     * An inner class, so it reads the dialog's palette, colors, `selectedIndex`, `selectedSet` and
     * `imageLoader` directly.
     */
    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Null means position equals page index; a list maps each grid position to the page index
         * stored there.
         */
        var items: List<Int>? = null

        // Inverts the RGB channels and keeps alpha.
        private val invertFilter = ColorMatrixColorFilter(
            ColorMatrix(floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f,
            ))
        )

        override fun getItemCount() = items?.size ?: this@PaletteDialog.itemCount

        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val ctx = parent.context

            val cellLayout = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(4.dp, 4.dp, 4.dp, 4.dp)
                val ta = TypedValue()
                context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ta, true)
                // A resource id of 0 means the attribute gave no drawable, so no ripple foreground
                // is set.
                if (ta.resourceId != 0) foreground = context.getDrawable(ta.resourceId)
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(2.dp, 4.dp, 2.dp, 4.dp) }
            }

            val container = SquareFrameLayout(ctx)
            val thumbnail = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Clips the bitmap to the rounded outline of the background drawable.
                clipToOutline = true
                background = GradientDrawable().apply {
                    cornerRadius = 8.dp.toFloat()
                    setColor(palette.barBackground)
                }
            }
            container.addView(thumbnail, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))

            val badge = ImageView(ctx).apply {
                setImageResource(R.drawable.ic_kaiju_close)
                setImageTintList(ColorStateList.valueOf(accentColor))
            }
            container.addView(badge, FrameLayout.LayoutParams(
                20.dp, 20.dp, Gravity.TOP or Gravity.END
            ).apply { setMargins(4.dp, 4.dp, 4.dp, 4.dp) })

            cellLayout.addView(container, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))

            val indexLabel = TextView(ctx).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                gravity = Gravity.CENTER
                setPadding(0, 6.dp, 0, 0)
            }
            cellLayout.addView(indexLabel)

            return ImageHolder(cellLayout, container, thumbnail, badge, indexLabel)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val h = holder as ImageHolder
            // In selection mode with `items` [4, 9], position 1 binds page 9 and its label reads
            // "10"; a position beyond the list falls back to itself.
            val actualIndex = items?.getOrElse(position) { position } ?: position
            h.boundPosition = actualIndex

            val labelColor = palette.labelColor
            val dividerColor = palette.divider

            // Highlights the page given as `selectedIndex`, which is not the same as the badge,
            // whose state comes from `selectedSet`.
            val isSelected = actualIndex == selectedIndex
            h.container.background = GradientDrawable().apply {
                cornerRadius = 10.dp.toFloat()
                setStroke(if (isSelected) 2.5f.dp.roundToInt() else 1.dp,
                    if (isSelected) accentColor else dividerColor)
            }
            // The 3dp padding on a highlighted cell keeps the thumbnail inside its 2.5dp accent
            // stroke, and the 1dp padding matches the 1dp divider stroke.
            h.container.setPadding(
                if (isSelected) 3.dp else 1.dp,
                if (isSelected) 3.dp else 1.dp,
                if (isSelected) 3.dp else 1.dp,
                if (isSelected) 3.dp else 1.dp
            )

            h.badge.visibility = if (selectedSet.contains(actualIndex)) View.VISIBLE else View.GONE

            h.indexLabel.text = (actualIndex + 1).toString()
            h.indexLabel.setTextColor(if (isSelected) accentColor else labelColor)
            h.indexLabel.setTypeface(if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

            h.itemView.contentDescription = context.getString(R.string.pdf_grid_page, actualIndex + 1)

            // The listener takes the page index and not the grid position, so the filtered list
            // still reports the real page.
            h.itemView.setOnClickListener(CellClickListener(this@PaletteDialog, actualIndex))

            val cached = imageLoader.cache[actualIndex]
            if (cached != null) {
                bindBitmap(h, cached)
            } else {
                // The filter is cleared so the placeholder icon is never inverted, and the CENTER
                // scale type shows the icon at its own size; `bindBitmap` undoes both.
                h.thumbnail.colorFilter = null
                h.thumbnail.setImageResource(R.drawable.ic_kaiju_placeholder)
                h.thumbnail.setImageTintList(ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(labelColor, 89)))
                h.thumbnail.scaleType = ImageView.ScaleType.CENTER

                val token = actualIndex
                // The bitmap is applied only if the holder still shows the same page and the
                // result is not null; otherwise it is dropped.
                val callback: (Bitmap?) -> Unit = { result ->
                    if (h.boundPosition == token && result != null) {
                        bindBitmap(h, result)
                    }
                }
                // Use a thumbnail cached in the meantime, else decode it in the background unless the loader is released.
                val loaded = imageLoader.cache[actualIndex]
                if (loaded != null) {
                    callback(loaded)
                } else if (!imageLoader.closed) {
                    imageLoader.executor.execute(ThumbnailLoadTask(imageLoader, actualIndex, callback))
                }
            }
        }

        private fun bindBitmap(h: ImageHolder, bmp: Bitmap) {
            h.thumbnail.setImageTintList(null)
            h.thumbnail.scaleType = ImageView.ScaleType.FIT_CENTER
            h.thumbnail.setImageBitmap(bmp)
            // Inversion applies only to real thumbnails, never to the placeholder.
            h.thumbnail.colorFilter = if (invertImages) invertFilter else null
        }

        /**
         * Resetting `boundPosition` to -1 means no pending callback can match this holder until it
         * is bound again, and clearing the drawable releases its reference to the bitmap.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            (holder as ImageHolder).boundPosition = -1
            holder.thumbnail.setImageDrawable(null)
        }
    }
}
