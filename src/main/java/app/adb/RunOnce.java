package app.adb;

public final class RunOnce {
    /** Set by SpeechSession.destroyRecognizer under this lock once it ran, so later calls return at once. */
    public boolean ready;
    public boolean ran;

    // Runs the action at most once; runtime exceptions from it are ignored.
    public final synchronized void runOnce(Runnable action) {
        if (!this.ran) {
            // Set first, so a throwing or re-entrant call never runs the action again.
            this.ran = true;
            try {
                action.run();
            } catch (RuntimeException e) {
            }
        }
    }
}
