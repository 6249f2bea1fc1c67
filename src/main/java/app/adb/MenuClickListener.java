/*
 * Click handler for toolbar and menu buttons; the action number picks the response. Actions
 * include: restore the latest change, open the apps menu, show settings, show the bundled sources
 * text, disconnect, open a store page, go back, toggle the input session, or resend to the active
 * shell session.
 */
package app.adb;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class MenuClickListener implements View.OnClickListener {
    public MainActivity activity;
    public final int action;

    public MenuClickListener(int i) {
        this.action = i;
    }

    @Override
    public final void onClick(View view) {
        // Actions 0, 1, 2 and 5 do nothing while jobRunning is set; the others run regardless.
        int i = this.action;
        MainActivity main = this.activity;
        switch (i) {
            case 0:
                if (!main.jobRunning) main.restoreLatest();
                return;
            case 1:
                if (!main.jobRunning) {
                    AlertDialog.Builder builder = new ScrollDialogBuilder(main).setTitle(main.localize("apps"));
                    // The menu has seven entries. MainMenuClickListener(1) receives the tapped
                    // position, so the order here defines what each position means to it.
                    String[] items = new String[]{main.localize("batch_actions"), main.localize("select_all"), main.localize("clear_selection"), main.localize("disabled"), main.localize("removed"), main.localize("app_appearance"), main.localize("cancel")};
                    MainMenuClickListener listener = new MainMenuClickListener(1);
                    listener.activity = main;
                    VarHandle.storeStoreFence();
                    builder.setItems(items, listener).show();
                }
                return;
            case 2:
                if (!main.jobRunning) {
                    main.showPage("settings");
                }
                return;
            case 3: {
                DeviceStore store = MainActivity.appComponent;
                // try-with-resources closes the asset stream. Any failure to open or read it shows
                // a local error instead.
                try (InputStream sources = main.getAssets().open("profile-sources.txt")) {
                    main.showMessage(main.localize("sources"), new String(sources.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception unused) {
                    main.showMessage(main.localize("failed"), main.localize("local_error"));
                }
                return;
            }
            case 4:
                // Teardown runs in this order: disconnect the action executor, reset the data
                // source, set awaitingResult, close the document through closeDocumentAsync, then
                // close the device link.
                main.actionExecutor.disconnect();
                main.dataSource.reset();
                main.awaitingResult = true;
                MainActivity.closeDocumentAsync(main.connection);
                main.deviceLink.close();
                return;
            case 5:
                if (!main.jobRunning) {
                    try {
                        // Opens a fixed store listing in whatever app handles VIEW intents. If no
                        // such app is installed, a no-browser message is shown.
                        main.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.uniremote.ex")));
                    } catch (ActivityNotFoundException unused) {
                        main.showMessage(main.localize("failed"), main.localize("no_browser"));
                    }
                }
                return;
            case 6: {
                DeviceStore store = MainActivity.appComponent;
                // Actions 6 and 8 both go back.
                main.handleBack();
                return;
            }
            case 7: {
                HidSession session = main.client;
                // Works as a toggle: an open session is stopped and the UI refreshed, while a
                // closed or missing session is started.
                if (session != null && session.isOpen()) {
                    main.stopSession();
                    main.refreshUi();
                } else {
                    main.startSession(true);
                }
                return;
            }
            case 8: {
                DeviceStore store = MainActivity.appComponent;
                main.handleBack();
                return;
            }
            default: {
                DeviceStore store = MainActivity.appComponent;
                // Any other action number resends to the active shell session on the background
                // executor. With no active session, the click does nothing.
                ShellSession activeTask = main.activeTask;
                if (activeTask != null) {
                    Executor executor = main.executor;
                    ShellTask task = new ShellTask(0);
                    task.activity = main;
                    task.subject = activeTask;
                    task.item = "";
                    task.skipTitleRead = true;
                    VarHandle.storeStoreFence();
                    executor.execute(task);
                }
                return;
            }
        }
    }
}
