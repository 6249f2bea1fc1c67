package app.adb;

/**
 * The state of one voice-search listening (SpeechSession.state), shared by app.UiTask(13),
 * SpeechSession, SpeechTimeoutTask and RecognitionCallback. Every member is read and written under
 * this object's lock.
 */
public final class SpeechState {
    /**
     * Phase: 1 created, 2 listening, 3 stop asked (waiting for the final result), then the end
     * states 4 recognized (see text), 5 cancelled, 6 failed (see errorCode).
     */
    public int phase = 1;
    /** The recognized text, once phase is 4. */
    public Object text;
    /** The failure code, once phase is 6 (SpeechSession.recognize throws "SPEECH_" + errorCode). */
    public Object errorCode;

    /** Whether the listening has ended (recognized, cancelled or failed). */
    public synchronized boolean isFinished() {
        return phase >= 4;
    }

    /** Cancels a listening that hasn't ended; true when this call ended it. */
    public synchronized boolean cancel() {
        if (phase >= 4) return false;
        phase = 5;
        return true;
    }

    /** Fails a listening that hasn't ended with the given code; true when this call ended it. */
    public synchronized boolean fail(String code) {
        if (phase >= 4) return false;
        phase = 6;
        errorCode = code;
        return true;
    }

    /** Moves a running listening to "stop asked"; true when it was listening. */
    public synchronized boolean requestStop() {
        if (phase != 2) return false;
        phase = 3;
        return true;
    }
}
