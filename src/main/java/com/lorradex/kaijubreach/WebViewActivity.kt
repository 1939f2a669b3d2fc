/*
 * Runs a single-screen web shell: a WebView loads either the bundled site through an asset loader
 * or a configured remote URL, and injected scripts plus JavaScript interfaces connect the page to
 * native downloads, printing, permissions, files, camera, orientation and pull to refresh.
 * Configuration is read in onCreate before any view is built, and most later behaviour branches on
 * displayConfig and isUrlMode. A native request that needs a system screen stores its callback id
 * in a pending field and starts a result launcher registered at construction. The matching
 * companion handler then clears that field before answering the page through androidApi. The
 * top-level helpers compute download names, MIME extensions, orientation values and the
 * camera-offer decision without touching the activity.
 */
package com.lorradex.kaijubreach

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.DispatchRunnable
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.TimeoutOrInstallRunnable
import androidx.activity.enableEdgeToEdge
import androidx.activity.InsetsOrFadeRunnable
import androidx.activity.PreviewOrPdfRunnable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.PdfLoadOrSplashRunnable
import androidx.camera.core.processing.ThreeArgCallbackRunnable
import androidx.camera.core.processing.ThreeArgRunnable
import androidx.camera.core.PhotoDeliveryRunnable
import androidx.camera.core.DocumentWorkerRunnable
import androidx.camera.core.PermissionsResultCallback
import androidx.camera.core.StartPageRunnable
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewAssetLoader
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

/**
 * Log tag passed to every Log call in this file, so all of the screen's messages can be filtered
 * together.
 */
private const val TAG = "WebViewActivity"

/**
 * Routes window.print() to the native print bridge.
 */
internal const val PRINT_INTERCEPTOR_SCRIPT = "window.print = function() { AndroidAPI.printPage(); };"

/**
 * Twenty seconds. loadStartPage arms pageLoadTimeoutRunnable with this delay, and
 * onPageLoadTimeout gives up on the page unless pageLoadFinished has become true by then.
 */
internal const val PAGE_LOAD_TIMEOUT_MS = 20_000L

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
            var rawSrc = origGetAttr.call(el, 'src');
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
    // A null, empty or whitespace-only header has no name to offer, so the regex work is skipped.
    if (header.isNullOrBlank()) return null

    // Matches the charset'language'value form. For filename*=UTF-8''report%20v2.pdf, group 1 is
    // "UTF-8", group 2 is "report%20v2.pdf", and the decoded name is "report v2.pdf". An empty
    // charset part, as in filename*=''a.txt, falls back to UTF-8.
    val encoded =
        Regex("""filename\*\s*=\s*([^']*)'[^']*'([^;]+)""").find(header)?.let { match ->
            val charset = match.groupValues[1].ifBlank { "UTF-8" }
            // URLDecoder throws for an unknown charset name or a malformed escape such as "%G1".
            // The catch turns either case into null, so the plain filename= form is tried instead.
            try {
                // URLDecoder turns '+' into a space, but in this encoded form '+' is literal.
                // Escaping it first keeps "a+b.txt" as "a+b.txt" and not "a b.txt".
                URLDecoder.decode(match.groupValues[2].trim().replace("+", "%2B"), charset)
            } catch (_: Exception) {
                // A null here means the encoded form counts as absent, so the plain form below
                // gets its chance.
                null
            }
        }

    // Runs only when no encoded name was found. Group 2 holds the text inside quotes and group 1
    // the whole value. For filename="my file.pdf" group 2 is "my file.pdf". For filename=data.csv
    // group 2 is empty, so group 1, "data.csv", is used. The "*" in "filename*=" sits between the
    // word and "=", so this pattern does not match the encoded form.
    val plain =
        encoded ?: Regex("""filename\s*=\s*("([^"]*)"|[^;]+)""").find(header)?.let { match ->
            match.groupValues[2].ifEmpty { match.groupValues[1] }
        }

    // Strips quotes, then any directory part after the last '/' or '\'. So "dir/sub\report.pdf"
    // becomes "report.pdf", and a header naming a path can only yield a bare file name.
    val candidate =
        plain
            ?.trim()
            ?.trim('"')
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.trim()

    // An empty result, for example from filename="folder/", is rejected. So are "." and "..",
    // which name directories and not files. The caller then falls back to another naming source.
    if (candidate.isNullOrEmpty() || candidate == "." || candidate == "..") return null
    // A name that passes every check is returned exactly as trimmed, with its extension untouched;
    // resolveDownloadName aligns the extension later.
    return candidate
}

/**
 * Keys are lowercase and carry no parameters, because extensionForMime normalises the type before
 * looking it up. Several aliases share one extension; image/jpg, image/pjpeg and image/jpeg all
 * give "jpg".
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
 * Returns null for a null, empty, unlisted or octet-stream type, so callers read null as "type
 * tells nothing about the extension".
 */
fun extensionForMime(mimeType: String?): String? {
    // Normalises before the lookup: "Text/CSV; charset=utf-8" is trimmed, lowercased and cut at
    // ';' to "text/csv", which maps to "csv".
    val normalized =
        mimeType
            ?.trim()
            ?.lowercase()
            ?.substringBefore(';')
            ?.trim()
            ?: return null
    // Generic binary data says nothing about the format. Returning null makes resolveDownloadName
    // keep the file's own extension, or add ".bin" only when the name has none.
    if (normalized.isEmpty() || normalized == "application/octet-stream") return null
    // A type missing from the table, such as "application/x-custom", yields null here, which
    // callers handle like octet-stream.
    return MIME_TO_EXTENSION[normalized]
}

/**
 * Sanitizes a download file name and aligns its extension with the given MIME type.
 */
fun resolveDownloadName(filename: String?, mimeType: String?): String {
    // Characters that file systems reject are each replaced by '_'. For example "a/b:c?.txt"
    // becomes "a_b_c_.txt". Trimming happens before and after, so a name of only spaces ends up
    // blank.
    val raw =
        (filename ?: "")
            .trim()
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .trim()
    // A null or blank name becomes "export_" followed by the current epoch milliseconds, so
    // repeated unnamed downloads do not share one name.
    var base = raw.ifBlank { "export_${System.currentTimeMillis()}" }
    // Null means the MIME type cannot decide the extension. A non-null value is a lowercase
    // extension without a dot.
    val wantedExt = extensionForMime(mimeType)
    // The text after the last dot, or "" when there is no dot. So "archive.tar.gz" gives "gz".
    val currentExt = base.substringAfterLast('.', "")
    // When the type is unknown, a name that already contains a dot is kept as it is
    // ("report.csv"); a name without one gets ".bin" ("report" becomes "report.bin").
    if (wantedExt == null) {
        // Only names without any dot get ".bin", so a name carrying its own extension is never
        // given a second one.
        if (!base.contains('.')) base = "$base.bin"
        // With no wanted extension there is nothing to align, so the sanitised name is final.
        return base
    }
    // No extension yet: the MIME one is appended, so "report" with application/pdf becomes
    // "report.pdf".
    if (currentExt.isEmpty()) return "$base.$wantedExt"
    // The comparison ignores case, so "PHOTO.JPG" with image/jpeg is returned unchanged and is not
    // renamed to ".jpg".
    if (currentExt.equals(wantedExt, ignoreCase = true)) return base
    // A short alphanumeric extension that disagrees with the MIME type is replaced;
    // anything else is left untouched.
    val shortAlnumExt =
        currentExt.length in 1..5 &&
            currentExt.all { it.isLetterOrDigit() }
    // For example "photo.png" with image/jpeg becomes "photo.jpg". "notes.markdown" (8 characters)
    // and "file.tar-gz" (contains '-') fail the test and keep their extensions.
    if (shortAlnumExt) {
        // currentExt is non-empty only when the name has a dot, so the last dot is always found on
        // this path.
        val dot = base.lastIndexOf('.')
        // Everything from the last dot onward is cut, leaving the stem that receives the MIME
        // extension.
        base = if (dot == -1) base else base.substring(0, dot)
        // The stem plus the wanted extension: "photo" plus "jpg" gives "photo.jpg".
        return "$base.$wantedExt"
    }
    // A long or non-alphanumeric extension is kept as the user or server gave it, even though the
    // MIME type disagrees.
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
 * Receives the accept types of a file request and decides whether taking a photo is a sensible
 * answer.
 */
fun shouldOfferCameraCapture(mimeTypes: List<String>): Boolean {
    // An empty accept list places no limit on the type, so a photo is acceptable.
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

/**
 * Start page of the app's own site, served from assets/www by the asset loader.
 */
private const val LOCAL_START_URL = "https://${TrustedOrigins.LOCAL_HOST}/assets/www/index.html"

/**
 * The app's one screen: a WebView showing the app's own site or the configured URL, with the
 * AndroidAPI bridge, splash, pull to refresh, popups, downloads, camera and the page's dialogs.
 */
class WebViewActivity : ComponentActivity() {

    /**
     * Settings read from the shell config; each JSON key is the field name. The defaults are the
     * plainest working values: ads off and the local site shown.
     */
    data class DisplayConfig(
        val url: String = "",
        val hasSplash: Boolean = false,
        val splashDuration: Int = 0,
        val loadingIndicator: Boolean = false,
        val pullToRefresh: Boolean = false,
        val noInternetDialog: Boolean = false,
        val pauseAudioInBackground: Boolean = false,
        val admobEnabled: Boolean = false,
        val admobAppId: String = "",
        val admobUseTestAds: Boolean = false,
        val admobTestDeviceIds: List<String> = emptyList(),
        val admobChildDirectedTreatment: Int = -1,
        val admobUnderAgeOfConsent: Int = -1,
        val admobMaxAdContentRating: String = "",
        val admobBannerEnabled: Boolean = false,
        val admobBannerUnitId: String = "",
        val admobBannerPosition: String = "bottom",
        val admobShowBannerOnStart: Boolean = false,
        val admobInterstitialEnabled: Boolean = false,
        val admobInterstitialUnitId: String = "",
        val admobInterstitialIntervalSeconds: Int = 0,
        val admobInterstitialPageCount: Int = 0,
        val admobAutoLoadInterstitial: Boolean = false,
        val admobRewardedEnabled: Boolean = false,
        val admobRewardedUnitId: String = "",
        val admobAutoLoadRewarded: Boolean = false,
        val umpDebugEnabled: Boolean = false,
        val umpDebugGeography: String = "",
        val umpTestDeviceIds: List<String> = emptyList(),
    ) {
        /**
         * Parsing lives in the companion so callers can build a config from JSON without first
         * holding an instance.
         */
        companion object {
            /** A missing key keeps its default. */
            fun fromJson(json: JSONObject): DisplayConfig {
                // A default instance supplies every fallback, so each default value is written
                // only once, in the constructor's parameter list.
                val d = DisplayConfig()
                // org.json's opt getters return the fallback when a key is missing, and optBoolean
                // and optInt also fall back when the value cannot be coerced. The two list fields
                // use strings() and come out empty when their key is missing.
                return DisplayConfig(
                    url = json.optString("url", d.url),
                    hasSplash = json.optBoolean("hasSplash", d.hasSplash),
                    splashDuration = json.optInt("splashDuration", d.splashDuration),
                    loadingIndicator = json.optBoolean("loadingIndicator", d.loadingIndicator),
                    pullToRefresh = json.optBoolean("pullToRefresh", d.pullToRefresh),
                    noInternetDialog = json.optBoolean("noInternetDialog", d.noInternetDialog),
                    pauseAudioInBackground = json.optBoolean("pauseAudioInBackground", d.pauseAudioInBackground),
                    admobEnabled = json.optBoolean("admobEnabled", d.admobEnabled),
                    admobAppId = json.optString("admobAppId", d.admobAppId),
                    admobUseTestAds = json.optBoolean("admobUseTestAds", d.admobUseTestAds),
                    admobTestDeviceIds = json.strings("admobTestDeviceIds"),
                    admobChildDirectedTreatment = json.optInt("admobChildDirectedTreatment", d.admobChildDirectedTreatment),
                    admobUnderAgeOfConsent = json.optInt("admobUnderAgeOfConsent", d.admobUnderAgeOfConsent),
                    admobMaxAdContentRating = json.optString("admobMaxAdContentRating", d.admobMaxAdContentRating),
                    admobBannerEnabled = json.optBoolean("admobBannerEnabled", d.admobBannerEnabled),
                    admobBannerUnitId = json.optString("admobBannerUnitId", d.admobBannerUnitId),
                    admobBannerPosition = json.optString("admobBannerPosition", d.admobBannerPosition),
                    admobShowBannerOnStart = json.optBoolean("admobShowBannerOnStart", d.admobShowBannerOnStart),
                    admobInterstitialEnabled = json.optBoolean("admobInterstitialEnabled", d.admobInterstitialEnabled),
                    admobInterstitialUnitId = json.optString("admobInterstitialUnitId", d.admobInterstitialUnitId),
                    admobInterstitialIntervalSeconds =
                        json.optInt("admobInterstitialIntervalSeconds", d.admobInterstitialIntervalSeconds),
                    admobInterstitialPageCount = json.optInt("admobInterstitialPageCount", d.admobInterstitialPageCount),
                    admobAutoLoadInterstitial = json.optBoolean("admobAutoLoadInterstitial", d.admobAutoLoadInterstitial),
                    admobRewardedEnabled = json.optBoolean("admobRewardedEnabled", d.admobRewardedEnabled),
                    admobRewardedUnitId = json.optString("admobRewardedUnitId", d.admobRewardedUnitId),
                    admobAutoLoadRewarded = json.optBoolean("admobAutoLoadRewarded", d.admobAutoLoadRewarded),
                    umpDebugEnabled = json.optBoolean("umpDebugEnabled", d.umpDebugEnabled),
                    umpDebugGeography = json.optString("umpDebugGeography", d.umpDebugGeography),
                    umpTestDeviceIds = json.strings("umpTestDeviceIds"),
                )
            }

            /**
             * Builds a list of strings from a JSON array, keeping only non-blank entries.
             */
            private fun JSONObject.strings(key: String): List<String> {
                // A missing key, or a value that is not an array, gives an empty list, the same as
                // the field's default.
                val array = optJSONArray(key) ?: return emptyList()
                // Each entry is read with optString, so numbers become their text form. Blank
                // entries are dropped: ["a", "", " "] gives ["a"].
                return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
            }
        }
    }

    /** The config's "webViewSettings" object. */
    data class WebViewSettings(
        val geolocationEnabled: Boolean = false,
    ) {
        /**
         * Parsing lives in the companion, as in DisplayConfig.
         */
        companion object {
            /**
             * A missing key leaves geolocation off. onCreate passes the result to
             * WebViewChromeClient.
             */
            fun fromJson(json: JSONObject): WebViewSettings =
                WebViewSettings(geolocationEnabled = json.optBoolean("geolocationEnabled", false))
        }
    }

    /** What a background read of a picked document gives the page: its text, or why it failed. */
    sealed class UriReadResult {
        /**
         * The whole document decoded as UTF-8. onFileReadContent hands this text to the page.
         */
        class Content(val text: String) : UriReadResult()

        /**
         * Either an exception's message or a fixed code such as "file_too_large" or "read_failed".
         * onFileReadFailed passes it to the page unchanged.
         */
        class Error(val message: String) : UriReadResult()
    }

    /** JS bridge behind the screen.orientation lock/unlock shim (WEB_API_SHIM_SCRIPT). */
    class WebCompatBridge(private val activity: WebViewActivity) {
        /** Null means locked; the orientation is applied on the UI thread. */
        @JavascriptInterface
        fun lockOrientation(type: String): String? {
            // Runs on the WebView's bridge thread and answers synchronously, so the shim can
            // reject at once. An unmapped type such as "sideways" returns "invalid_orientation",
            // which the shim turns into a TypeError. The type is mapped again on the UI thread in
            // applyOrientationLock.
            webOrientationToActivity(type) ?: return "invalid_orientation"
            // requestedOrientation must be set on the UI thread, so the change is posted.
            // WebViewNamedRunnable with kind 1 ends in applyOrientationLock with this type.
            activity.runOnUiThread(WebViewNamedRunnable(activity, type, 1))
            // Null is returned as soon as the change is posted; the shim then resolves its promise
            // without waiting for the rotation.
            return null
        }

        /**
         * Exposed to the page as the shim's screen.orientation.unlock().
         */
        @JavascriptInterface
        fun unlockOrientation() {
            // Posted to the UI thread like lockOrientation; the page gets no result back.
            activity.runOnUiThread(ActivityRunnable(0, activity))
        }

        /**
         * Gives code holding only an activity reference a way to clear an orientation lock.
         */
        companion object {
            /**
             * Static, so the body can be called without a WebCompatBridge instance.
             */
            @JvmStatic
            fun unlockOrientationOf(activity: WebViewActivity) {
                // UNSPECIFIED hands the choice of orientation back to the system, undoing any
                // earlier lock.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    /** JS bridge of PULL_REFRESH_GUARD_SCRIPT: the page says whether a pull may refresh. */
    private inner class PullRefreshBridge {
        /**
         * Called from the guard script on every touchstart, on the WebView's bridge thread and not
         * the UI thread.
         */
        @JavascriptInterface
        fun setBlocked(blocked: Boolean) {
            // The flag stays set until the next touch start reports again. canChildScrollUp reads
            // it on the UI thread, which is why the field is @Volatile.
            pullRefreshBlocked = blocked
        }
    }

    /**
     * Set once at the start of onCreate and only read afterwards, including by static companion
     * handlers.
     */
    lateinit var displayConfig: DisplayConfig
        private set
    /**
     * Read in onCreate to build the chrome client.
     */
    private lateinit var webViewSettings: WebViewSettings
    /**
     * The main WebView from the layout. onDestroy destroys it last, after popups and the camera
     * are released.
     */
    lateinit var webView: WebView
        private set
    /**
     * Both the page's bridge object and the channel through which every native result
     * (permissions, files, camera, downloads, events) reaches the page.
     */
    lateinit var androidApi: AndroidAPI
        private set

    /** Created only when the settings enable ads; readers catch UninitializedPropertyAccessException. */
    lateinit var adMobBridge: AdMobBridge
        private set
    /**
     * Built from the trusted origins of the start URL, or of the local host in local mode.
     * loadStartPage tells it the main-frame URL, and isTrustedPageShown asks it about the current
     * one.
     */
    lateinit var bridgeGate: BridgeGate
        private set
    /**
     * Kept in a field as well as set on webView.
     */
    lateinit var mainWebViewClient: WebViewClient
        private set
    /**
     * At most one popup exists; attachPopupWindow closes an earlier one first, and the back button
     * and pull to refresh check this field.
     */
    var popupWebView: WebView? = null
        private set
    /**
     * Hidden when the splash goes, when the no-internet dialog shows, and on a failed or timed-out
     * load.
     */
    lateinit var progressBar: ProgressBar
        private set
    /**
     * Enabled only in URL mode with pullToRefresh set. canChildScrollUp decides per gesture
     * whether a pull may start.
     */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
        private set

    /**
     * Main-looper handler that owns the page-load timeout. loadStartPage removes any earlier post
     * before adding one, so at most one timeout is pending.
     */
    val pageLoadHandler = Handler(Looper.getMainLooper())
    /**
     * TimeoutOrInstallRunnable with kind 2 ends in onPageLoadTimeout for this activity.
     */
    val pageLoadTimeoutRunnable: Runnable = TimeoutOrInstallRunnable(2, this)
    /**
     * Read by onPageLoadTimeout to skip a load that already finished, and by onNewIntent to decide
     * whether a deep link can go to the page now.
     */
    var pageLoadFinished = false
    /**
     * Set to true when the timeout fires.
     */
    var lastPageLoadFailed = false

    /** When the splash first showed (epoch ms). */
    var splashStartTime = 0L
        private set
    /**
     * The splash dismiss is posted on this handler; hideSplash and onDestroy remove it so it
     * cannot run late.
     */
    val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Null when no dismiss is pending; hideSplash clears it each time it runs.
     */
    var splashDismissRunnable: Runnable? = null
    /**
     * Kept so showNoInternetDialog does not stack a second dialog, and so the retry and onDestroy
     * can dismiss it.
     */
    var noInternetDialog: Dialog? = null
    /**
     * True between onPause and onResume.
     */
    var inBackground = false
        private set

    /** The WebView's background; transparent while the camera preview shows behind the page. */
    var currentWebBgColor = Color.WHITE
        private set

    /** Serves the local site; null in URL mode. */
    var assetLoader: WebViewAssetLoader? = null
        private set

    /**
     * Origin of a geolocation prompt waiting for the system answer. It is stored together with
     * pendingGeolocationCallback.
     */
    var pendingGeolocationOrigin: String? = null
    /**
     * onGeolocationPermissionsResult consumes and clears both fields. onDestroy denies a callback
     * still waiting, so the page's request always gets an answer.
     */
    var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    /**
     * Result launchers are registered as field initialisers because registerForActivityResult must
     * be called before the activity reaches STARTED. ConsentCallbackAdapter delivers to
     * onGeolocationPermissionsResult.
     */
    val geolocationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ConsentCallbackAdapter(this).typed())
    /**
     * A page's camera or microphone request waiting for the system dialog.
     * onPermissionsRequestResult grants or denies it.
     */
    var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * WebViewCallback with kind 1 delivers to onPermissionsRequestResult.
     */
    val webPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), WebViewCallback(this, 1).typed())
    /**
     * The WebView's file-chooser callback; it must receive exactly one value. handleActivityResult
     * clears the field before answering.
     */
    var filePathCallback: ValueCallback<Array<Uri?>>? = null

    /** The photo file offered to the file chooser's camera entry. */
    var pendingWebCaptureFile: File? = null
    /**
     * WebViewConsumer with kind 1 delivers the chooser result to handleActivityResult.
     */
    val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), WebViewConsumer(this, 1).typed())
    /**
     * Non-null while a page video is full screen. The back button, the scrims and pull to refresh
     * all check it.
     */
    var customVideoView: View? = null
    /**
     * Told through onCustomViewHidden when hideCustomView leaves full screen.
     */
    var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Last system bar sizes from the insets listener. Popup margins use them, and hideCustomView
     * uses them to restore the scrims.
     */
    var lastTopBarInset = 0
        private set
    var lastBottomBarInset = 0
        private set
    /**
     * Reapplied with the banner padding in applyContentPadding.
     */
    var systemBarInsets: Insets = Insets.of(0, 0, 0, 0)
        private set

    /** Height of a shown toolbar, 0 when there is none. */
    var topActionBarHeight = 0
        private set

    /** The launch intent's data; read by the JS bridge thread. */
    @Volatile
    var launchDeepLink: String? = null
        private set

    /**
     * True when the config names a URL. It selects the start page, the trusted origins, the asset
     * loader and whether pull to refresh can be on.
     */
    private var isUrlMode = false
    /**
     * Either the trimmed configured URL or LOCAL_START_URL.
     */
    private lateinit var startUrl: String
    private lateinit var rootLayout: FrameLayout
    private lateinit var splashView: View
    /**
     * Makes the fade run only once, even when several load events ask to hide the splash.
     */
    private var splashHidden = false
    /**
     * The latest error dialog, so a new failure replaces it and onDestroy can dismiss it.
     */
    private var pageErrorDialog: Dialog? = null

    /** A deep link not yet handed to the page. */
    private var pendingDeepLink: String? = null

    /**
     * Written by PullRefreshBridge on the bridge thread and read by canChildScrollUp on the UI
     * thread.
     */
    @Volatile
    private var pullRefreshBlocked = false
    /**
     * Banner height added above the content; updateBannerPadding keeps at most one of the two
     * banner paddings non-zero.
     */
    private var bannerTopPadding = 0
    private var bannerBottomPadding = 0

    /** Permission and callback id of the JS requestPermission in flight. */
    private var pendingPermission: Pair<String, String>? = null
    /**
     * Callback id for a multi-permission request. Only one is tracked; a second request before the
     * answer replaces it.
     */
    private var pendingPermissionsCallbackId: String? = null

    /** Camera work waiting for the CAMERA grant: a capture's callback id and facing, or a null id for the preview. */
    private var pendingCameraRequest: Pair<String?, Boolean>? = null

    /** Callback id and file of a back-camera capture in flight. */
    private var pendingPhoto: Pair<String, File>? = null

    /** Callback id and content of a writeFile waiting for its document. */
    private var pendingFileWrite: Pair<String, String>? = null
    /**
     * Callback id of a pickFile waiting for the picker. onFilePickerResult clears it.
     */
    private var pendingFilePickId: String? = null
    /**
     * The camera provider that currently runs the preview. unbindCamera compares against it by
     * identity.
     */
    private var previewProvider: ProcessCameraProvider? = null

    /**
     * Lazy, so the capture thread exists only after a front capture first needs it. onDestroy
     * checks isInitialized, so a thread is not started just to be shut down. The supplier ends in
     * newCameraExecutor.
     */
    @Suppress("UNCHECKED_CAST")
    private val cameraExecutorLazy = lazy(CameraExecutorSupplier() as () -> ExecutorService)
    /**
     * Reading this property creates the executor on first use.
     */
    private val cameraExecutor by cameraExecutorLazy

    /**
     * WebViewListener with kind 0 delivers to onPermissionResult.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), WebViewListener(this, 0).typed())
    /**
     * WebViewListener with kind 1 delivers to onPermissionsResult.
     */
    private val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), WebViewListener(this, 1).typed())
    /**
     * WebViewRefreshCallback delivers to onCameraPermissionResult, which serves both photo
     * captures and the preview.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), WebViewRefreshCallback(this).typed())
    /**
     * TakePicture writes into the URI it is given; WebViewJsonHandler delivers the success flag to
     * onTakePictureResult.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture(), WebViewJsonHandler(this).typed())
    /**
     * WebViewCallback with kind 0 delivers the chosen document to onDocumentResult.
     */
    private val createDocumentLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("*/*"), WebViewCallback(this, 0).typed())
    /**
     * WebViewRefreshHandler delivers the picked content URI to onFilePickerResult.
     */
    private val pickFileLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent(), WebViewRefreshHandler(this).typed())
    /**
     * Used only by requestStoragePermissionAtLaunch; its answer is only logged by
     * onLaunchPermissionsResult.
     */
    private val launchPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionsResultCallback(0).typed())

    /**
     * The order matters: config first, then edge-to-edge, super, the layout, the bridges, the
     * WebView, the listeners, the splash, and the start page last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing file or malformed JSON ends in an empty object, so every DisplayConfig default
        // applies instead of the app crashing at launch.
        val config = try {
            JSONObject(readShellConfigJson(this))
        } catch (e: Exception) {
            // The exception is logged so a broken config can be spotted while the app keeps
            // running.
            Log.e(TAG, "Config could not be read; defaults apply", e)
            JSONObject()
        }
        // Parsed before any view exists, since the later steps read displayConfig.
        displayConfig = DisplayConfig.fromJson(config)
        // No "webViewSettings" object means an empty one, which leaves geolocation off.
        webViewSettings = WebViewSettings.fromJson(config.optJSONObject("webViewSettings") ?: JSONObject())
        // A blank or missing url selects local mode.
        isUrlMode = displayConfig.url.isNotBlank()
        // Spaces around the configured URL are trimmed away. Local mode uses the asset-loader
        // address of index.html.
        startUrl = if (isUrlMode) displayConfig.url.trim() else LOCAL_START_URL

        // Both bars are transparent with dark icons. The page is drawn behind them, and the scrim
        // views sized by applySystemBarScrims give the bars a backing.
        val barStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        // Called before super.onCreate and setContentView, so the window is edge-to-edge from the
        // first frame.
        enableEdgeToEdge(barStyle, barStyle)
        // super.onCreate comes after the config is read, since reading the config needs no
        // activity state.
        super.onCreate(savedInstanceState)
        // The layout must supply each view id looked up below.
        setContentView(R.layout.activity_webview)
        // The !! calls make a layout without any of these ids fail here, at launch, and not later.
        rootLayout = findViewById<FrameLayout>(R.id.root_layout)!!
        webView = findViewById<WebView>(R.id.webview)!!
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        splashView = findViewById<View>(R.id.splash_view)!!

        // The gate must exist before AndroidAPI, which receives it.
        bridgeGate = BridgeGate(if (isUrlMode) TrustedOrigins.forUrl(startUrl) else TrustedOrigins.local())
        // When ads are off, adMobBridge stays uninitialised, and each use in this class first
        // checks ::adMobBridge.isInitialized.
        if (displayConfig.admobEnabled) {
            @Suppress("UNCHECKED_CAST")
            adMobBridge = AdMobBridge(this, displayConfig, WebViewJsonHandler(this) as (String, JSONObject) -> Unit)
        }
        // Gets null for the ads bridge when ads are off.
        androidApi = AndroidAPI(
            this,
            adMobBridge = if (::adMobBridge.isInitialized) adMobBridge else null,
            gate = bridgeGate,
        )
        // Local mode only: paths under /assets/ on the local host are read from the APK's assets.
        // So LOCAL_START_URL loads assets/www/index.html.
        if (!isUrlMode) {
            // The asset loader stays null in URL mode.
            assetLoader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        }
        // The two flags are opposites: the first is true in URL mode, the second in local mode.
        mainWebViewClient = WebViewPageClient(this, isUrlMode, !isUrlMode)

        // These settings must be in place before the first loadUrl, which is posted at the end of
        // onCreate.
        webView.settings.apply {
            // The bridges and the injected scripts need JavaScript, and the page needs DOM storage
            // for localStorage.
            javaScriptEnabled = true
            domStorageEnabled = true
            // Together with multiple-window support, a page's window.open asks the app for a new
            // window instead of replacing the current page; attachPopupWindow answers that
            // request.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }
        // White until the camera preview makes the page transparent.
        webView.setBackgroundColor(currentWebBgColor)
        // The client is set before loading so the first request is already intercepted.
        webView.webViewClient = mainWebViewClient
        webView.webChromeClient = WebViewChromeClient(this, isUrlMode, webViewSettings)
        // Three bridges are added: the full AndroidAPI, the pull-to-refresh guard and the
        // orientation shim. The scripts check for these names before they hook anything.
        webView.addJavascriptInterface(androidApi, AndroidAPI.INTERFACE_NAME)
        // PULL_REFRESH_GUARD_SCRIPT does nothing unless this bridge exists.
        webView.addJavascriptInterface(PullRefreshBridge(), PULL_REFRESH_BRIDGE_NAME)
        // The orientation part of WEB_API_SHIM_SCRIPT is installed only when this bridge exists.
        webView.addJavascriptInterface(WebCompatBridge(this), WEB_COMPAT_BRIDGE_NAME)
        // The content length is ignored; startDownload picks the route from the URL's scheme.
        webView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startDownload(url, userAgent, contentDisposition, mimeType)
        })

        // Local mode never allows pull to refresh, whatever the config says.
        swipeRefreshLayout.isEnabled = isUrlMode && displayConfig.pullToRefresh
        // WebViewRefreshHandler calls onSwipeRefresh.
        swipeRefreshLayout.setOnRefreshListener(WebViewRefreshHandler(this))
        // Returning true from this callback stops the refresh gesture; canChildScrollUp decides.
        swipeRefreshLayout.setOnChildScrollUpCallback(WebViewRefreshCallback(this))

        // WebViewListener with kind 2 routes insets to applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, WebViewListener(this, 2))
        // Insets arrive only once the root is attached, so the request is posted; DispatchRunnable
        // with kind 5 ends in applyOnCreateLayout.
        rootLayout.post(DispatchRunnable(5, rootLayout))
        // WebViewCallback with kind 2 is the back handler and ends in handleBackPress.
        @Suppress("UNCHECKED_CAST")
        onBackPressedDispatcher.addCallback(this, WebViewCallback(this, 2) as OnBackPressedCallback.() -> Unit)

        // The splash is shown from the first frame, and the start time is kept for the log in
        // hideSplashInView.
        if (displayConfig.hasSplash) {
            splashView.visibility = View.VISIBLE
            splashStartTime = System.currentTimeMillis()
            // The icon is clipped to the outline built from 16 dp in pixels; at density 2.75 that
            // is 44 pixels.
            findViewById<View?>(R.id.splash_icon_view)?.apply {
                outlineProvider = SplashOutlineProvider(16 * resources.displayMetrics.density)
                clipToOutline = true
            }
        } else {
            // Without a splash the view is GONE, so hideSplash's visibility guard makes every
            // later call return early.
            splashView.visibility = View.GONE
        }

        // The launch intent's data is kept twice: launchDeepLink stays readable by the bridge, and
        // pendingDeepLink lasts until emitDeepLink hands it over once.
        launchDeepLink = intent?.dataString
        pendingDeepLink = launchDeepLink
        // Both runnables are posted to the same queue, so they run in order once the view is
        // attached: the storage permission check (kind 1, requestStoragePermissionAtLaunch) first,
        // then the load of the start page.
        webView.post(WebViewLaunchRunnable(this, 1))
        // StartPageRunnable with kind 7 ends in loadStartPage with startUrl.
        webView.post(StartPageRunnable(7, this, startUrl))
    }

    /**
     * Runs when the activity receives another launch intent while it already exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new one and not the launch intent.
        setIntent(intent)
        // An intent without data is not treated as a deep link.
        val link = intent.dataString ?: return
        launchDeepLink = link
        // A new link replaces an earlier one that was never sent.
        pendingDeepLink = link
        // If the page is still loading, the link stays pending until emitDeepLink is called later.
        if (pageLoadFinished) emitDeepLink()
    }

    /**
     * The resume call is guarded in the script, so a page without BACKGROUND_AUDIO_SCRIPT ignores
     * it.
     */
    override fun onResume() {
        super.onResume()
        // Cleared before the page is told to resume, so inBackground is already false when
        // playback restarts.
        inBackground = false
        if (displayConfig.pauseAudioInBackground) webView.evaluateJavascript(backgroundAudioCall(false), null)
        if (::adMobBridge.isInitialized) adMobBridge.onResume()
    }

    /**
     * The page is told to pause before super.onPause, while the activity is still fully active.
     */
    override fun onPause() {
        inBackground = true
        if (displayConfig.pauseAudioInBackground) webView.evaluateJavascript(backgroundAudioCall(true), null)
        if (::adMobBridge.isInitialized) adMobBridge.onPause()
        super.onPause()
    }

    /**
     * Releases everything in an order where nothing touches a destroyed WebView.
     */
    override fun onDestroy() {
        // Cancels timers and dismisses dialogs first, so nothing runs or stays attached after the
        // window is gone.
        pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
        splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
        noInternetDialog?.dismiss()
        pageErrorDialog?.dismiss()
        // The page's pending geolocation request is answered with a denial, not remembered, so it
        // does not hang.
        pendingGeolocationCallback?.invoke(pendingGeolocationOrigin, false, false)
        pendingGeolocationCallback = null
        // The popup goes before the main WebView is destroyed.
        closePopupWebView()
        // The camera is released and the capture thread stopped only if they were created.
        previewProvider?.unbindAll()
        if (cameraExecutorLazy.isInitialized()) cameraExecutor.shutdown()
        if (::adMobBridge.isInitialized) adMobBridge.destroy()
        // The WebView is destroyed last, after every component that calls into it.
        webView.destroy()
        super.onDestroy()
    }

    // ==================== Page chrome ====================

    /** Fades the splash out once; later calls only drop a pending dismiss. */
    fun hideSplash() {
        // Any pending dismiss is cancelled even when the splash is already gone, so a late timer
        // cannot run.
        splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
        splashDismissRunnable = null
        // The guard makes repeated calls do nothing more.
        if (splashHidden || splashView.visibility != View.VISIBLE) return
        splashHidden = true
        // A 300 ms fade to transparent. At its end, PdfLoadOrSplashRunnable with kind 6 runs
        // hideSplashInView, which sets the view to GONE.
        splashView.animate().alpha(0f).setDuration(300).withEndAction(PdfLoadOrSplashRunnable(6, splashView, this)).start()
    }

    /** The same test as AndroidAPI.isOnline. */
    fun isNetworkConnected(): Boolean = try {
        // A missing ConnectivityManager is treated as online.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        // caps is null when there is no active network.
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // False only when a manager exists and the active network is missing or lacks the INTERNET
        // capability. An unknown state, and any exception, count as online.
        cm == null || caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Exception) {
        // Errors count as online, so a failed check never blocks a load or a refresh.
        true
    }

    /** Shows the no-internet dialog unless it already shows; its retry reloads once online. */
    fun showNoInternetDialog() {
        // Only one dialog at a time.
        if (noInternetDialog?.isShowing == true) return
        // The splash and the spinner go first, so the dialog is not shown over them.
        hideSplash()
        progressBar.visibility = View.GONE
        // AndroidApiSupplier with kind 2 is the dialog's retry and ends in retryAfterNoInternet.
        @Suppress("UNCHECKED_CAST")
        noInternetDialog = IosDialogHelper.showNoInternet(this, AndroidApiSupplier(2, this) as () -> Unit)
    }

    /** Shows a failed load's message; an earlier error dialog is replaced. */
    fun onPageLoadFailed(message: String) {
        // The splash, spinner and refresh spinner are reset even while the activity finishes; only
        // the dialog needs a live window.
        hideSplash()
        progressBar.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = false
        // A window cannot be attached to a finishing or destroyed activity, so the dialog is
        // skipped.
        if (isFinishing || isDestroyed) return
        // The earlier dialog is dismissed so failures do not pile up; showErrorDialog stores the
        // new one.
        pageErrorDialog?.dismiss()
        showErrorDialog(this, getString(R.string.app_name), message)
    }

    /** Hands a pending deep link to the page, once. */
    fun emitDeepLink() {
        // Does nothing when no link is pending.
        val link = pendingDeepLink ?: return
        // Cleared before the event is sent, so a second call, for example after another page load,
        // does not repeat it.
        pendingDeepLink = null
        // Sent as a "deepLink" event whose data is {url: link}.
        androidApi.emit("deepLink", JSONObject().put("url", link))
    }

    fun injectCleartextInterceptor() {
        webView.evaluateJavascript(CLEARTEXT_INTERCEPTOR_SCRIPT, null)
    }

    /** Also routes window.print() to the bridge, as the page needs AndroidAPI for both. */
    fun injectBlobDownloadInterceptor() {
        // The download script remembers blob URLs for 60 seconds after creation and delays their
        // revocation by 30 seconds, so the bytes can still be read after the page lets go. It
        // sends them as data URLs to AndroidAPI or, in popups, to the narrower download bridge.
        webView.evaluateJavascript(DOWNLOAD_INTERCEPTOR_SCRIPT, null)
        // Each injection points window.print at AndroidAPI.printPage, which ends in
        // printCurrentPage.
        webView.evaluateJavascript(PRINT_INTERCEPTOR_SCRIPT, null)
    }

    /** Script that pauses (true) or resumes (false) the page's audio; see BACKGROUND_AUDIO_SCRIPT. */
    fun backgroundAudioCall(hidden: Boolean): String =
        "window.__lorraDexBgAudio && window.__lorraDexBgAudio($hidden);"

    /**
     * webView.url is the main frame's current address, so a page that navigated away from the
     * trusted origins loses trust.
     */
    fun isTrustedPageShown(): Boolean = bridgeGate.isTrustedPage(webView.url)

    /** Sizes the status and navigation bar scrims; hidden while a full-screen video shows. */
    fun applySystemBarScrims(top: Int, bottom: Int) {
        // While a full-screen video shows, both scrims are hidden whatever their size.
        val fullscreen = customVideoView != null
        // A layout without one of the scrim views is skipped without error.
        listOf(R.id.status_bar_scrim to top, R.id.nav_bar_scrim to bottom).forEach { (id, size) ->
            val scrim = findViewById<View?>(id) ?: return@forEach
            // A bar size of 0, as with gesture navigation and no bar, hides its scrim.
            scrim.layoutParams = scrim.layoutParams.apply { height = size }
            scrim.visibility = if (fullscreen || size == 0) View.GONE else View.VISIBLE
        }
    }

    /** Leaves full-screen video: the page and the system bars come back. */
    fun hideCustomView() {
        // Nothing to do when no video is full screen.
        val view = customVideoView ?: return
        rootLayout.removeView(view)
        findViewById<View?>(R.id.main_content_container)?.visibility = View.VISIBLE
        // The system bars come back before the WebView is told the custom view is gone.
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        customVideoView = null
        // The WebView is told only after the view is removed and the fields are cleared.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        // The scrims are restored from the last insets, since none arrived while the video was
        // full screen.
        applySystemBarScrims(lastTopBarInset, lastBottomBarInset)
    }

    /** Keeps the page clear of a shown banner (AdSize.BANNER is 50 dp high). */
    fun updateBannerPadding(visible: Boolean, isTop: Boolean) {
        // 50 dp in pixels; at density 3.0 that is 150 pixels. A hidden banner gives 0 on both
        // sides.
        val height = if (visible) (50 * resources.displayMetrics.density).toInt() else 0
        // Only the banner's side is padded; the other side goes back to 0.
        bannerTopPadding = if (isTop) height else 0
        bannerBottomPadding = if (isTop) 0 else height
        applyContentPadding()
    }

    private fun applyContentPadding() {
        // System bar insets plus banner padding. The insets listener and banner changes both call
        // this, so neither one overwrites the other.
        findViewById<View?>(R.id.main_content_container)?.setPadding(
            systemBarInsets.left,
            systemBarInsets.top + bannerTopPadding,
            systemBarInsets.right,
            systemBarInsets.bottom + bannerBottomPadding,
        )
    }

    // ==================== Popups, links, PDF ====================

    /** Opens the page's new window full-screen over the main one, with only the download bridge. */
    fun attachPopupWindow(isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Without a transport there is no window to fill; returning false tells the WebView that
        // no window was created.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        Log.d(TAG, "Popup window opened (user gesture: $isUserGesture)")
        // Only one popup exists; a second window.open replaces the first.
        closePopupWebView()
        val popup = WebView(this)
        // JavaScript and DOM storage are on, but the popup gets only the download bridge, never
        // AndroidAPI.
        popup.settings.javaScriptEnabled = true
        popup.settings.domStorageEnabled = true
        popup.webViewClient = WebViewPopupClient(this)
        // Lets page script close the popup through window.close.
        popup.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                // Posted, not run inline, so the work happens after the WebView's own callback has
                // returned.
                window?.post(androidx.camera.core.PopupOrErrorRunnable(3, this@WebViewActivity, window))
            }
        }
        // The download script's bridge lookup falls back to this name when AndroidAPI is absent.
        popup.addJavascriptInterface(PopupDownloadBridge(this, androidApi, popup), PopupDownloadBridge.NAME)
        // The popup is placed between the bars using the insets known now; later inset changes do
        // not move it.
        rootLayout.addView(
            popup,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                .apply {
                    // Margins from the last known insets keep the popup clear of the status and
                    // navigation bars.
                    topMargin = lastTopBarInset
                    bottomMargin = lastBottomBarInset
                },
        )
        // Stored before the transport is handed over, so the back button and pull-refresh checks
        // see it at once.
        popupWebView = popup
        transport.webView = popup
        // Sending the message completes the new-window request; the WebView then loads the new
        // window's content into the popup.
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Safe to call when no popup exists; onDestroy and handleBackPress rely on that.
     */
    fun closePopupWebView() {
        val popup = popupWebView ?: return
        // Cleared first, so a call made again while closing returns early.
        popupWebView = null
        (popup.parent as? ViewGroup)?.removeView(popup)
        // Detached and stopped before destroy, because a WebView should not be destroyed while it
        // is still in the view tree.
        popup.stopLoading()
        popup.destroy()
    }

    /**
     * Returns PdfActivity.open's result.
     */
    fun openPdf(uri: Uri): Boolean = PdfActivity.open(this, uri)

    /** Web schemes stay in the WebView (false); any other scheme is handed to the system. */
    fun handleExternalNavigation(uri: Uri?): Boolean {
        // A null URI, or one without a scheme, stays in the WebView.
        val scheme = uri?.scheme?.lowercase() ?: return false
        // These schemes are loaded by the WebView itself.
        if (scheme in listOf("http", "https", "about", "blob", "data", "javascript", "file")) return false
        try {
            // intent: URIs are parsed into a full Intent; other schemes such as mailto: or tel:
            // are opened with ACTION_VIEW.
            val intent = if (scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            startActivity(intent)
        } catch (e: Exception) {
            // With no app to handle the link, a warning is logged and nothing else happens.
            Log.w(TAG, "No app handles $uri", e)
        }
        // True even when no app took it, so the WebView never tries to load an unknown scheme
        // itself.
        return true
    }

    // ==================== Permissions ====================

    fun isLocationPermissionDeclared(): Boolean = declaredLocationPermissions().isNotEmpty()

    /**
     * Either fine or coarse location is enough.
     */
    fun hasLocationPermission(): Boolean =
        LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    /** The location permissions the manifest asks for. */
    fun declaredLocationPermissions(): List<String> {
        // Reads the permissions the manifest requests.
        val requested = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        } catch (_: Exception) {
            // A failed lookup counts as declaring none.
            null
        }
        // Keeps only the location permissions that the manifest lists, in LOCATION_PERMISSIONS
        // order.
        return LOCATION_PERMISSIONS.filter { requested?.contains(it) == true }
    }

    /** Answers at once when already granted; otherwise asks, and the answer goes to the page. */
    fun requestPermission(permission: String, callbackId: String) {
        // Already granted: the page is answered at once and no dialog is shown.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            androidApi.onPermissionResult(callbackId, permission, true)
            return
        }
        // Only one request is tracked; a second call before the answer replaces the first.
        pendingPermission = permission to callbackId
        // onPermissionResult answers the page with the permission and callback id stored here.
        permissionLauncher.launch(permission)
    }

    fun requestPermissions(permissions: Array<String>, callbackId: String) {
        // Only when every permission is already held is the page answered at once, with true for
        // each one.
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            androidApi.onPermissionsResult(callbackId, permissions.associateWith { true })
            return
        }
        // Otherwise all of them are asked for, including the ones already held;
        // onPermissionsResult passes the whole result map through.
        pendingPermissionsCallbackId = callbackId
        permissionsLauncher.launch(permissions)
    }

    // ==================== File chooser, documents ====================

    /** A cache file for the chooser's camera entry, shared through the FileProvider. */
    fun prepareWebCaptureUri(): Uri? = try {
        // A fresh cache file such as "capture_123.jpg". The authority must match the app's
        // FileProvider entry in the manifest.
        val file = File.createTempFile("capture_", ".jpg", cacheDir)
        // handleActivityResult consumes this file, deleting it or returning it to the page.
        pendingWebCaptureFile = file
        FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    } catch (e: Exception) {
        Log.e(TAG, "Capture file could not be prepared", e)
        // Cleared so the chooser result does not look for a file that was never made.
        pendingWebCaptureFile = null
        null
    }

    /** Lets the user choose where to save [content]; the result goes to the page as fileWritten. */
    fun createFile(fileName: String, mimeType: String, content: String, callbackId: String) {
        // The content stays in memory until the user has chosen a document; onDocumentResult then
        // writes it on a worker thread.
        Log.d(TAG, "createFile $fileName ($mimeType)")
        pendingFileWrite = callbackId to content
        try {
            // Only the file name is suggested to the system save screen.
            createDocumentLauncher.launch(fileName)
        } catch (e: Exception) {
            // If the launch fails, the write is dropped and the page is told at once.
            pendingFileWrite = null
            androidApi.onFileWritten(callbackId, false, e.message ?: "launch_failed")
        }
    }

    /** Lets the user pick a document; its text goes to the page as filePicked. */
    fun pickFile(mimeType: String, callbackId: String) {
        // The callback id is kept for onFilePickerResult.
        pendingFilePickId = callbackId
        try {
            // A blank MIME type lets the user pick any document.
            pickFileLauncher.launch(mimeType.ifBlank { "*/*" })
        } catch (e: Exception) {
            // If the launch fails, the id is cleared and the page gets the error.
            pendingFilePickId = null
            androidApi.onFilePicked(callbackId, null, e.message ?: "launch_failed")
        }
    }

    // ==================== Downloads, proxy, print ====================

    /** Saves a data: URI into Downloads; callable from any thread. */
    fun downloadDataUri(dataUri: String, fileName: String, mimeType: String) {
        // The header is the text between "data:" and the first comma. For
        // "data:text/plain,hello%20world" it is "text/plain"; comma >= 5 means the comma lies
        // after the scheme.
        val comma = dataUri.indexOf(',')
        // Header is null when the input is not a data: URI or has no comma; the worker reports
        // that as "invalid_data_uri".
        val header = if (dataUri.startsWith("data:") && comma >= 5) dataUri.substring(5, comma) else null
        // The caller's MIME type wins. When it is blank, the header's type before ';' is used, so
        // "image/png;base64" gives "image/png".
        val type = mimeType.ifBlank { header?.substringBefore(';').orEmpty() }
        // The name is fixed before any decoding, so the started, saved and failed messages all
        // show the same name.
        val name = resolveDownloadName(fileName, type)
        // WebViewNamedRunnable with kind 0 shows the "download started" toast through
        // onDownloadStarted.
        runOnUiThread(WebViewNamedRunnable(this, name, 0))
        // Decoding and writing run on a new thread; a large payload would block the UI thread.
        Thread {
            try {
                if (header == null) throw IllegalArgumentException("invalid_data_uri")
                val payload = dataUri.substring(comma + 1)
                // A ";base64" header in any letter case selects Base64 decoding.
                val bytes = if (header.endsWith(";base64", ignoreCase = true)) {
                    Base64.decode(payload, Base64.DEFAULT)
                } else {
                    // Otherwise the payload is percent-decoded, so "hello%20world" becomes the
                    // bytes of "hello world".
                    Uri.decode(payload).toByteArray()
                }
                // Saving also reports success to the page.
                saveBytesToDownloads(bytes, name, type)
            } catch (e: Exception) {
                // Any failure, including bad Base64 or a write error, reaches onDownloadFailed on
                // the UI thread through ThreeArgRunnable with kind 1.
                runOnUiThread(ThreeArgRunnable(this, name, e, 1))
            }
        }.start()
    }

    /**
     * Runs on the worker thread from downloadDataUri and posts its success back to the UI thread.
     */
    private fun saveBytesToDownloads(bytes: ByteArray, name: String, mimeType: String) {
        // From Android 10, MediaStore writes to Downloads without a storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                // A blank type is stored as octet-stream.
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType.ifBlank { "application/octet-stream" })
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // A null URI or stream means the system refused the entry; the IOException carries
            // that to the caller's failure report.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("insert_failed")
            (contentResolver.openOutputStream(uri) ?: throw IOException("open_failed")).use { it.write(bytes) }
        } else {
            // Before Android 10 the file is written straight into the public Downloads folder,
            // which needs the WRITE_EXTERNAL_STORAGE permission asked at launch.
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // mkdirs creates the folder when missing; File.writeBytes replaces an existing file of
            // the same name.
            dir.mkdirs()
            File(dir, name).writeBytes(bytes)
        }
        // WebViewStringRunnable with kind 0 shows the toast and reports success through
        // onDownloadSaved.
        runOnUiThread(WebViewStringRunnable(this, name, 0))
    }

    /** WebView downloads: blob: and data: go through the bridge, http(s) to the DownloadManager. */
    private fun startDownload(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // A proxied cleartext URL is downloaded from its original address.
        val target = if (url.startsWith(CLEARTEXT_PROXY_PREFIX)) {
            Uri.parse(url).getQueryParameter("url") ?: url
        } else {
            // Any other URL is downloaded as given.
            url
        }
        // A null type is treated as an empty string from here on.
        val type = mimeType.orEmpty()
        // The name comes first from Content-Disposition, then from the platform's URL guess, and
        // resolveDownloadName then makes the extension match the type.
        val name = resolveDownloadName(
            contentDispositionFileName(contentDisposition) ?: URLUtil.guessFileName(target, contentDisposition, mimeType),
            type,
        )
        when {
            // blob: URLs are only readable inside the page, so the AndroidAPI bridge fetches them.
            // A blank type becomes octet-stream.
            target.startsWith("blob:") -> androidApi.downloadBlobUrl(target, name, type.ifBlank { "application/octet-stream" })
            // data: URLs carry their bytes and are decoded locally by downloadDataUri.
            target.startsWith("data:") -> downloadDataUri(target, name, type)
            else -> try {
                // The system DownloadManager fetches any other URL and shows a notification on
                // completion.
                val request = DownloadManager.Request(Uri.parse(target))
                    .setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                // The page's user agent and cookies are sent, so the server sees the same session
                // as the page.
                userAgent?.let { request.addRequestHeader("User-Agent", it) }
                CookieManager.getInstance().getCookie(target)?.let { request.addRequestHeader("Cookie", it) }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                // Called directly, since this path already runs on the UI thread.
                onDownloadStarted(this, name)
            } catch (e: Exception) {
                // A bad URL or an enqueue failure shows the failure toast and reports it to the
                // page.
                onDownloadFailed(this, name, e)
            }
        }
    }

    /**
     * Fetches a cleartext resource for the page (on the WebView's IO thread). Null lets the WebView
     * load it itself.
     */
    fun fetchProxyResource(url: String, request: WebResourceRequest?): WebResourceResponse? = try {
        // The page's method and headers are copied, and the WebView's cookies for the address are
        // added.
        val connection = URL(url).openConnection() as HttpURLConnection
        // Connect and read time out after 15 and 30 seconds; a timeout ends in the catch and the
        // WebView loads the address itself.
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        // Without request details, GET is used.
        connection.requestMethod = request?.method ?: "GET"
        request?.requestHeaders?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
        // responseCode sends the request and waits for the status.
        val status = connection.responseCode
        // A server with no Content-Type is answered as octet-stream.
        val contentType = connection.contentType ?: "application/octet-stream"
        // For "text/html; charset=ISO-8859-1" this gives "ISO-8859-1"; with no charset parameter
        // it stays null.
        val charset = Regex("""charset=([^;\s]+)""", RegexOption.IGNORE_CASE).find(contentType)?.groupValues?.get(1)
        // The null key (the status line) is dropped, and repeated headers are joined with ", ".
        val headers = connection.headerFields
            .filterKeys { it != null }
            .mapValues { it.value.joinToString(", ") }
            .toMutableMap()
        // The page's origin differs from the proxy's, so its fetches need CORS.
        headers["Access-Control-Allow-Origin"] = "*"
        // HttpURLConnection gives the body of a 4xx or 5xx response through errorStream, not
        // inputStream.
        val body = if (status >= 400) connection.errorStream else connection.inputStream
        // The MIME part before ';' goes to the response, with the charset passed separately.
        WebResourceResponse(
            contentType.substringBefore(';').trim(),
            charset,
            status,
            connection.responseMessage?.ifBlank { null } ?: "OK",
            headers,
            body ?: "".byteInputStream(),
        )
    } catch (e: Exception) {
        // Logged at warning level; null hands the request back to the WebView.
        Log.w(TAG, "Cleartext proxy failed for $url: ${e.message}")
        // A null response lets the WebView handle the request itself.
        null
    }

    /** Opens the system print dialog for the page; returns null when it opened, else the error. */
    fun printCurrentPage(): String? = try {
        // The job name is "App name - Page title", or only the app name when the title is null or
        // blank.
        val jobName = listOfNotNull(getString(R.string.app_name), webView.title?.ifBlank { null }).joinToString(" - ")
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        // The adapter prints the page as the WebView currently renders it.
        printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
        Toast.makeText(this, R.string.print_in_progress, Toast.LENGTH_SHORT).show()
        // Null tells the bridge the dialog opened.
        null
    } catch (e: Exception) {
        Log.e(TAG, "Print failed", e)
        Toast.makeText(this, R.string.print_launch_failed, Toast.LENGTH_SHORT).show()
        // The exception message goes back to the bridge as the error.
        e.message ?: "print_failed"
    }

    // ==================== Camera ====================

    /** Takes a photo (after the CAMERA grant) and hands it to the page as cameraResult. */
    fun capturePhoto(callbackId: String, front: Boolean) {
        // Without CAMERA the request waits. onCameraPermissionResult later calls
        // runPendingCameraRequest, which calls this method again now that the permission is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Only one camera request waits at a time; a second one replaces it.
            pendingCameraRequest = callbackId to front
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        // The front camera is driven in-app through CameraX; the back camera goes through the
        // system camera app.
        if (front) captureFrontPhoto(callbackId) else captureBackPhoto(callbackId)
    }

    /** The camera app takes the photo into a cache file. */
    private fun captureBackPhoto(callbackId: String) {
        try {
            // The camera app writes into this cache file through a FileProvider URI, since it
            // cannot reach cacheDir directly.
            val file = File.createTempFile("photo_", ".jpg", cacheDir)
            // onTakePictureResult consumes this pair.
            pendingPhoto = callbackId to file
            takePictureLauncher.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
        } catch (e: Exception) {
            // A failure such as a missing camera app is reported at once, and no pending photo is
            // left behind.
            pendingPhoto = null
            onCaptureFailed(this, callbackId, e)
        }
    }

    /** CameraX takes the front photo; FrontCaptureCallback hands it on. */
    private fun captureFrontPhoto(callbackId: String) {
        // A millisecond timestamp keeps each capture's file name apart.
        val file = File(cacheDir, "photo_front_${System.currentTimeMillis()}.jpg")
        // The provider future completes asynchronously; the listener below runs on the main
        // thread, where binding to the lifecycle must happen.
        val future = ProcessCameraProvider.getInstance(this)
        // A shared holder lets both the catch block and FrontCaptureCallback reach the provider
        // once it exists.
        val provider = Ref.ObjectRef<ProcessCameraProvider?>()
        future.addListener({
            try {
                // future.get does not block here, because the listener runs only after the future
                // has completed.
                val cameraProvider = future.get()
                provider.element = cameraProvider
                // A fresh use case is bound to the front camera for this one capture.
                val imageCapture = ImageCapture.Builder().build()
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, imageCapture)
                // The saved-file result is reported on cameraExecutor, off the UI thread.
                imageCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(file).build(),
                    cameraExecutor,
                    FrontCaptureCallback(this, provider, callbackId, file),
                )
            } catch (e: Exception) {
                // The element is still null when future.get itself failed; unbindCamera accepts
                // null.
                unbindCamera(provider.element)
                // The page gets the failure, whichever step threw.
                onCaptureFailed(this, callbackId, e)
            }
        }, mainExecutor)
    }

    /** Releases the camera; callable from the capture executor. */
    fun unbindCamera(provider: ProcessCameraProvider?) {
        // Unbinding is moved to the UI thread, since callers include the capture executor.
        runOnUiThread {
            provider?.unbindAll()
            // The provider is a process-wide instance, so unbindAll also stops a running preview;
            // stopCameraPreview then resets the view, the background and the page's state.
            if (provider != null && provider === previewProvider) stopCameraPreview()
        }
    }

    /** Reads and encodes the photo on a worker thread. */
    fun deliverPhotoFile(callbackId: String, file: File) {
        // A missing or empty file means the camera produced nothing. It is deleted and
        // WebViewStringRunnable with kind 1 reports "no_photo" through reportNoPhoto.
        if (!file.exists() || file.length() == 0L) {
            file.delete()
            runOnUiThread(WebViewStringRunnable(this, callbackId, 1))
            return
        }
        // Reading and Base64 encoding happen on a new thread; PhotoDeliveryRunnable with kind 3
        // ends in deliverCapturedPhoto.
        Thread(PhotoDeliveryRunnable(file, this, callbackId, 3)).start()
    }

    /** Shows the back camera in preview_view behind a transparent page (after the CAMERA grant). */
    fun startCameraPreview() {
        // A null callback id in the pending pair marks the request as the preview, not a capture.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingCameraRequest = null to false
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        // The provider future completes asynchronously.
        val future = ProcessCameraProvider.getInstance(this)
        // PreviewOrPdfRunnable with kind 4 runs bindCameraPreview on the main thread once the
        // provider is ready.
        future.addListener(PreviewOrPdfRunnable(4, future, this), mainExecutor)
    }

    /**
     * Works even when no preview runs; the page is still told that the preview is off.
     */
    fun stopCameraPreview() {
        previewProvider?.unbindAll()
        previewProvider = null
        findViewById<View?>(R.id.preview_view)?.visibility = View.GONE
        // The page background goes back to white, hiding any leftover preview area behind the
        // page.
        currentWebBgColor = Color.WHITE
        webView.setBackgroundColor(currentWebBgColor)
        // Reports success with the preview inactive and no error.
        androidApi.onCameraPreviewResult(true, false, null)
    }

    /**
     * The static bodies here are entered from the runnable and callback objects created above;
     * each takes the activity as a parameter.
     */
    companion object {
        /** The Java dispatcher callbacks implement ActivityResultCallback raw; this gives one the launcher's type. */
        @Suppress("UNCHECKED_CAST")
        private fun <O> ActivityResultCallback<*>.typed() = this as ActivityResultCallback<O>

        /**
         * Fine and coarse location, the two permissions the geolocation paths check.
         */
        private val LOCATION_PERMISSIONS =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        // ---------- Bodies of the Java dispatcher kinds that name this class ----------

        /** DispatchRunnable(5): asks for insets once the root is attached. */
        fun applyOnCreateLayout(root: FrameLayout) {
            // Asking for insets again makes the listener set padding and scrims once the root is
            // attached.
            root.requestApplyInsets()
        }

        /** TimeoutOrInstallRunnable(2): the page did not finish within PAGE_LOAD_TIMEOUT_MS. */
        @JvmStatic
        fun onPageLoadTimeout(activity: WebViewActivity) {
            // A load that finished in time, or an activity on its way out, ends the timeout here.
            if (activity.pageLoadFinished || activity.isFinishing) return
            // The load is marked failed before the UI is reset and the message shown.
            activity.lastPageLoadFailed = true
            activity.progressBar.visibility = View.GONE
            activity.swipeRefreshLayout.isRefreshing = false
            // The no-internet dialog is shown only in URL mode with the option on and the device
            // offline; local pages never show it.
            if (activity.isUrlMode && activity.displayConfig.noInternetDialog && !activity.isNetworkConnected()) {
                activity.showNoInternetDialog()
            } else {
                // Otherwise a generic timeout message is shown through onPageLoadFailed.
                activity.onPageLoadFailed(activity.getString(R.string.page_load_timeout))
            }
        }

        /** InsetsOrFadeRunnable(5): moves a shown banner to the new insets. */
        @JvmStatic
        fun applyBannerInsets(activity: WebViewActivity) {
            // Without ads there is no banner to move.
            if (activity::adMobBridge.isInitialized) activity.adMobBridge.updateBannerMargins()
        }

        /** PreviewOrPdfRunnable(4): the camera provider is ready; binds the preview. */
        @JvmStatic
        fun bindCameraPreview(future: ListenableFuture<ProcessCameraProvider>, activity: WebViewActivity) {
            // Any exception, including a missing preview view, is reported to the page as a failed
            // preview.
            try {
                val provider = future.get()
                // The !! throws inside the try when the layout has no preview_view, so that case
                // reaches the page as an error.
                val previewView = activity.findViewById<PreviewView>(R.id.preview_view)!!
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                // Clears every earlier use so only the preview stays bound.
                provider.unbindAll()
                provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview)
                // Stored so unbindCamera can tell that a later unbind also ended the preview.
                activity.previewProvider = provider
                previewView.visibility = View.VISIBLE
                // A transparent page lets the preview drawn behind the WebView show through.
                activity.currentWebBgColor = Color.TRANSPARENT
                activity.webView.setBackgroundColor(activity.currentWebBgColor)
                // Reports success with the preview active.
                activity.androidApi.onCameraPreviewResult(true, true, null)
            } catch (e: Exception) {
                Log.e(TAG, "Camera preview failed", e)
                activity.androidApi.onCameraPreviewResult(false, false, e.message ?: "preview_failed")
            }
        }

        /** PdfLoadOrSplashRunnable(6): end of the splash fade. */
        @JvmStatic
        fun hideSplashInView(view: View, activity: WebViewActivity) {
            // Only now is the splash GONE; during the fade it still sits above the page.
            view.visibility = View.GONE
            Log.d(TAG, "Splash hidden after ${System.currentTimeMillis() - activity.splashStartTime} ms")
        }

        /** PhotoDeliveryRunnable(3): worker that encodes the photo for the page; the file is removed afterwards. */
        @JvmStatic
        fun deliverCapturedPhoto(file: File, activity: WebViewActivity, callbackId: String) {
            // The size is checked before reading, so an oversized photo is never loaded into
            // memory.
            try {
                // An oversized photo reports "file_too_large" through the catch.
                if (file.length() > AndroidAPI.MAX_BASE64_FILE_BYTES) throw IOException("file_too_large")
                // NO_WRAP yields one line without breaks, which the page can use directly.
                val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                // Success is sent straight from the worker thread.
                activity.androidApi.onCameraResult(callbackId, true, base64)
            } catch (e: Exception) {
                // Failures reach onCaptureFailed on the UI thread through ThreeArgRunnable with
                // kind 3.
                activity.runOnUiThread(ThreeArgRunnable(activity, callbackId, e, 3))
            } finally {
                // The photo is deleted in every case, so cache files do not build up.
                file.delete()
            }
        }

        /** DocumentWorkerRunnable(2): worker for a chosen document; writes [content] to it, or reads it when [content] is null. */
        @JvmStatic
        fun onUriSelected(activity: WebViewActivity, uri: Uri, callbackId: String, content: String?) {
            // A non-null content means a write; null means a read.
            if (content != null) {
                // Mode "wt" truncates the document first, so a shorter text leaves no old bytes
                // behind.
                try {
                    (activity.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("open_failed"))
                        .use { it.write(content.toByteArray(Charsets.UTF_8)) }
                    // Success is reported from the worker thread.
                    activity.androidApi.onFileWritten(callbackId, true, null)
                } catch (e: Exception) {
                    activity.androidApi.onFileWritten(callbackId, false, e.message ?: "write_failed")
                }
                // The write path ends here and never falls through to the read.
                return
            }
            val result = try {
                // The whole document is read into memory before the size check against
                // MAX_BASE64_FILE_BYTES.
                val bytes = (activity.contentResolver.openInputStream(uri) ?: throw IOException("open_failed"))
                    .use { it.readBytes() }
                if (bytes.size > AndroidAPI.MAX_BASE64_FILE_BYTES) {
                    UriReadResult.Error("file_too_large")
                } else {
                    // Decoded as UTF-8; invalid byte sequences become replacement characters and
                    // do not fail the read.
                    UriReadResult.Content(bytes.toString(Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // A failed read uses the exception message, or "read_failed" when there is none.
                UriReadResult.Error(e.message ?: "read_failed")
            }
            // Both outcomes go to the UI thread: kind 2 of ThreeArgCallbackRunnable ends in
            // onFileReadContent, and kind 2 of ThreeArgRunnable in onFileReadFailed.
            when (result) {
                is UriReadResult.Content -> activity.runOnUiThread(ThreeArgCallbackRunnable(activity, callbackId, result, 2))
                is UriReadResult.Error -> activity.runOnUiThread(ThreeArgRunnable(activity, callbackId, result, 2))
            }
        }

        /** PermissionsResultCallback: result of the permissions asked at launch; the jobs that need them check again. */
        @JvmStatic
        fun onLaunchPermissionsResult(results: Map<String, Boolean>) {
            // Only logged; the page is not told.
            Log.d(TAG, "Launch permissions: $results")
        }

        /** StartPageRunnable(7): loads the start page, with the page-load timeout armed and the bridge gate told first. */
        @JvmStatic
        fun loadStartPage(activity: WebViewActivity, url: String) {
            // Removing before posting keeps a single pending timeout, even if the start page is
            // loaded again.
            activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeoutRunnable)
            activity.pageLoadHandler.postDelayed(activity.pageLoadTimeoutRunnable, PAGE_LOAD_TIMEOUT_MS)
            // The gate learns the URL before loading starts, so the first page's bridge calls are
            // judged against it.
            activity.bridgeGate.onMainFrameUrl(url)
            activity.webView.loadUrl(url)
        }

        /** ThreeArgRunnable(1): a download failed. */
        @JvmStatic
        fun onDownloadFailed(activity: WebViewActivity, fileName: String, e: Exception) {
            // The exception is logged with the file name; the toast shows only the name.
            Log.e(TAG, "Download of $fileName failed", e)
            Toast.makeText(activity, activity.getString(R.string.download_failed, fileName), Toast.LENGTH_SHORT).show()
            // The page gets the file name, false and the error message.
            activity.androidApi.onDownloadResult(fileName, false, e.message ?: "download_failed")
        }

        /** ThreeArgRunnable(2): a picked document could not be read. */
        @JvmStatic
        fun onFileReadFailed(activity: WebViewActivity, callbackId: String, result: UriReadResult.Error) {
            // The page gets no text and the error message.
            activity.androidApi.onFilePicked(callbackId, null, result.message)
        }

        /** ThreeArgRunnable(3): a photo could not be taken or encoded. */
        @JvmStatic
        fun onCaptureFailed(activity: WebViewActivity, callbackId: String, error: Throwable) {
            // The page gets a failed result with the error message, or "capture_failed" when there
            // is none.
            Log.e(TAG, "Photo capture failed", error)
            activity.androidApi.onCameraResult(callbackId, false, null, error.message ?: "capture_failed")
        }

        /** ThreeArgCallbackRunnable(2): a picked document's text. */
        @JvmStatic
        fun onFileReadContent(activity: WebViewActivity, callbackId: String, result: UriReadResult.Content) {
            // The page gets the text and no error.
            activity.androidApi.onFilePicked(callbackId, result.text, null)
        }

        /** ThreeArgCallbackRunnable(3): an error dialog with a title and a message. */
        @JvmStatic
        fun showErrorDialog(activity: WebViewActivity, title: String, message: String) {
            // A dialog cannot be shown on a finishing or destroyed activity, so nothing is shown.
            if (activity.isFinishing || activity.isDestroyed) return
            // Stored so onPageLoadFailed and onDestroy can dismiss it; the OK button only closes
            // it.
            activity.pageErrorDialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        /** ActivityRunnable(1): finishes the task. */
        @JvmStatic
        fun finishTask(activity: WebViewActivity) {
            // Also removes the task from the recent-apps list.
            activity.finishAndRemoveTask()
        }

        /** AdMobSupplier(1): the exit confirmation's confirm. */
        @JvmStatic
        fun finishActivity(activity: WebViewActivity): Any {
            // Unit is returned as Any to fit the supplier's signature.
            activity.finish()
            return Unit
        }

        /** AndroidApiSupplier(2): the no-internet dialog's retry; the dialog stays while offline. */
        @JvmStatic
        fun retryAfterNoInternet(activity: WebViewActivity): Any {
            // While still offline the tap does nothing and the dialog stays.
            if (activity.isNetworkConnected()) {
                activity.noInternetDialog?.dismiss()
                activity.noInternetDialog = null
                // Online again: the dialog is closed and the current page reloaded.
                activity.webView.reload()
            }
            // Unit is returned as Any to fit the supplier's signature.
            return Unit
        }

        /** ConsentCallbackAdapter: answer of the geolocation prompt, never remembered. */
        @JvmStatic
        fun onGeolocationPermissionsResult(activity: WebViewActivity, results: Map<String, Boolean>) {
            // Nothing to answer if no prompt waits.
            val callback = activity.pendingGeolocationCallback ?: return
            val origin = activity.pendingGeolocationOrigin
            // Both fields are cleared before the callback runs, so the prompt is answered once.
            activity.pendingGeolocationCallback = null
            activity.pendingGeolocationOrigin = null
            // Granted if any asked permission was granted or location access is already held; with
            // fine denied and coarse granted the page gets location. The false means the WebView
            // asks again next time.
            callback.invoke(origin, results.values.any { it } || activity.hasLocationPermission(), false)
        }

        /** PageSupplier(3): runs the camera work that waited for the CAMERA grant. */
        @JvmStatic
        fun runPendingCameraRequest(activity: WebViewActivity): Any {
            // Nothing waits, so nothing is done.
            val (callbackId, front) = activity.pendingCameraRequest ?: return Unit
            // Cleared before dispatch, so if the permission was revoked meanwhile, the repeated
            // call can store a new pending request.
            activity.pendingCameraRequest = null
            // A null id is the preview; otherwise the capture is retried with the stored facing.
            if (callbackId == null) activity.startCameraPreview() else activity.capturePhoto(callbackId, front)
            // Unit is returned as Any to fit the supplier's signature.
            return Unit
        }

        /** ViewClickHandler(1); see [runScheduledTask]. */
        @JvmStatic
        fun onViewClicked(view: View, activity: WebViewActivity) = Unit

        /** ViewToggleSupplier(0); see [runScheduledTask]. */
        @JvmStatic
        fun initOnCreate(activity: WebViewActivity): Any = Unit

        /** WebViewCallableTask(0); see [runScheduledTask]. */
        @JvmStatic
        fun runCallbackAction(activity: WebViewActivity): Any = Unit

        /** WebViewCallback(0): the document chosen for writeFile. */
        @JvmStatic
        fun onDocumentResult(activity: WebViewActivity, uri: Uri?) {
            // Without a waiting write, a stray result is ignored.
            val (callbackId, content) = activity.pendingFileWrite ?: return
            activity.pendingFileWrite = null
            // A dismissed save screen reports "cancelled" to the page.
            if (uri == null) {
                activity.androidApi.onFileWritten(callbackId, false, "cancelled")
                return
            }
            // The write runs on a new thread; DocumentWorkerRunnable with kind 2 ends in
            // onUriSelected with the stored content.
            Thread(DocumentWorkerRunnable(activity, uri, callbackId, content, 2)).start()
        }

        /** WebViewCallback(1): answer of the page's camera/microphone request. */
        @JvmStatic
        fun onPermissionsRequestResult(activity: WebViewActivity, results: Map<String, Boolean>) {
            // Without a pending request, a stray result is ignored.
            val request = activity.pendingWebPermissionRequest ?: return
            activity.pendingWebPermissionRequest = null
            // The result map is only logged; the check below reads the permissions as they are
            // now.
            Log.d(TAG, "Web permission results: $results")
            // A camera or microphone resource is kept only if its permission is held now.
            // Resources with no matching Android permission pass through as granted.
            val granted = request.resources.filter { resource ->
                val permission = when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                    else -> null
                }
                permission == null ||
                    ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
            }
            // An empty list denies the whole request; otherwise only the granted resources are
            // given.
            if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
        }

        /** WebViewCallback.invoke: back closes full-screen video, then the popup, then goes back, then asks to exit. */
        @JvmStatic
        fun handleBackPress(activity: WebViewActivity, callback: OnBackPressedCallback): Any {
            // Read once so the popup checks below use the same value.
            val popup = activity.popupWebView
            when {
                // Full-screen video comes first, then the popup's own history, then closing the
                // popup.
                activity.customVideoView != null -> activity.hideCustomView()
                popup != null -> if (popup.canGoBack()) popup.goBack() else activity.closePopupWebView()
                // Then the main page's history.
                activity.webView.canGoBack() -> activity.webView.goBack()
                else -> {
                    // With nothing left to go back to, an exit confirmation is shown;
                    // AdMobSupplier with kind 1 is its confirm and ends in finishActivity.
                    @Suppress("UNCHECKED_CAST")
                    IosDialogHelper.showExitConfirmation(activity, AdMobSupplier(1, activity) as () -> Unit)
                }
            }
            // Unit is returned as Any to fit the callback's signature.
            return Unit
        }

        /** WebViewConsumer(0); see [runScheduledTask]. */
        @JvmStatic
        fun onUriResult(activity: WebViewActivity, uri: Uri?) = Unit

        /** WebViewConsumer(1): the file chooser's answer, delivered once. */
        @JvmStatic
        fun handleActivityResult(activity: WebViewActivity, result: ActivityResult) {
            // Both fields are read and cleared first, so the callback is answered once and a later
            // chooser starts clean.
            val callback = activity.filePathCallback
            val capture = activity.pendingWebCaptureFile
            activity.filePathCallback = null
            activity.pendingWebCaptureFile = null
            // Any result other than RESULT_OK counts as cancelled.
            val ok = result.resultCode == Activity.RESULT_OK
            val data = result.data
            val clip = data?.clipData
            // A multi-select result (clipData) wins over the single data URI.
            val picked: Array<Uri?>? = when {
                !ok -> null
                // Every selected item becomes one entry.
                clip != null && clip.itemCount > 0 -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                // Otherwise a single picked URI.
                data?.data != null -> arrayOf(data.data)
                else -> null
            }
            // Without a picked document, a photo taken through the chooser's camera entry is the answer.
            val uris = picked ?: capture?.takeIf { ok && it.length() > 0 }?.let {
                // The capture file returns as a FileProvider URI the WebView can read; the file is
                // kept, since the page still has to read it.
                arrayOf<Uri?>(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", it))
            }
            // The capture file is deleted when a document was picked or nothing usable came back,
            // and kept only when its URI is returned.
            if (picked != null || uris == null) capture?.delete()
            // A null value tells the WebView that the chooser was cancelled.
            callback?.onReceiveValue(uris)
        }

        /** WebViewDeferredRunnable(0); see [runScheduledTask]. */
        @JvmStatic
        fun runDeferredTask(activity: WebViewActivity) = Unit

        /** WebViewDeferredRunnable(1); see [runScheduledTask]. */
        @JvmStatic
        fun runDeferredFollowUp(activity: WebViewActivity) = Unit

        /** WebViewJsonHandler.onResult: the camera app's answer for a back-camera photo. */
        @JvmStatic
        fun onTakePictureResult(activity: WebViewActivity, success: Boolean) {
            // Without a pending photo, a stray result is ignored.
            val (callbackId, file) = activity.pendingPhoto ?: return
            activity.pendingPhoto = null
            if (success) {
                // Reading and encoding go on in deliverPhotoFile.
                activity.deliverPhotoFile(callbackId, file)
            } else {
                // A cancelled or failed camera app leaves no file behind, and the page gets
                // "cancelled".
                file.delete()
                activity.androidApi.onCameraResult(callbackId, false, null, "cancelled")
            }
        }

        /** WebViewJsonHandler.invoke: the ads bridge's events go to the page. */
        @JvmStatic
        fun sendAdEventToPage(activity: WebViewActivity, event: String, data: JSONObject): Any {
            // The event is forwarded unchanged.
            activity.androidApi.emit(event, data)
            // Unit is returned as Any to fit the handler's signature.
            return Unit
        }

        /** WebViewLaunchRunnable(0); see [runScheduledTask]. */
        @JvmStatic
        fun runDeferredCreateAction(activity: WebViewActivity) = Unit

        /** WebViewLaunchRunnable(1): before Android 10, Downloads needs the storage permission; asked at launch. */
        @JvmStatic
        fun requestStoragePermissionAtLaunch(activity: WebViewActivity) {
            // Android 10 and later save through MediaStore and need no storage permission.
            val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(activity, storage) != PackageManager.PERMISSION_GRANTED
            ) {
                // The answer is only logged; a save without the permission fails and is reported
                // then.
                activity.launchPermissionsLauncher.launch(arrayOf(storage))
            }
        }

        /** WebViewListener(0): answer of the page's requestPermission. */
        @JvmStatic
        fun onPermissionResult(activity: WebViewActivity, granted: Boolean) {
            // Without a pending request, a stray result is ignored.
            val (permission, callbackId) = activity.pendingPermission ?: return
            // Cleared before answering, so the answer goes out once.
            activity.pendingPermission = null
            activity.androidApi.onPermissionResult(callbackId, permission, granted)
        }

        /** WebViewListener(1): answer of the page's requestPermissions. */
        @JvmStatic
        fun onPermissionsResult(activity: WebViewActivity, results: Map<String, Boolean>) {
            // Without a pending id, a stray result is ignored.
            val callbackId = activity.pendingPermissionsCallbackId ?: return
            // Cleared before answering, so the answer goes out once.
            activity.pendingPermissionsCallbackId = null
            activity.androidApi.onPermissionsResult(callbackId, results)
        }

        /** WebViewListener as insets listener: pads the content below the system bars and sizes the scrims. */
        @JvmStatic
        fun applyWindowInsets(activity: WebViewActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Only system bars count; the keyboard and display cutouts do not add padding here.
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            activity.systemBarInsets = bars
            activity.lastTopBarInset = bars.top
            activity.lastBottomBarInset = bars.bottom
            // The toolbar is measured only while visible; otherwise the height is 0.
            activity.topActionBarHeight =
                activity.findViewById<View?>(R.id.toolbar)?.takeIf { it.visibility == View.VISIBLE }?.height ?: 0
            // Scrims and padding are updated from the same insets, so they always agree.
            activity.applySystemBarScrims(bars.top, bars.bottom)
            activity.applyContentPadding()
            // Posted so the banner moves after this layout pass; InsetsOrFadeRunnable with kind 5
            // ends in applyBannerInsets.
            view.post(InsetsOrFadeRunnable(5, activity))
            // Consuming the insets keeps child views from applying them a second time on top of
            // this padding.
            return WindowInsetsCompat.CONSUMED
        }

        /** WebViewNamedRunnable(0): a download started. */
        @JvmStatic
        fun onDownloadStarted(activity: WebViewActivity, fileName: String) {
            // The toast shows the file name.
            Toast.makeText(activity, activity.getString(R.string.download_started, fileName), Toast.LENGTH_SHORT).show()
        }

        /** WebViewNamedRunnable(1): applies a screen.orientation.lock() type. */
        @JvmStatic
        fun applyOrientationLock(activity: WebViewActivity, type: String) {
            // An unknown type returns early and leaves the orientation as it was.
            activity.requestedOrientation = webOrientationToActivity(type) ?: return
        }

        /** WebViewRefreshCallback.onResult: the CAMERA answer for waiting camera work. */
        @JvmStatic
        fun onCameraPermissionResult(activity: WebViewActivity, granted: Boolean) {
            // Granted: the waiting work runs again and now finds the permission held.
            if (granted) {
                runPendingCameraRequest(activity)
                return
            }
            // Denied: the waiting request is removed, and its page callback gets
            // "permission_denied".
            val (callbackId, _) = activity.pendingCameraRequest ?: return
            activity.pendingCameraRequest = null
            // A null id was the preview, so the preview result reports the denial.
            if (callbackId == null) {
                activity.androidApi.onCameraPreviewResult(false, false, "permission_denied")
            } else {
                activity.androidApi.onCameraResult(callbackId, false, null, "permission_denied")
            }
        }

        /** WebViewRefreshCallback: a pull refreshes only when nothing above can scroll or claims the touch. */
        @JvmStatic
        fun canChildScrollUp(activity: WebViewActivity, parent: SwipeRefreshLayout, child: View?): Boolean =
            !parent.isEnabled ||
                activity.pullRefreshBlocked ||
                activity.webView.scrollY > 0 ||
                activity.webView.canScrollVertically(-1) ||
                activity.customVideoView != null ||
                activity.popupWebView != null ||
                child?.canScrollVertically(-1) == true

        /** WebViewRefreshHandler.onResult: the document picked for pickFile. */
        @JvmStatic
        fun onFilePickerResult(activity: WebViewActivity, uri: Uri?) {
            // Without a pending id, a stray result is ignored.
            val callbackId = activity.pendingFilePickId ?: return
            activity.pendingFilePickId = null
            // A dismissed picker reports "cancelled" to the page.
            if (uri == null) {
                activity.androidApi.onFilePicked(callbackId, null, "cancelled")
                return
            }
            // The read runs on a new thread; a null content makes onUriSelected read and not
            // write.
            Thread(DocumentWorkerRunnable(activity, uri, callbackId, null, 2)).start()
        }

        /** WebViewRefreshHandler.onRefresh: pull to refresh. */
        @JvmStatic
        fun onSwipeRefresh(activity: WebViewActivity) {
            // When offline and the option is on, the spinner stops and the dialog shows instead of
            // a reload.
            if (activity.displayConfig.noInternetDialog && !activity.isNetworkConnected()) {
                activity.swipeRefreshLayout.isRefreshing = false
                activity.showNoInternetDialog()
                return
            }
            // Otherwise the current page reloads.
            activity.webView.reload()
        }

        /**
         * WebViewRunnable(0). This and the other bodies that do nothing belong to dispatcher kinds
         * that no path of the app constructs: the code does not show what their lambdas did.
         */
        @JvmStatic
        fun runScheduledTask(activity: WebViewActivity) = Unit

        /** WebViewRunnable(1); see [runScheduledTask]. */
        @JvmStatic
        fun runScheduledFollowUp(activity: WebViewActivity) = Unit

        /** CameraExecutorSupplier: the executor that camera captures report on. */
        @JvmStatic
        fun newCameraExecutor(): Any = java.util.concurrent.Executors.newSingleThreadExecutor()

        /** WebViewStringRunnable(0): a download was saved. */
        @JvmStatic
        fun onDownloadSaved(activity: WebViewActivity, fileName: String) {
            // The toast shows the file name.
            Toast.makeText(activity, activity.getString(R.string.download_completed, fileName), Toast.LENGTH_SHORT).show()
            // The page gets the file name, true and no error.
            activity.androidApi.onDownloadResult(fileName, true, null)
        }

        /** WebViewStringRunnable(1): the camera gave no photo. */
        @JvmStatic
        fun reportNoPhoto(activity: WebViewActivity, callbackId: String) {
            // The page gets a failed result with "no_photo".
            activity.androidApi.onCameraResult(callbackId, false, null, "no_photo")
        }
    }
}
