package app.adb;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import app.DispatchTask;

import java.util.ArrayList;

/**
 * The recognizer's listener for one SpeechSession (app.UiTask(13) sets it). Every callback runs
 * on the session's handler thread.
 */
public final class RecognitionCallback implements RecognitionListener {
    public SpeechSession session;

    /** The recognizer listens: DispatchTask(5) runs the session's partialCallback ("v71_listening"). */
    @Override
    public void onReadyForSpeech(Bundle params) {
        DispatchTask ready = new DispatchTask(5);
        ready.payload = this;
        session.handler.post(ready);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    /** The speaker stopped: as a stop asked by the user, wait for the final result (6 s at most). */
    @Override
    public void onEndOfSpeech() {
        SpeechTimeoutTask stop = new SpeechTimeoutTask(3);
        stop.service = session;
        stop.run();
    }

    /** A recognizer error ends the listening with its code; a missing permission reads PERMISSION. */
    @Override
    public void onError(int error) {
        session.handleResult(error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "PERMISSION" : Integer.toString(error));
    }

    /** The first (most likely) text ends the listening; no text counts as ERROR_NO_MATCH. */
    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = texts == null || texts.isEmpty() ? null : texts.get(0);
        if (text == null || text.isBlank()) {
            session.handleResult(Integer.toString(SpeechRecognizer.ERROR_NO_MATCH));
            return;
        }
        SpeechState state = session.state;
        boolean accepted;
        synchronized (state) {
            accepted = !state.isFinished();
            if (accepted) {
                state.phase = 4;
                state.text = text;
            }
        }
        if (accepted) session.destroyRecognizer();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
