package app.adb;

/** Forwards received data and completion to its target session. */
public final class StreamForwarder implements Callback, DataListener {
    public HidSession target;

    public StreamForwarder() {}

    @Override
    public void onData(int ignoredChannel, byte[] data) {
        target.appendTail(data);
    }

    @Override
    public void onDone() {
        target.checkDevice();
    }
}
