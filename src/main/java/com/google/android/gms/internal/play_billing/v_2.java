/*
 * App logic, not Play Billing: the state of one voice-search listening (SpeechSession.state). The
 * app's files keep it under this Play-Billing class name (R8 merged the two), so it is written in
 * the package their imports name. Own code from its callers: app.UiTask(13), SpeechSession,
 * SpeechTimeoutTask and adb.RecognitionCallback. Every member is read and written under this
 * object's lock.
 */
package com.google.android.gms.internal.play_billing;

public final class v_2 {
    /**
     * Phase: 1 created, 2 listening, 3 stop asked (waiting for the final result), then the end
     * states 4 recognized (text in i), 5 cancelled, 6 failed (code in j).
     */
    public int h = 1;
    /** The recognized text, once h is 4. */
    public Object i;
    /** The failure code, once h is 6 (SpeechSession.recognize throws "SPEECH_" + j). */
    public Object j;

    /** Whether the listening has ended (recognized, cancelled or failed). */
    public synchronized boolean h() {
        return h >= 4;
    }

    /** Cancels a listening that hasn't ended; true when this call ended it. */
    public synchronized boolean d() {
        if (h >= 4) return false;
        h = 5;
        return true;
    }

    /** Fails a listening that hasn't ended with the given code; true when this call ended it. */
    public synchronized boolean e(String code) {
        if (h >= 4) return false;
        h = 6;
        j = code;
        return true;
    }

    /** Moves a running listening to "stop asked"; true when it was listening. */
    public synchronized boolean f() {
        if (h != 2) return false;
        h = 3;
        return true;
    }
}
