// Stands in for androidx.webkit.WebViewAssetLoader (minified h2.b_2): routes https requests by authority and path prefix to handlers, such as the app's assets.
package h2;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class b_2 {
    // The routes, in the order they are tried.
    public final List<c_2> a;

    b_2(List<c_2> routes) {
        a = routes;
    }

    /** One route: requests to the authority whose path starts with the prefix go to the handler. */
    public static final class c_2 {
        public final String a;
        public final String b;
        public final PathHandler c;

        c_2(String authority, String pathPrefix, PathHandler handler) {
            a = authority;
            b = pathPrefix;
            c = handler;
        }
    }

    public interface PathHandler {
        /** The response for the path after the route's prefix, or null when there is none. */
        WebResourceResponse a(String path);
    }

    /** Serves files from the app's assets, typed by their extension. */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse a(String path) {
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
        private final List<c_2> routes = new ArrayList<>();

        public Builder addPathHandler(String pathPrefix, PathHandler handler) {
            routes.add(new c_2("appassets.androidplatform.net", pathPrefix, handler));
            return this;
        }

        public b_2 build() {
            return new b_2(routes);
        }
    }
}
