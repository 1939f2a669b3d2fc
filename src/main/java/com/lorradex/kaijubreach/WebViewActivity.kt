package com.lorradex.kaijubreach

import android.content.pm.ActivityInfo
import java.net.URLDecoder

private const val TAG = "WebViewActivity"

/**
 * Routes window.print() to the native print bridge.
 */
private const val PRINT_INTERCEPTOR_SCRIPT = "window.print = function() { AndroidAPI.printPage(); };"

/**
 * Twenty seconds, expressed in milliseconds.
 */
private const val PAGE_LOAD_TIMEOUT_MS = 20_000L

/**
 * Prefix under which cleartext http:// URLs are rewritten so the app can serve them itself.
 */
private const val CLEARTEXT_PROXY_PREFIX = "https://appassets.androidplatform.net/__cleartext_proxy__/?url="

/**
 * Rewrites http:// URLs used by fetch, XMLHttpRequest and media/image/iframe sources to the cleartext proxy prefix,
 * and reports the original URLs back to the page.
 */
internal val CLEARTEXT_INTERCEPTOR_SCRIPT =
            """
(function() {
    if (window.__lorraDexCleartextHooked) return;
    window.__lorraDexCleartextHooked = true;

    var PROXY_PREFIX = 'https://appassets.androidplatform.net/__cleartext_proxy__/?url=';

    function toProxyUrl(url) {
        if (!url) return url;
        if (typeof url === 'string') {
            if (url.startsWith('http://')) {
                return PROXY_PREFIX + encodeURIComponent(url);
            }
            return url;
        }
        try {
            var str = url.toString();
            if (str.startsWith('http://')) {
                return PROXY_PREFIX + encodeURIComponent(str);
            }
        } catch (_) {}
        return url;
    }

    function fromProxyUrl(url) {
        if (!url || typeof url !== 'string') return url;
        if (url.startsWith(PROXY_PREFIX)) {
            try {
                return decodeURIComponent(url.substring(PROXY_PREFIX.length));
            } catch (_) {}
        }
        return url;
    }

    if (typeof window.fetch === 'function') {
        var origFetch = window.fetch;
        window.fetch = function(input, init) {
            try {
                if (typeof input === 'string') {
                    input = toProxyUrl(input);
                } else if (typeof URL !== 'undefined' && input instanceof URL) {
                    input = toProxyUrl(input.toString());
                } else if (input && typeof input.url === 'string' && input.url.startsWith('http://')) {
                    var newUrl = toProxyUrl(input.url);
                    input = new Request(newUrl, input);
                }
            } catch (_) {}
            return origFetch.call(this, input, init);
        };
    }

    if (typeof window.XMLHttpRequest === 'function') {
        var origOpen = XMLHttpRequest.prototype.open;
        XMLHttpRequest.prototype.open = function(method, url, async, user, password) {
            this.__originalUrl = url;
            var proxied = toProxyUrl(typeof url === 'string' ? url : (url ? url.toString() : url));
            return origOpen.call(this, method, proxied, async !== false, user, password);
        };
    }

    try {
        var mediaProto = window.HTMLMediaElement && window.HTMLMediaElement.prototype;
        if (mediaProto) {
            var mediaSrcDesc = Object.getOwnPropertyDescriptor(mediaProto, 'src');
            if (mediaSrcDesc && mediaSrcDesc.set) {
                var origMediaSet = mediaSrcDesc.set;
                var origMediaGet = mediaSrcDesc.get;
                Object.defineProperty(mediaProto, 'src', {
                    get: function() {
                        return fromProxyUrl(origMediaGet.call(this));
                    },
                    set: function(val) {
                        return origMediaSet.call(this, toProxyUrl(val));
                    },
                    configurable: true,
                    enumerable: true
                });
            }
            var currentSrcDesc = Object.getOwnPropertyDescriptor(mediaProto, 'currentSrc');
            if (currentSrcDesc && currentSrcDesc.get) {
                var origCurrentSrcGet = currentSrcDesc.get;
                Object.defineProperty(mediaProto, 'currentSrc', {
                    get: function() {
                        return fromProxyUrl(origCurrentSrcGet.call(this));
                    },
                    configurable: true,
                    enumerable: true
                });
            }
        }
    } catch (_) {}

    try {
        var sourceProto = window.HTMLSourceElement && window.HTMLSourceElement.prototype;
        if (sourceProto) {
            var sourceSrcDesc = Object.getOwnPropertyDescriptor(sourceProto, 'src');
            if (sourceSrcDesc && sourceSrcDesc.set) {
                var origSourceSet = sourceSrcDesc.set;
                var origSourceGet = sourceSrcDesc.get;
                Object.defineProperty(sourceProto, 'src', {
                    get: function() {
                        return fromProxyUrl(origSourceGet.call(this));
                    },
                    set: function(val) {
                        return origSourceSet.call(this, toProxyUrl(val));
                    },
                    configurable: true,
                    enumerable: true
                });
            }
        }
    } catch (_) {}

    try {
        var origSetAttr = Element.prototype.setAttribute;
        var origGetAttr = Element.prototype.getAttribute;
        Element.prototype.setAttribute = function(name, val) {
            if (typeof name === 'string' && name.toLowerCase() === 'src') {
                var tag = this.tagName ? this.tagName.toLowerCase() : '';
                if (tag === 'video' || tag === 'audio' || tag === 'source' || tag === 'img' || tag === 'iframe') {
                    val = toProxyUrl(val);
                }
            }
            return origSetAttr.call(this, name, val);
        };
        Element.prototype.getAttribute = function(name) {
            var val = origGetAttr.call(this, name);
            if (typeof name === 'string' && name.toLowerCase() === 'src' && val) {
                return fromProxyUrl(val);
            }
            return val;
        };
    } catch (_) {}

    function rewriteMediaElement(el) {
        try {
            if (!el || !el.getAttribute) return;
            var rawSrc = el.getAttribute('src');
            if (rawSrc && rawSrc.startsWith('http://')) {
                el.src = toProxyUrl(rawSrc);
            }
        } catch (_) {}
    }

    function rewriteExistingTags() {
        try {
            var mediaEls = document.querySelectorAll('video, audio, source, img, iframe');
            for (var i = 0; i < mediaEls.length; i++) {
                rewriteMediaElement(mediaEls[i]);
            }
        } catch (_) {}
    }

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', rewriteExistingTags);
    } else {
        rewriteExistingTags();
    }

    try {
        if (typeof MutationObserver !== 'undefined') {
            var observer = new MutationObserver(function(mutations) {
                for (var m = 0; m < mutations.length; m++) {
                    var mutation = mutations[m];
                    if (mutation.type === 'childList') {
                        for (var a = 0; a < mutation.addedNodes.length; a++) {
                            var node = mutation.addedNodes[a];
                            if (node.nodeType === 1) {
                                var tag = node.tagName ? node.tagName.toLowerCase() : '';
                                if (tag === 'video' || tag === 'audio' || tag === 'source' || tag === 'img' || tag === 'iframe') {
                                    rewriteMediaElement(node);
                                }
                                if (node.querySelectorAll) {
                                    var children = node.querySelectorAll('video, audio, source, img, iframe');
                                    for (var c = 0; c < children.length; c++) {
                                        rewriteMediaElement(children[c]);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            observer.observe(document.documentElement || document, { childList: true, subtree: true });
        }
    } catch (_) {}
})();
""".trimIndent()

/**
 * JavaScript bridge name used by the pull-to-refresh guard script.
 */
private const val PULL_REFRESH_BRIDGE_NAME = "LorraDexPullRefresh"

/**
 * On every touch start, tells the native side whether pull-to-refresh should be blocked: the page opted out via
 * overscroll-behavior-y, or the touch started inside a scrolled inner container.
 */
internal val PULL_REFRESH_GUARD_SCRIPT =
            """
(function() {
    if (window.__lorraDexPullRefreshGuard || typeof LorraDexPullRefresh === 'undefined') return;
    window.__lorraDexPullRefreshGuard = true;
    function optedOut() {
        try {
            var roots = [document.documentElement, document.body];
            for (var i = 0; i < roots.length; i++) {
                if (!roots[i]) continue;
                var ob = getComputedStyle(roots[i]).overscrollBehaviorY;
                if (ob && ob !== 'auto') return true;
            }
        } catch (_) {}
        return false;
    }
    function innerScrolled(el) {
        var root = document.scrollingElement || document.documentElement;
        while (el && el.nodeType === 1 && el !== root && el !== document.body) {
            if (el.scrollTop > 0) {
                var oy = getComputedStyle(el).overflowY;
                if (oy === 'auto' || oy === 'scroll' || oy === 'overlay') return true;
            }
            el = el.parentElement;
        }
        return false;
    }
    document.addEventListener('touchstart', function(e) {
        var blocked = false;
        try { blocked = optedOut() || innerScrolled(e.target); } catch (_) {}
        try { LorraDexPullRefresh.setBlocked(blocked); } catch (_) {}
    }, { passive: true, capture: true });
})();
""".trimIndent()

/**
 * JavaScript bridge name used by the web API shim (orientation lock/unlock).
 */
private const val WEB_COMPAT_BRIDGE_NAME = "LorraDexWebCompat"

/**
 * Intercepts blob: and data: downloads (links, anchor clicks, window.open, showSaveFilePicker) and hands them to the
 * native download bridge.
 */
internal val DOWNLOAD_INTERCEPTOR_SCRIPT =
            """
(function() {
    if (window.__lorraDexDownloadInterceptor) return;
    window.__lorraDexDownloadInterceptor = true;

    // Popup'larda AndroidAPI yoktur; yalniz indirme yapabilen dar kopru verilir.
    function dlBridge() {
        if (typeof AndroidAPI !== 'undefined') return AndroidAPI;
        if (typeof LorraDexDownloads !== 'undefined') return LorraDexDownloads;
        return null;
    }

    var blobCache = (typeof Map !== 'undefined') ? new Map() : null;

    if (typeof URL !== 'undefined' && URL.createObjectURL) {
        var origCreate = URL.createObjectURL;
        URL.createObjectURL = function(blob) {
            var url = origCreate.call(URL, blob);
            if (blobCache && blob instanceof Blob) {
                try {
                    blobCache.set(url, blob);
                    setTimeout(function() {
                        try { blobCache.delete(url); } catch (_) {}
                    }, 60000);
                } catch (_) {}
            }
            return url;
        };

        if (URL.revokeObjectURL) {
            var origRevoke = URL.revokeObjectURL;
            URL.revokeObjectURL = function(url) {
                setTimeout(function() {
                    try {
                        origRevoke.call(URL, url);
                    } catch (_) {}
                }, 30000);
            };
        }
    }

    function guessFileName(href, name, mimeType) {
        if (name && typeof name === 'string' && name.trim() && name.trim() !== 'download') {
            var cleanName = name.trim();
            if (cleanName.indexOf('.') !== -1) return cleanName;
            var extFromName = (mimeType && mimeType.indexOf('json') !== -1) ? 'json' : 'bin';
            return cleanName + '.' + extFromName;
        }
        var ext = 'json';
        if (mimeType) {
            if (mimeType.indexOf('json') !== -1) ext = 'json';
            else if (mimeType.indexOf('csv') !== -1) ext = 'csv';
            else if (mimeType.indexOf('text') !== -1) ext = 'txt';
            else if (mimeType.indexOf('pdf') !== -1) ext = 'pdf';
            else if (mimeType.indexOf('zip') !== -1) ext = 'zip';
            else if (mimeType.indexOf('png') !== -1) ext = 'png';
            else if (mimeType.indexOf('jpeg') !== -1 || mimeType.indexOf('jpg') !== -1) ext = 'jpg';
        }
        return 'export_' + Date.now() + '.' + ext;
    }

    function handleDownload(href, filename, mimeType) {
        if (!href || typeof href !== 'string') return;
        var isBlob = href.startsWith('blob:');
        var isData = href.startsWith('data:');
        if (!isBlob && !isData) return;

        var safeName = guessFileName(href, filename, mimeType);

        if (isBlob && blobCache && blobCache.has(href)) {
            try {
                var cachedBlob = blobCache.get(href);
                var actualMime = (cachedBlob && cachedBlob.type) ? cachedBlob.type : (mimeType || 'application/json');
                var reader = new FileReader();
                reader.onloadend = function() {
                    if (reader.result && dlBridge() && dlBridge().onBlobDownloaded) {
                        dlBridge().onBlobDownloaded(reader.result, safeName, actualMime);
                    }
                };
                reader.onerror = function() {
                    if (dlBridge() && dlBridge().downloadBlobUrl) {
                        dlBridge().downloadBlobUrl(href, safeName, actualMime);
                    }
                };
                reader.readAsDataURL(cachedBlob);
                return;
            } catch (_) {}
        }

        var bridge = dlBridge();
        if (bridge) {
            if (isData && bridge.downloadDataUri) {
                bridge.downloadDataUri(href, safeName, mimeType || 'application/json');
            } else if (bridge.downloadBlobUrl) {
                bridge.downloadBlobUrl(href, safeName, mimeType || 'application/json');
            }
        }
    }

    document.addEventListener('click', function(e) {
        var a = e.target && e.target.closest ? e.target.closest('a') : null;
        if (!a || typeof a.href !== 'string') return;
        if (a.href.startsWith('blob:') || a.href.startsWith('data:')) {
            e.preventDefault();
            e.stopPropagation();
            var dl = a.getAttribute('download') || a.download || '';
            handleDownload(a.href, dl, a.type || '');
        }
    }, true);

    try {
        var origClick = HTMLAnchorElement.prototype.click;
        HTMLAnchorElement.prototype.click = function() {
            var href = this.href;
            if (typeof href === 'string' && (href.startsWith('blob:') || href.startsWith('data:'))) {
                var dl = this.getAttribute('download') || this.download || '';
                handleDownload(href, dl, this.type || '');
                return;
            }
            return origClick.apply(this, arguments);
        };
    } catch (_) {}

    try {
        var origDispatch = HTMLAnchorElement.prototype.dispatchEvent;
        HTMLAnchorElement.prototype.dispatchEvent = function(event) {
            if (event && (event.type === 'click' || event === 'click')) {
                var href = this.href;
                if (typeof href === 'string' && (href.startsWith('blob:') || href.startsWith('data:'))) {
                    var dl = this.getAttribute('download') || this.download || '';
                    handleDownload(href, dl, this.type || '');
                    return false;
                }
            }
            return origDispatch.apply(this, arguments);
        };
    } catch (_) {}

    try {
        var origOpen = window.open;
        window.open = function(url) {
            if (typeof url === 'string' && (url.startsWith('blob:') || url.startsWith('data:'))) {
                handleDownload(url, 'download', '');
                return null;
            }
            return origOpen.apply(this, arguments);
        };
    } catch (_) {}

    if (!window.showSaveFilePicker) {
        window.showSaveFilePicker = async function(options) {
            var suggestedName = (options && options.suggestedName) ? options.suggestedName : 'export.json';
            var mime = 'application/json';
            if (options && options.types && options.types[0] && options.types[0].accept) {
                var keys = Object.keys(options.types[0].accept);
                if (keys.length > 0) mime = keys[0];
            }
            return {
                name: suggestedName,
                createWritable: async function() {
                    var chunks = [];
                    return {
                        write: async function(data) {
                            if (data instanceof Blob) {
                                chunks.push(data);
                            } else if (typeof data === 'string') {
                                chunks.push(new Blob([data], { type: mime }));
                            } else if (data instanceof ArrayBuffer || ArrayBuffer.isView(data)) {
                                chunks.push(new Blob([data], { type: mime }));
                            }
                        },
                        close: async function() {
                            var finalBlob = new Blob(chunks, { type: mime });
                            var reader = new FileReader();
                            reader.onloadend = function() {
                                if (reader.result && dlBridge() && dlBridge().onBlobDownloaded) {
                                    dlBridge().onBlobDownloaded(reader.result, suggestedName, mime);
                                }
                            };
                            reader.readAsDataURL(finalBlob);
                        },
                        abort: async function() {
                            chunks = [];
                        }
                    };
                }
            };
        };
    }
})();
""".trimIndent()

/**
 * Extracts a safe file name from a Content-Disposition header, preferring the RFC 5987 `filename*` form.
 * Returns null when no usable name is present.
 */
fun contentDispositionFileName(header: String?): String? {
    // Null, empty and whitespace-only headers return before any regex work.
    if (header.isNullOrBlank()) return null

    // Group 1 is the charset and group 2 is the value up to the next ';'. The language tag between
    // the two single quotes is matched but ignored. When this form is present and decodes, it wins
    // over any plain filename= in the same header.
    val encoded =
        Regex("""filename\*\s*=\s*([^']*)'[^']*'([^;]+)""").find(header)?.let { match ->
            val charset = match.groupValues[1].ifBlank { "UTF-8" }
            // URLDecoder.decode throws for an unsupported charset name or for a malformed
            // percent-escape such as "%G1".
            try {
                // URLDecoder treats '+' as an encoded space, but the RFC 5987 value form uses only
                // percent-escapes, so a literal '+' is escaped first to survive decoding. For
                // example, filename*=UTF-8''a+b%20c.txt decodes to "a+b c.txt", not "a b c.txt".
                URLDecoder.decode(match.groupValues[2].trim().replace("+", "%2B"), charset)
            } catch (_: Exception) {
                // A value that cannot be decoded is discarded, so the plain filename= form is
                // tried next.
                null
            }
        }

    // This fallback is reached only when there is no decodable filename* value. For a quoted
    // value, group 2 holds the text inside the quotes. It is empty for filename="", so group 1
    // ("\"\"") is used instead and reduces to an empty name after the quotes are trimmed.
    val plain =
        encoded ?: Regex("""filename\s*=\s*("([^"]*)"|[^;]+)""").find(header)?.let { match ->
            match.groupValues[2].ifEmpty { match.groupValues[1] }
        }

    // Only the last path segment is kept, whichever separator is used, so directory parts never
    // reach the saved name. For example, "../../x.txt" becomes "x.txt", "C:\dir\a.pdf" becomes
    // "a.pdf", and "dir/" becomes an empty string, which is rejected below.
    val candidate =
        plain
            ?.trim()
            ?.trim('"')
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.trim()

    // "." and ".." are refused because they name directories rather than files. An empty result,
    // as in "dir/" or filename="", also yields null.
    if (candidate.isNullOrEmpty() || candidate == "." || candidate == "..") return null
    return candidate
}

/**
 * Keys must be lowercase bare types with no parameters, because extensionForMime lowercases the
 * type and strips everything after ';' before the lookup. Several aliases share one extension
 * (image/jpg, image/pjpeg to jpg; audio/wav, audio/x-wav, audio/wave to wav), so this map cannot
 * be inverted into a one-to-one extension-to-MIME table.
 */
private val MIME_TO_EXTENSION: Map<String, String> =
            linkedMapOf(
                "image/png" to "png",
                "image/jpeg" to "jpg",
                "image/jpg" to "jpg",
                "image/pjpeg" to "jpg",
                "image/webp" to "webp",
                "image/gif" to "gif",
                "image/svg+xml" to "svg",
                "image/avif" to "avif",
                "image/x-icon" to "ico",
                "image/heic" to "heic",
                "video/mp4" to "mp4",
                "video/mpeg" to "mpeg",
                "video/webm" to "webm",
                "video/quicktime" to "mov",
                "audio/mpeg" to "mp3",
                "audio/mp3" to "mp3",
                "audio/wav" to "wav",
                "audio/x-wav" to "wav",
                "audio/wave" to "wav",
                "audio/ogg" to "ogg",
                "audio/mp4" to "m4a",
                "audio/aac" to "aac",
                "audio/webm" to "weba",
                "audio/flac" to "flac",
                "application/pdf" to "pdf",
                "application/zip" to "zip",
                "application/x-zip-compressed" to "zip",
                "application/json" to "json",
                "application/xml" to "xml",
                "application/octet-stream" to "bin",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
                "application/vnd.ms-excel" to "xls",
                "text/xml" to "xml",
                "text/csv" to "csv",
                "text/html" to "html",
                "text/plain" to "txt",
                "text/css" to "css",
                "text/javascript" to "js",
                "text/markdown" to "md",
            )

/**
 * Returns the preferred file extension without a leading dot, or null when the type is absent,
 * generic or unknown.
 */
fun extensionForMime(mimeType: String?): String? {
    // Parameters and case are dropped before the lookup. "Text/CSV; charset=utf-8" normalizes to
    // "text/csv" and maps to "csv".
    val normalized =
        mimeType
            ?.trim()
            ?.lowercase()
            ?.substringBefore(';')
            ?.trim()
            ?: return null
    // A missing, empty or application/octet-stream type gives no preferred extension. Callers then
    // keep whatever extension the name already has instead of forcing ".bin".
    if (normalized.isEmpty() || normalized == "application/octet-stream") return null
    // A type that is not in the table also yields null, and is handled the same as having no type
    // at all.
    return MIME_TO_EXTENSION[normalized]
}

/**
 * Sanitizes a download file name and aligns its extension with the given MIME type.
 */
fun resolveDownloadName(filename: String?, mimeType: String?): String {
    // Path separators and the characters reserved in file names are replaced with '_'. For
    // example, "a/b:c?.txt" becomes "a_b_c_.txt". Trimming runs again afterwards because the
    // replacement can leave edge whitespace exposed.
    val raw =
        (filename ?: "")
            .trim()
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .trim()
    // A blank or missing name falls back to a timestamped name. Two names generated in the same
    // millisecond are identical.
    var base = raw.ifBlank { "export_${System.currentTimeMillis()}" }
    // A null result here means the MIME type expresses no preference for the extension.
    val wantedExt = extensionForMime(mimeType)
    // The part after the last dot, or an empty string when the name has no dot. For example,
    // "a.tar.gz" gives "gz".
    val currentExt = base.substringAfterLast('.', "")
    // With no preferred extension, an existing extension is kept as is. A name with no dot
    // anywhere gets ".bin": "report" becomes "report.bin", and "data.csv" stays "data.csv".
    if (wantedExt == null) {
        // This tests for any dot rather than currentExt, so a name ending in "." is returned
        // unchanged here.
        if (!base.contains('.')) base = "$base.bin"
        return base
    }
    // A name without an extension simply gains the preferred one: ("report", "application/pdf")
    // gives "report.pdf".
    if (currentExt.isEmpty()) return "$base.$wantedExt"
    // The comparison ignores case, so "photo.JPG" with image/jpeg is kept with its original
    // casing.
    if (currentExt.equals(wantedExt, ignoreCase = true)) return base
    // A short alphanumeric extension that disagrees with the MIME type is replaced;
    // anything else is left untouched.
    val shortAlnumExt =
        currentExt.length in 1..5 &&
            currentExt.all { it.isLetterOrDigit() }
    // The replacement applies only when the current extension is 1 to 5 letters or digits.
    // "archive.tar.gz" with application/zip becomes "archive.tar.zip". "notes.v1-final" (has '-')
    // and "clip.backup" (6 characters) are returned unchanged even when the MIME type disagrees.
    if (shortAlnumExt) {
        // This is the same last dot that produced currentExt, so only the final extension is cut.
        val dot = base.lastIndexOf('.')
        base = if (dot == -1) base else base.substring(0, dot)
        // ("data.txt", "application/json") gives "data.json".
        return "$base.$wantedExt"
    }
    // A long or non-alphanumeric extension is treated as part of the name and left untouched, even
    // though the MIME type suggests something else.
    return base
}

/**
 * Pauses page audio/video and AudioContexts while the app is hidden and resumes them afterwards;
 * the state is relayed to nested frames via postMessage.
 */
internal val BACKGROUND_AUDIO_SCRIPT =
            """
(function() {
    if (window.__lorraDexBgAudio || typeof HTMLMediaElement === 'undefined') return;
    var hidden = false, playing = new Set(), pausedMedia = new Set(), contexts = new Set(), pausedContexts = new Set();
    var media = HTMLMediaElement.prototype, nativePlay = media.play, nativePause = media.pause;
    function track(el) {
        if (playing.has(el)) return;
        playing.add(el);
        function drop() {
            playing.delete(el);
            el.removeEventListener('pause', drop);
            el.removeEventListener('ended', drop);
        }
        el.addEventListener('pause', drop);
        el.addEventListener('ended', drop);
    }
    media.play = function() {
        if (hidden) { pausedMedia.add(this); return Promise.resolve(); }
        track(this);
        return nativePlay.apply(this, arguments);
    };
    media.pause = function() {
        pausedMedia.delete(this);
        return nativePause.apply(this, arguments);
    };
    var Native = window.AudioContext || window.webkitAudioContext;
    var nativeResume, nativeSuspend;
    if (Native) {
        nativeResume = Native.prototype.resume;
        nativeSuspend = Native.prototype.suspend;
        Native.prototype.resume = function() {
            if (hidden) { pausedContexts.add(this); return Promise.resolve(); }
            return nativeResume.apply(this, arguments);
        };
        Native.prototype.suspend = function() {
            pausedContexts.delete(this);
            return nativeSuspend.apply(this, arguments);
        };
        var Tracked = new Proxy(Native, {
            construct: function(target, args, newTarget) {
                var ctx = Reflect.construct(target, args, newTarget === Tracked ? target : newTarget);
                contexts.add(ctx);
                ctx.addEventListener('statechange', function() {
                    if (ctx.state === 'closed') { contexts.delete(ctx); pausedContexts.delete(ctx); }
                });
                if (hidden) { pausedContexts.add(ctx); nativeSuspend.call(ctx); }
                return ctx;
            }
        });
        if (window.AudioContext) window.AudioContext = Tracked;
        if (window.webkitAudioContext) window.webkitAudioContext = Tracked;
    }
    function quiet(promise) { if (promise && promise.catch) promise.catch(function() {}); }
    function apply(on) {
        if (on === hidden) return;
        hidden = on;
        if (on) {
            document.querySelectorAll('audio,video').forEach(function(el) { playing.add(el); });
            playing.forEach(function(el) {
                if (!el.paused) { pausedMedia.add(el); nativePause.call(el); }
            });
            contexts.forEach(function(ctx) {
                if (ctx.state === 'running') { pausedContexts.add(ctx); quiet(nativeSuspend.call(ctx)); }
            });
        } else {
            var media = Array.from(pausedMedia), ctxs = Array.from(pausedContexts);
            pausedMedia.clear();
            pausedContexts.clear();
            media.forEach(function(el) { track(el); quiet(nativePlay.call(el)); });
            ctxs.forEach(function(ctx) { quiet(nativeResume.call(ctx)); });
        }
    }
    // Yalniz ana belgeye evaluateJavascript ulasir; cerceveler zincirle haberlesir.
    function set(on) {
        apply(on);
        for (var i = 0; i < window.frames.length; i++) {
            try { window.frames[i].postMessage({ __lorraDexBgAudio: on }, '*'); } catch (_) {}
        }
    }
    window.addEventListener('message', function(e) {
        if (e.source !== window.parent || e.source === window || !e.data || typeof e.data.__lorraDexBgAudio !== 'boolean') return;
        e.stopImmediatePropagation();
        set(e.data.__lorraDexBgAudio);
    }, true);
    window.__lorraDexBgAudio = set;
})();
""".trimIndent()

/**
 * Polyfills navigator.share, Notification and screen.orientation lock/unlock on top of the native bridges.
 */
internal val WEB_API_SHIM_SCRIPT =
            """
(function() {
    if (window.__lorraDexWebApiShim || typeof AndroidAPI === 'undefined') return;
    window.__lorraDexWebApiShim = true;
    var seq = 0;
    function nextId(prefix) { seq += 1; return prefix + '_' + Date.now() + '_' + seq; }
    function once(eventName, match, timeoutMs) {
        return new Promise(function(resolve, reject) {
            var timer = null;
            function handler(e) {
                var d = e && e.detail;
                if (match && !match(d)) return;
                window.removeEventListener(eventName, handler);
                if (timer) clearTimeout(timer);
                resolve(d || {});
            }
            window.addEventListener(eventName, handler);
            if (timeoutMs) {
                timer = setTimeout(function() {
                    window.removeEventListener(eventName, handler);
                    reject(new DOMException('Timed out', 'AbortError'));
                }, timeoutMs);
            }
        });
    }

    // --- navigator.share ---
    if (!navigator.share) {
        var safeFileName = function(name) {
            var n = String(name || 'file').replace(/[\\\\/:*?"<>|]/g, '_').replace(/\.\.+/g, '_');
            return n || 'file';
        };
        var shareResult = function() {
            return once('shareResult', null, 30000).then(function(d) {
                if (!d.success) throw new DOMException(d.error || 'share_failed', 'AbortError');
            });
        };
        navigator.canShare = function(data) {
            if (!data) return false;
            if (data.files && data.files.length) return data.files.length === 1;
            return !!(data.title || data.text || data.url);
        };
        navigator.share = function(data) {
            data = data || {};
            if (!navigator.canShare(data)) {
                return Promise.reject(new TypeError('navigator.share: nothing to share'));
            }
            if (data.files && data.files.length) {
                var file = data.files[0];
                return new Promise(function(resolve, reject) {
                    var reader = new FileReader();
                    reader.onload = function() {
                        var pending = shareResult();
                        AndroidAPI.shareFileFromBase64(safeFileName(file.name), String(reader.result),
                            file.type || 'application/octet-stream');
                        pending.then(resolve, reject);
                    };
                    reader.onerror = function() { reject(new DOMException('read_failed', 'DataError')); };
                    reader.readAsDataURL(file);
                });
            }
            var text = [data.title, data.text, data.url].filter(function(v) { return !!v; }).join('\n');
            var pending = shareResult();
            AndroidAPI.shareText(text);
            return pending;
        };
    }

    // --- Notification ---
    if (typeof window.Notification === 'undefined') {
        var NOTIF_PERMISSION = 'android.permission.POST_NOTIFICATIONS';
        var cachedPermission = null;
        var currentPermission = function() {
            if (cachedPermission) return cachedPermission;
            try { return AndroidAPI.hasPermission(NOTIF_PERMISSION) ? 'granted' : 'default'; } catch (_) { return 'default'; }
        };
        var ShimNotification = function(title, options) {
            if (!(this instanceof ShimNotification)) throw new TypeError("Failed to construct 'Notification'");
            options = options || {};
            this.title = String(title);
            this.body = options.body ? String(options.body) : '';
            this.tag = options.tag || '';
            this.data = options.data;
            this.onclick = null; this.onshow = null; this.onerror = null; this.onclose = null;
            this._listeners = {};
            this._id = null;
            var self = this;
            if (currentPermission() !== 'granted') {
                setTimeout(function() { self._fire('error'); }, 0);
                return;
            }
            once('notificationResult', function(d) { return d && d.action === 'post'; }, 10000).then(function(d) {
                if (d.success) { self._id = d.notificationId; self._fire('show'); } else { self._fire('error'); }
            }, function() { self._fire('error'); });
            AndroidAPI.showNotification(this.title, this.body, '');
        };
        ShimNotification.prototype.addEventListener = function(type, fn) {
            (this._listeners[type] = this._listeners[type] || []).push(fn);
        };
        ShimNotification.prototype.removeEventListener = function(type, fn) {
            var list = this._listeners[type] || [];
            var i = list.indexOf(fn);
            if (i >= 0) list.splice(i, 1);
        };
        ShimNotification.prototype._fire = function(type) {
            var ev = { type: type, target: this };
            var handler = this['on' + type];
            if (typeof handler === 'function') { try { handler.call(this, ev); } catch (_) {} }
            (this._listeners[type] || []).slice().forEach(function(fn) { try { fn.call(this, ev); } catch (_) {} }, this);
        };
        ShimNotification.prototype.close = function() {
            if (this._id !== null) { try { AndroidAPI.cancelNotification(this._id); } catch (_) {} }
            this._fire('close');
        };
        Object.defineProperty(ShimNotification, 'permission', { get: currentPermission });
        ShimNotification.maxActions = 0;
        ShimNotification.requestPermission = function(callback) {
            var id = nextId('webNotification');
            var pending = once('permissionResult', function(d) { return d && d.callbackId === id; }, 120000)
                .then(function(d) { cachedPermission = d.granted ? 'granted' : 'denied'; return cachedPermission; },
                      function() { return currentPermission(); });
            AndroidAPI.requestNotificationPermission(id);
            if (typeof callback === 'function') pending.then(callback);
            return pending;
        };
        window.Notification = ShimNotification;
    }

    // --- screen.orientation.lock / unlock ---
    if (typeof LorraDexWebCompat !== 'undefined' && window.screen && screen.orientation) {
        try {
            screen.orientation.lock = function(type) {
                var error = LorraDexWebCompat.lockOrientation(String(type));
                if (error) {
                    return Promise.reject(error === 'invalid_orientation'
                        ? new TypeError('Invalid orientation: ' + type)
                        : new DOMException(error, 'NotSupportedError'));
                }
                return Promise.resolve();
            };
            screen.orientation.unlock = function() { LorraDexWebCompat.unlockOrientation(); };
        } catch (_) {}
    }
})();
""".trimIndent()

/**
 * Decides whether a file chooser should also offer taking a photo, based on the requested MIME
 * types.
 */
fun shouldOfferCameraCapture(mimeTypes: List<String>): Boolean {
    // An empty list is treated as accepting any type, so the camera is offered.
    if (mimeTypes.isEmpty()) return true
    return mimeTypes.any { it == "*/*" || it.startsWith("image/") }
}

/**
 * Maps a Screen Orientation API lock type to an Activity screen orientation, or null if unknown.
 */
fun webOrientationToActivity(type: String): Int? =
            when (type.trim().lowercase()) {
                "portrait-primary", "natural",
                -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                "portrait-secondary" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT

                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

                "landscape-primary" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                "landscape-secondary" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE

                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

                "any" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                else -> null
            }
