/*
 * Moves one file between the device and a content Uri over an AdbConnection: kind 0 uploads the
 * Uri's content to the device path, and any other kind downloads the device path into the Uri.
 * While a transfer runs, the open local stream is kept in activity.connection and is cleared again
 * on success and on failure. Both kinds return the localized "saved" text when they finish.
 */
package app.adb;

import android.net.Uri;

import app.ThrowHelper;

import app.devicestore.DeviceStore;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.VarHandle;

import org.json.JSONException;

public final class FileTransferTask implements FileOperation {
    public MainActivity activity;
    public String path;
    public Uri uri;
    /**
     * Selects the direction once, at construction: 0 uploads, anything else downloads.
     */
    public final int kind;

    public FileTransferTask(final int kind) {
        this.kind = kind;
    }

    @Override
    public final String fetch(final AdbConnection commandChannel) throws IOException, JSONException {
        switch (this.kind) {
            case 0: {
                final MainActivity activity = this.activity;
                final Uri uri = this.uri;
                final String path = this.path;
                final DeviceStore appComponent = MainActivity.appComponent;
                try {
                    final InputStream openInputStream = activity.getContentResolver().openInputStream(uri);
                    try {
                        // openInputStream can return null for some providers; that is turned into
                        // an IOException.
                        if (openInputStream == null) {
                            throw new IOException();
                        }
                        activity.connection = openInputStream;
                        activity.logStore.uploadFile(commandChannel, path, openInputStream);
                    } catch (final Throwable t) {
                        if (openInputStream != null) {
                            try {
                                openInputStream.close();
                            } catch (final Throwable t2) {
                                t.addSuppressed(t2);
                            }
                        }
                        throw t;
                    }
                    openInputStream.close();
                    activity.connection = null;
                    return activity.localize("saved");
                } catch (final Throwable t3) {
                    activity.connection = null;
                    throw t3;
                }
            }
            default: {
                final MainActivity activity2 = this.activity;
                final String path2 = this.path;
                final Uri uri2 = this.uri;
                final DeviceStore appComponent2 = MainActivity.appComponent;
                final ListingTask listingTask = new ListingTask(2);
                listingTask.path = path2;
                VarHandle.storeStoreFence();
                // ListingTask(2) fetches the remote entry's details, with a 120000 ms (two-minute)
                // timeout.
                final FileEntry toggleState = (FileEntry) commandChannel.runSyncCommand(120000L, listingTask);
                // A mode of 0 or a directory is rejected before the Uri is opened, so the local
                // file is left untouched.
                if (toggleState.mode() == 0 || toggleState.isDirectory()) {
                    ThrowHelper.throwIoUnchecked("FILE_MISSING");
                    return null;
                }
                try {
                    // Mode "wt" truncates the target, so old content longer than the new file does
                    // not remain.
                    final OutputStream openOutputStream = activity2.getContentResolver().openOutputStream(uri2, "wt");
                    try {
                        if (openOutputStream == null) {
                            throw new IOException();
                        }
                        activity2.connection = openOutputStream;
                        final EventDbTask syncCommand = new EventDbTask(3);
                        syncCommand.target = path2;
                        syncCommand.state = openOutputStream;
                        VarHandle.storeStoreFence();
                        // The byte count returned by EventDbTask(3) must equal the size from the
                        // listing; for example, 4000 bytes copied against a listed 4096 throws
                        // POSTCONDITION.
                        if (((Long) commandChannel.runSyncCommand(120000L, syncCommand)).longValue() != toggleState.size()) {
                            throw new IOException("POSTCONDITION");
                        }
                    } catch (final Throwable t4) {
                        if (openOutputStream != null) {
                            try {
                                openOutputStream.close();
                            } catch (final Throwable t5) {
                                t4.addSuppressed(t5);
                            }
                        }
                        throw t4;
                    }
                    openOutputStream.close();
                    activity2.connection = null;
                    return activity2.localize("saved");
                } catch (final Throwable t6) {
                    activity2.connection = null;
                    throw t6;
                }
            }
        }
    }
}
