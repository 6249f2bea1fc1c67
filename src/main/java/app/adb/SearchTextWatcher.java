/*
 * Mirrors the text of one input field into activity.commandHistory under the field's key on each
 * change, replacing the earlier value; the other two callbacks do nothing.
 */
package app.adb;

import android.text.Editable;
import android.text.TextWatcher;

import dev.tvdebloater.adbprobe.MainActivity;

public final class SearchTextWatcher implements TextWatcher {
    public String key;
    public MainActivity activity;

    @Override
    public final void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
        // onTextChanged already carries the complete new text, so storing it here keeps the map
        // current after every edit.
        this.activity.commandHistory.put(this.key, charSequence.toString());
    }

    @Override
    public final void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
    }
}
