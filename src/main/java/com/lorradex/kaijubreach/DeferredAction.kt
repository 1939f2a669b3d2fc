/*
 * Each action stores an op code with untyped target and argument, runnable later as a plain
 * function. invoke casts by op and throws ClassCastException on mismatch.
 */
package com.lorradex.kaijubreach

import app.palette.PdfView
import java.io.File
import java.io.InputStream

// One deferred task per op: 0 for AdMobBridge, 1 for AndroidAPI, otherwise writing a PDF to a cache file.
class DeferredAction(
    val op: Int,
    val target: Any?,
    val arg: Any?,
) : () -> Any? {

    override fun invoke(): Any? = when (op) {
        0 -> (target as AdMobBridge).loadInterstitial(arg as String)
        1 -> (target as AndroidAPI).requestNotificationPermission(arg as String)
        else -> run {
            val view = target as PdfView
            @Suppress("UNCHECKED_CAST")
            val source = arg as () -> InputStream
            // A uniquely named temp file is created in the cache directory and set as renderFile
            // before copying. The file is returned.
            File.createTempFile("pdf_document_", ".pdf", view.context.cacheDir)
                .also { view.renderFile = it; view.copyToFile(source, it) }
        }
    }
}
