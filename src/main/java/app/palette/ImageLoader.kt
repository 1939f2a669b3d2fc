package app.palette

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.LruCache
import android.view.View
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Page thumbnails of [file] for the page grid. It opens its own renderer on its single worker
 * thread the first time a thumbnail is asked for; the thumbnails are kept in [cache]. Closing
 * (SwitchedRunnable kind 9 on the worker) releases the renderer and the cache.
 */
class ImageLoader(val file: File) {
    @Volatile @JvmField var closed = false
    val mainHandler = Handler(Looper.getMainLooper())
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField val cache: LruCache<Int, Bitmap> = object : LruCache<Int, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: Int, value: Bitmap) = value.byteCount
    }
    @JvmField var pdfRenderer: PdfRenderer? = null
    @JvmField var fileDescriptor: ParcelFileDescriptor? = null
}

/**
 * Renders the thumbnail of page [index] on the loader's thread and hands it to [callback] on the
 * main thread (null when the page cannot be rendered).
 */
class ThumbnailLoadTask(
    private val loader: ImageLoader,
    private val index: Int,
    private val callback: (Bitmap?) -> Unit,
) : Runnable {
    override fun run() {
        if (loader.closed) return
        val bitmap = try {
            loader.cache[index] ?: render()
        } catch (e: Exception) {
            null
        }
        loader.mainHandler.post { callback(bitmap) }
    }

    private fun render(): Bitmap? {
        val renderer = loader.pdfRenderer ?: PdfRenderer(
            ParcelFileDescriptor.open(loader.file, ParcelFileDescriptor.MODE_READ_ONLY).also { loader.fileDescriptor = it }
        ).also { loader.pdfRenderer = it }
        if (index !in 0 until renderer.pageCount) return null
        return renderer.openPage(index).use { page ->
            val height = (THUMB_WIDTH.toDouble() * page.height / max(1, page.width)).toInt()
            Bitmap.createBitmap(THUMB_WIDTH, max(1, height), Bitmap.Config.ARGB_8888).also {
                it.eraseColor(Color.WHITE)
                page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                loader.cache.put(index, it)
            }
        }
    }

    companion object {
        const val THUMB_WIDTH = 300
    }
}

/** A tapped cell: reports page [index] to the dialog's page callback and closes the dialog. */
internal class CellClickListener(private val dialog: PaletteDialog, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.onPageSelected(index)
        dialog.dismiss()
    }
}
