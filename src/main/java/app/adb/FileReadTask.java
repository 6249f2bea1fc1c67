package app.adb;

import java.io.FileInputStream;
import java.io.IOException;

public final class FileReadTask implements ResponseParser {
    public final int kind;
    public String stream;
    public FileInputStream path;
    public FileReadTask(int kind) { this.kind = kind; }
    @Override public final Object parse(Reader reader) throws IOException {
        switch (kind) {
        // Both kinds do the same thing: push path to the remote file named by stream.
        case 0:
            return reader.push(stream, path);
        default:
            return reader.push(stream, path);
        }
    }
}
