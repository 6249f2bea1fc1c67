package app.adb;

/**
 * The check that SpeechSession.recognize runs between its 100 ms waits (SpeechSession.poller),
 * so listening stops as soon as the voice job's TV work may not go on: the job's
 * AppActionTask.runIfNotCancelled throws CANCELLED once the speech session is cancelled and
 * DEVICE_CHANGED once the TV changed. The check keeps no state, so reset() (called as the
 * recognizer starts) has nothing to clear.
 */
public final class ShellGuard {
    /** The voice job's AppActionTask {activity, subject = the SpeechSession, payload = the AdbConnection, item = the TV}. */
    public AppActionTask check;

    public void reset() {
    }

    public void perform() {
        check.runIfNotCancelled();
    }
}
