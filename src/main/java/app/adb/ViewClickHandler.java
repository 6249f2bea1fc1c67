package app.adb;

import android.view.View;
import android.widget.EditText;

import dev.tvdebloater.adbprobe.MainActivity;

// Click handler that opens a page or sends a line to the shell session.
public final class ViewClickHandler implements View.OnClickListener {
    public final int action;
    public MainActivity activity;
    /**
     * Holds a String page for action 0 and an EditText otherwise; any other type throws
     * ClassCastException.
     */
    public Object payload;

    public ViewClickHandler(int action) { this.action = action; }

    @Override public final void onClick(View v) {
        switch (this.action) {
    // While busy, the page is kept in pageAfterVoice and the worker is cancelled instead of
    // navigating.
    case 0: { String page = (String) payload; if (!activity.jobRunning) activity.showPage(page); else if (activity.activeWorker != null) { activity.pageAfterVoice = page; activity.activeWorker.cancel(); } return; }
    // A newline ends the command. Nothing is sent without an active shell session.
    default: { EditText lineInput = (EditText) payload; String command = lineInput.getText().toString() + "\n"; ShellSession task = activity.activeTask;
                        if (task != null) { ShellTask send = new ShellTask(0); send.activity = activity; send.subject = task; send.item = command; send.skipTitleRead = false; activity.executor.execute(send); } }
        }
    }
}
