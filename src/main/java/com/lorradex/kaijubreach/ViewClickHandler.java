/*
 * Click listener shared by five targets, chosen by mode: consent privacy options, a
 * WebViewActivity click, a PDF go-to-page dialog, and the clear-text and password-toggle end icons
 * of a Material text field.
 */
package com.lorradex.kaijubreach;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.palette.PdfView;

import com.google.android.material.textfield.ClearTextEndIconDelegate;
import com.google.android.material.textfield.PasswordToggleEndIconDelegate;

public final class ViewClickHandler implements View.OnClickListener {

    public final int mode;
    public final Object target;

    public ViewClickHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                ((ConsentManager) target).showPrivacyOptions();
                break;
            }
            case 1: {
                WebViewActivity.onViewClicked(v, (WebViewActivity) target);
                break;
            }
            case 2: {
                ((PdfView) target).showGoToPageDialog();
                break;
            }
            case 3: {
                ClearTextEndIconDelegate delegate = (ClearTextEndIconDelegate) target;
                EditText editText = delegate.editText;
                // A delegate without an attached EditText ignores the click.
                if (editText != null) {
                    Editable text = editText.getText();
                    // If the clicked icon holds focus, focus moves back to the field before its
                    // text is cleared.
                    if (v.hasFocus()) {
                        delegate.editText.requestFocus();
                    }
                    if (text != null) {
                        text.clear();
                    }
                    // Refreshed only after the text is cleared, so it sees the new content.
                    delegate.refreshIconState();
                }
                break;
            }
            default: {
                TextView textView = ((PasswordToggleEndIconDelegate) target).editText;
                if (textView != null) {
                    // Only the selection end is saved. It is restored below as a cursor position
                    // unless it is -1, meaning no selection, because swapping the transformation
                    // method can move the cursor.
                    int selStart = textView.getSelectionEnd();
                    TextView tv2 = ((PasswordToggleEndIconDelegate) target).editText;
                    // A field that is not masked becomes masked. A masked field is shown in plain
                    // text by clearing the transformation method.
                    if (tv2 == null || !(tv2.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        ((PasswordToggleEndIconDelegate) target).editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        ((PasswordToggleEndIconDelegate) target).editText.setTransformationMethod(null);
                    }
                    if (selStart >= 0)
                        ((PasswordToggleEndIconDelegate) target).editText.setSelection(selStart);
                    ((PasswordToggleEndIconDelegate) target).refreshIconState();
                }
            }
        }
    }
}
