// Stands in for androidx.profileinstaller.ProfileInstaller (minified c_2): only the members its install dispatcher calls.
package androidx.profileinstaller;

import android.content.Context;

import java.util.concurrent.Executor;

public class c_2 {
    // The diagnostics callback that reports nothing.
    public static final Object a = null;

    public static void b(Context context, Executor executor, Object diagnostics, boolean forceWriteProfile) {
    }
}
