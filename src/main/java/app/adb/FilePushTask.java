package app.adb;

import java.io.FileInputStream;
import java.io.IOException;

public final class FilePushTask implements ResponseParser {
    public final int kind;
    public String remotePath;
    public FileInputStream input;
    public FilePushTask(int kind) { this.kind = kind; }
    @Override public final Object parse(Reader reader) throws IOException {
        switch (kind) {
        // Both kinds do the same thing: push input to the remote file named by remotePath.
        case 0:
            return reader.push(remotePath, input);
        default:
            return reader.push(remotePath, input);
        }
    }
}
