package com.lorradex.kaijubreach

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.nio.charset.StandardCharsets
import java.util.Collections

/**
 * Splices [scriptTag] into an HTML stream right after its `<head>` tag, without
 * buffering the whole document.
 *
 * This injector reads a small prefix, locates the `<head>` insertion point, and
 * returns a stream that replays that prefix, emits the script at the boundary,
 * then resumes from the *original* stream.
 *
 * Pages without a `<head>` tag fall back to inserting the script at the very
 * top.
 */
object HtmlScriptInjector {

    /**
     * A `<head>` tag that starts beyond the first 64 KiB is not found, and the script then goes at
     * the top.
     */
    private const val PREFIX_BYTES = 64 * 1024

    /**
     * Requires whitespace or `>` right after "head", so `<header>` never matches; matching is
     * case-sensitive, so `<HEAD>` is missed.
     */
    private val head = Regex("<head(?:\\s[^>]*)?>")

    /**
     * Returns a stream equal to [input] with [scriptTag] inserted after the
     * first `<head …>` in the first [PREFIX_BYTES] (or at the top if absent).
     * The returned stream wraps [input].
     */
    fun inject(input: InputStream, scriptTag: String): InputStream {
        // A single read() may return fewer bytes than the buffer holds, so keep
        // filling until the prefix buffer is full or the stream ends.
        val prefix = ByteArray(PREFIX_BYTES)
        var filled = 0
        while (filled < PREFIX_BYTES) {
            val n = input.read(prefix, filled, PREFIX_BYTES - filled)
            if (n < 0) break
            if (n == 0) {
                // A zero-length read is not end-of-stream: probe with a single byte.
                val single = input.read()
                if (single < 0) break
                prefix[filled] = single.toByte()
                filled++
                continue
            }
            filled += n
        }
        // ISO-8859-1 maps each byte to one char, so match offsets equal byte offsets whatever the
        // page encoding. Example: "<html><head>" matches range 6..11, so insertAt is 12.
        val insertAt = head.find(String(prefix, 0, filled, StandardCharsets.ISO_8859_1))
            ?.let { it.range.last + 1 }
            // No <head> in the prefix: inject after any BOM at the very top.
            ?: if (filled >= 3 && prefix[0] == 0xEF.toByte() &&
                prefix[1] == 0xBB.toByte() && prefix[2] == 0xBF.toByte()
            ) 3 else 0

        // The tag is always encoded as UTF-8, independent of the page's charset.
        val scriptBytes = scriptTag.toByteArray(StandardCharsets.UTF_8)
        // Order matters: prefix up to insertAt, script, rest of prefix, then the unread remainder
        // of input. Closing the result also closes input.
        return SequenceInputStream(
            Collections.enumeration(
                listOf(
                    ByteArrayInputStream(prefix, 0, insertAt),
                    ByteArrayInputStream(scriptBytes),
                    ByteArrayInputStream(prefix, insertAt, filled - insertAt),
                    input,
                )
            )
        )
    }
}
