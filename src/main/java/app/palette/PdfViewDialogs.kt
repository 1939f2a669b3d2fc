package app.palette

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The "more" button of the viewer's own toolbar: go to page, night mode, and the file actions
 * that are set (share, save, print).
 */
class ToolbarButtonListener(private val view: PdfView, private val button: ImageButton) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (view.pageCount == 0) return
        val menu = PopupMenu(view.context, button)
        menu.menu.add(0, 1, 0, R.string.kpv_go_to_page)
        menu.menu.add(0, 2, 1, R.string.pdf_reader_display_mode).apply { isCheckable = true; isChecked = view.isNightModeState }
        val file = view.documentFile
        if (file != null) {
            if (view.onShare != null) menu.menu.add(1, 3, 2, R.string.pdf_do_share)
            if (view.onSave != null) menu.menu.add(1, 4, 3, R.string.pdf_do_save)
            if (view.onPrint != null) menu.menu.add(1, 5, 4, R.string.pdf_do_print)
        }
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> view.showGoToPageDialog()
                2 -> view.setNight(!view.isNightModeState)
                3 -> file?.let { view.onShare?.invoke(it) }
                4 -> file?.let { view.onSave?.invoke(it) }
                5 -> file?.let { view.onPrint?.invoke(it) }
            }
            true
        }
        menu.show()
    }
}

/**
 * Slider to text field: the slider is zero-based, the field one-based. [guard] is set while one
 * of the two updates the other, so the change does not echo back.
 */
class PageSeekListener(private val guard: Ref.IntRef, private val editText: EditText) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (guard.element != 0) return
        guard.element = 1
        editText.setText((progress + 1).toString())
        editText.setSelection(editText.text.length)
        guard.element = 0
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}

/** Text field to slider: a valid page number moves the slider, clamped to the pages. */
class PageTextWatcher(private val guard: Ref.IntRef, private val view: PdfView, private val slider: SeekBar) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (guard.element != 0) return
        val page = s?.toString()?.trim()?.toIntOrNull() ?: return
        guard.element = 1
        slider.progress = (page - 1).coerceIn(0, (view.pageCount - 1).coerceAtLeast(0))
        guard.element = 0
    }
}

/** "First" / "Last": goes to [target] and closes the dialog held by [dialogRef]. */
class DialogButtonListener(private val view: PdfView, private val target: Int, private val dialogRef: Ref.ObjectRef<AlertDialog>) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.goToPage(target)
        dialogRef.element?.dismiss()
    }
}

/** Goes to the page typed in [editText] and closes [dialog]; a number outside the pages keeps it open. */
class GoToPageHandler(private val editText: EditText, private val view: PdfView, private val dialog: AlertDialog) : () -> Unit {
    override fun invoke() {
        val page = editText.text.toString().trim().toIntOrNull()
        if (page == null || page !in 1..view.pageCount) {
            editText.selectAll()
            return
        }
        view.goToPage(page - 1)
        dialog.dismiss()
    }
}

/** The keyboard's Go key runs [action]. */
class EditorActionHandler(private val action: () -> Unit) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_GO) return false
        action()
        return true
    }
}

/**
 * Once shown, the dialog's buttons take the accent colour and "Go" runs [action] instead of
 * closing the dialog, so an invalid number leaves it open.
 */
class ShowDialogListener(private val dialog: AlertDialog, private val view: PdfView, private val action: () -> Unit) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface?) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(view.options.accentColor)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            setTextColor(view.options.accentColor)
            setOnClickListener { action() }
        }
    }
}
