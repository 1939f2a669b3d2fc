/*
 * Builds two modal alerts from one shared layout, dialog_ios_alert: a no-internet notice with a
 * single retry button, and an exit confirmation with cancel and confirm buttons. Each method
 * inflates the layout and lets applyIosTheme recolor it for day or night mode. It then shows one
 * button container, hides the other and plays the same scale-and-fade entry animation. Both
 * methods return early when the activity is finishing or destroyed.
 */
package com.lorradex.kaijubreach

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import android.view.animation.OvershootInterpolator

internal object IosDialogHelper {

    /**
     * Returns null without showing anything when the activity is going away, and otherwise returns
     * the shown dialog. The retry click only calls onRetry and never dismisses, so the caller must
     * keep this reference and dismiss the dialog itself.
     */
    fun showNoInternet(activity: Activity, onRetry: () -> Unit): Dialog? {
        if (activity.isFinishing || activity.isDestroyed) return null
        val dialog = Dialog(activity)
        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null)
        applyIosTheme(view, activity)
        dialog.setContentView(view)
        dialog.window?.apply {
            // A transparent window background lets the themed drawable set by applyIosTheme show
            // without the default dialog frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.45f)
        }
        val title = view.findViewById<TextView>(R.id.ios_dialog_title)!!
        val message = view.findViewById<TextView>(R.id.ios_dialog_message)!!
        val twoBtns = view.findViewById<View>(R.id.ios_two_buttons_container)!!
        val singleBtn = view.findViewById<TextView>(R.id.ios_button_single)!!
        title.setText(R.string.ios_dialog_no_internet_title)
        message.setText(R.string.ios_dialog_no_internet_message)
        twoBtns.visibility = View.GONE
        singleBtn.visibility = View.VISIBLE
        singleBtn.setText(R.string.ios_dialog_retry)
        singleBtn.setOnClickListener { onRetry() }
        // Neither a back press nor an outside touch closes this alert, so retry is the only way
        // out.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The view starts at 88% size and fully transparent; the animation below grows it to full
        // size and opacity over 220 ms, and the overshoot interpolator briefly carries the scale
        // past 1 before it settles.
        view.scaleX = 0.88f
        view.scaleY = 0.88f
        view.alpha = 0f
        dialog.show()
        view.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(220)
            .setInterpolator(OvershootInterpolator(1.1f))
            .start()
        return dialog
    }

    /**
     * Unlike showNoInternet, this never calls setCancelable(false), so the dialog stays cancelable
     * by back press, and it returns nothing to the caller.
     */
    fun showExitConfirmation(activity: Activity, onConfirmExit: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null)
        applyIosTheme(view, activity)
        dialog.setContentView(view)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.45f)
        }
        val title = view.findViewById<TextView>(R.id.ios_dialog_title)!!
        val message = view.findViewById<TextView>(R.id.ios_dialog_message)!!
        val twoBtns = view.findViewById<View>(R.id.ios_two_buttons_container)!!
        val singleBtn = view.findViewById<View>(R.id.ios_button_single)!!
        val btnCancel = view.findViewById<TextView>(R.id.ios_button_cancel)!!
        val btnConfirm = view.findViewById<TextView>(R.id.ios_button_confirm)!!
        title.setText(R.string.ios_dialog_exit_title)
        message.setText(R.string.ios_dialog_exit_message)
        twoBtns.visibility = View.VISIBLE
        singleBtn.visibility = View.GONE
        btnCancel.setText(R.string.ios_dialog_cancel)
        btnConfirm.setText(R.string.ios_dialog_exit)
        btnCancel.setOnClickListener { dismissDialog(dialog, it) }
        btnConfirm.setOnClickListener { dismissAndConfirmExit(dialog, onConfirmExit, it) }
        view.scaleX = 0.88f
        view.scaleY = 0.88f
        view.alpha = 0f
        dialog.show()
        view.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(220)
            .setInterpolator(OvershootInterpolator(1.1f))
            .start()
    }

    private fun applyIosTheme(view: View, activity: Activity) {
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits; any other value than
        // UI_MODE_NIGHT_YES, including undefined, takes the light branch.
        val isDark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val title = view.findViewById<TextView>(R.id.ios_dialog_title)!!
        val message = view.findViewById<TextView>(R.id.ios_dialog_message)!!
        val dividerH = view.findViewById<View>(R.id.ios_divider_horizontal)!!
        // The vertical divider and the button views are looked up nullably and recolored with safe
        // calls, so a missing one is skipped instead of throwing.
        val dividerV = view.findViewById<View>(R.id.ios_divider_vertical)
        val cancel = view.findViewById<TextView>(R.id.ios_button_cancel)
        val confirm = view.findViewById<TextView>(R.id.ios_button_confirm)
        val single = view.findViewById<TextView>(R.id.ios_button_single)
        if (isDark) {
            view.setBackgroundResource(R.drawable.bg_ios_dialog_dark)
            title.setTextColor(Color.WHITE)
            message.setTextColor(Color.parseColor("#D1D1D6"))
            dividerH.setBackgroundColor(Color.parseColor("#38FFFFFF"))
            dividerV?.setBackgroundColor(Color.parseColor("#38FFFFFF"))
            cancel?.setTextColor(Color.parseColor("#0A84FF"))
            confirm?.setTextColor(Color.parseColor("#FF453A"))
            single?.setTextColor(Color.parseColor("#0A84FF"))
        } else {
            view.setBackgroundResource(R.drawable.bg_ios_dialog_light)
            title.setTextColor(Color.BLACK)
            message.setTextColor(Color.parseColor("#4A4A4E"))
            dividerH.setBackgroundColor(Color.parseColor("#28000000"))
            dividerV?.setBackgroundColor(Color.parseColor("#28000000"))
            cancel?.setTextColor(Color.parseColor("#007AFF"))
            confirm?.setTextColor(Color.parseColor("#FF3B30"))
            single?.setTextColor(Color.parseColor("#007AFF"))
        }
    }

    @JvmStatic
    fun dismissDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    @JvmStatic
    fun dismissAndConfirmExit(dialog: Dialog, action: () -> Unit, view: View) {
        // Dismissing first closes the dialog window before the action runs, since the action may
        // finish the activity that owns it.
        dialog.dismiss()
        action()
    }
}
