// Stands in for androidx.activity's EdgeToEdge (SystemBarStyle, enableEdgeToEdge): lays the window out behind scrim-coloured system bars (framework calls of API 30+).
package androidx.activity

import android.view.WindowInsetsController

/** The scrim colour of a system bar and whether its icons are drawn dark (on a light bar). */
class SystemBarStyle private constructor(internal val scrim: Int, internal val lightBar: Boolean) {
    companion object {
        /** Light icons on [scrim]. */
        fun dark(scrim: Int) = SystemBarStyle(scrim, false)

        /** Dark icons on [scrim]; [darkScrim] serves only systems that cannot draw dark icons (before API 23). */
        fun light(scrim: Int, @Suppress("UNUSED_PARAMETER") darkScrim: Int) = SystemBarStyle(scrim, true)
    }
}

fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
    window.decorView // the insets controller exists once the decor view does
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = statusBarStyle.scrim
    window.navigationBarColor = navigationBarStyle.scrim
    val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
    window.insetsController?.setSystemBarsAppearance(
        (if (statusBarStyle.lightBar) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0) or
            (if (navigationBarStyle.lightBar) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0),
        lightBars,
    )
}
