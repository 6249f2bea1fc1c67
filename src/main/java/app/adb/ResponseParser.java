package app.adb;

import java.io.IOException;

/** Runs one exchange over a "sync:" stream; AdbConnection.runSyncCommand returns its result. */
public interface ResponseParser<T> {
    T parse(Reader reader) throws IOException;
}
