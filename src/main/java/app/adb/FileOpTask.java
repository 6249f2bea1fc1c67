/*
 * Runs one file-system action on an open AdbConnection through
 * activity.logStore.performFileAction. Action 0 creates a directory at item, and any other code
 * deletes the file at item. Both return the localized completed text.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;

import org.json.JSONException;

public final class FileOpTask implements FileOperation {
        public final int action;
        public MainActivity activity;
        public String item;

        public FileOpTask(int action) {
            this.action = action;
        }

        @Override
        public final String fetch(AdbConnection conn) throws IOException, JSONException {
            String returnValue;
            switch (action) {
                case 0:
                    {
                        activity.logStore.performFileAction(conn, "MKDIR", item, null);
                        // The completed text is built only after performFileAction returns. If
                        // that call throws an IOException or JSONException, the exception
                        // propagates to the caller of fetch, and no text is produced.
                        returnValue = activity.localize("completed", 1);
                    }
                    break;
                default:
                    {
                        activity.logStore.performFileAction(conn, "DELETE_FILE", item, null);
                        returnValue = activity.localize("completed", 1);
                    }
                    break;
            }
            return returnValue;
        }
    }
