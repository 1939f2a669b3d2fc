// Stands in for androidx.core.app.ActivityRecreator: only the reflective handles and callbacks its recreate dispatcher reads; none is looked up here, so that path falls back to a plain recreate.
package androidx.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityRecreator {
    public static Handler mainHandler;
    public static Method requestRelaunchActivityMethod;
    public static Method performStopActivity3ParamsMethod;
    public static Method performStopActivity2ParamsMethod;
    public static Field tokenField;
    public static Field mainThreadField;

    public static final class LifecycleCheckCallbacks implements Application.ActivityLifecycleCallbacks {
        public LifecycleCheckCallbacks(Activity activity) {
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
