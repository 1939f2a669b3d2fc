/*
 * Runs one of eight actions chosen by kind, casting target to the type that action needs. Any kind
 * outside 0 to 6 falls to the print write-result branch. A target of the wrong type for its kind
 * fails with ClassCastException when run.
 */
package androidx.activity

import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.DeferrableSurfaces
import androidx.camera.core.impl.DeferrableSurfacesTarget
import androidx.camera.core.processing.SurfaceEdge

import com.lorradex.kaijubreach.AdMobBridge
import com.lorradex.kaijubreach.WebViewActivity

/**
 * Runnable that performs one of several small actions on [target]; [kind] selects which one.
 */
class DispatchRunnable(val kind: Int, val target: Any) : Runnable {

    override fun run() {
        when (kind) {
            0 -> try {
                // Only two failures are tolerated here, each matched by its exact message text.
                // Any other exception propagates, as does either type with a different or null
                // message.
                ComponentActivity.`access$onBackPressed$s1027565324`(target as ComponentActivity)
            } catch (iae: IllegalStateException) {
                // Back pressed after the state was saved: ignored.
                val msg = iae.message
                // The match is by string equality, so a reworded platform message is rethrown.
                if (msg != "Can not perform this action after onSaveInstanceState") throw iae
            } catch (npe: NullPointerException) {
                // Fragment host without a handler: ignored.
                val msg = npe.message
                // The same exact-message rule applies to the null-pointer case.
                if (msg != "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference") {
                    throw npe
                }
            }
            1 -> DeferrableSurfaces.b(target as DeferrableSurfacesTarget)
            2 -> SurfaceEdge.a(target as SurfaceEdge)
            3 -> (target as DeferrableSurface).decrementUseCount()
            4 -> (target as AdMobBridge).initializeFromJs()
            5 -> WebViewActivity.applyOnCreateLayout(target as FrameLayout)
            6 -> {
                // Collapses the toolbar's expanded action view, if there is one.
                val expandedItem = (target as Toolbar).mExpandedMenuPresenter?.mCurrentExpandedItem
                // Nothing happens when the toolbar has no expanded-menu presenter, as well as when
                // no item is expanded.
                expandedItem?.collapseActionView()
            }
            else -> (target as PrintDocumentAdapter.WriteResultCallback).onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
}
