// Stand-in for a minified CameraX-internal type, only cast to in androidx.activity.DispatchRunnable kind 1.
package c5;

public final class a_2 {
}
