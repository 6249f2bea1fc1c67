/*
 * Copies a field's edited text into MainActivity state, choosing the field by mode. Mode 0 stores
 * the search query and redraws the content, mode 1 stores the shell input draft, and any other
 * mode stores draftText. The before and after callbacks do nothing for any mode. activity must be
 * set before the watcher is attached.
 */
package app.adb;

import android.text.Editable;
import android.text.TextWatcher;

import dev.tvdebloater.adbprobe.MainActivity;

public final class FieldTextWatcher implements TextWatcher {
    public final int mode;
    public MainActivity activity;

    public FieldTextWatcher(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                activity.searchQuery = s.toString();
                // Redraws after the query is stored, so rendering sees the new text on every
                // keystroke.
                activity.renderContent(activity.contentContainer);
                return;
            case 1:
                this.activity.shellInputDraft = s.toString();
                return;
            default:
                this.activity.draftText = s.toString();
                return;
        }
    }

    private final void handleBeforeText(CharSequence s, int start, int count, int after) {
    }

    private final void handleBeforeTextAlt(CharSequence s, int start, int count, int after) {
    }

    private final void handleTextChanged(CharSequence s, int start, int before, int count) {
    }

    private final void handleAfterText(Editable s) {
    }

    private final void handleAfterTextAlt(Editable s) {
    }

    private final void handleAfterTextExtra(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (mode) {
            default:
                return;
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
            default:
                return;
        }
    }
}
