// Stands in for androidx.webkit.WebViewAssetLoader: routes https requests by authority and path prefix to handlers, such as the app's assets.
package androidx.webkit;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class WebViewAssetLoader {
    // The routes, in the order they are tried.
    public final List<PathMatcher> pathMatchers;

    WebViewAssetLoader(List<PathMatcher> routes) {
        pathMatchers = routes;
    }

    /** One route: requests to the authority whose path starts with the prefix go to the handler. */
    public static final class PathMatcher {
        public final String authority;
        public final String pathPrefix;
        public final PathHandler handler;

        PathMatcher(String authority, String pathPrefix, PathHandler handler) {
            this.authority = authority;
            this.pathPrefix = pathPrefix;
            this.handler = handler;
        }
    }

    public interface PathHandler {
        /** The response for the path after the route's prefix, or null when there is none. */
        WebResourceResponse handle(String path);
    }

    /** Serves files from the app's assets, typed by their extension. */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            InputStream stream;
            try {
                stream = context.getAssets().open(path);
            } catch (IOException e) {
                return null;
            }
            return new WebResourceResponse(mimeType(path), null, stream);
        }

        private static String mimeType(String path) {
            String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
            switch (extension) {
                case "html":
                case "htm":
                    return "text/html";
                case "js":
                case "mjs":
                    return "text/javascript";
                case "css":
                    return "text/css";
                case "json":
                    return "application/json";
                case "svg":
                    return "image/svg+xml";
                case "webp":
                    return "image/webp";
                case "wasm":
                    return "application/wasm";
                case "woff":
                    return "font/woff";
                case "woff2":
                    return "font/woff2";
                case "ttf":
                    return "font/ttf";
                case "mp3":
                    return "audio/mpeg";
                case "mp4":
                    return "video/mp4";
                case "pdf":
                    return "application/pdf";
                default:
                    // png, jpg, gif, txt, xml and the like.
                    return URLConnection.guessContentTypeFromName(path);
            }
        }
    }

    /** Collects the routes; they all serve the default domain, appassets.androidplatform.net. */
    public static final class Builder {
        private final List<PathMatcher> routes = new ArrayList<>();

        public Builder addPathHandler(String pathPrefix, PathHandler handler) {
            routes.add(new PathMatcher("appassets.androidplatform.net", pathPrefix, handler));
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(routes);
        }
    }
}
