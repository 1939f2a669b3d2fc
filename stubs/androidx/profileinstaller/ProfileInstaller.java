// Stands in for androidx.profileinstaller.ProfileInstaller: only the members its install dispatcher calls.
package androidx.profileinstaller;

import android.content.Context;

import java.util.concurrent.Executor;

public class ProfileInstaller {
    // The diagnostics callback that reports nothing.
    public static final Object EMPTY_DIAGNOSTICS = null;

    public static void writeProfile(Context context, Executor executor, Object diagnostics, boolean forceWriteProfile) {
    }
}
