package app.adb;

import android.content.DialogInterface;

import java.io.File;

/**
 * The APK install dialog's cancel button (app.adb.ActionTask 4): the APK copied from the phone
 * will not be installed, so its temp file is deleted. kind 0 is the only kind its caller uses.
 */
public final class DialogClickAction implements DialogInterface.OnClickListener {
    public final int kind;
    /** The temp copy of the APK. */
    public File target;

    public DialogClickAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        target.delete();
    }
}
