/*
 * Host stand-in: the phone's speech recognizer. Under Robolectric a SpeechRecognizer reaches no
 * recognition service; install() gives the phone one (a RecognitionService that the package
 * manager lists, so SpeechRecognizer.isRecognitionAvailable holds) and the microphone permission
 * that its user allowed. listen() tells the app that the recognizer is ready for speech; say(words)
 * answers it as the phone's would: ready for speech, end of speech, then the words as its one
 * result; error(code) ends the listening with that SpeechRecognizer error. All through
 * Robolectric's ShadowSpeechRecognizer.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

public final class SpeechHost {
    private SpeechHost() {
    }

    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The recognizer that listens now, or null. */
    public static SpeechRecognizer listening() {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        return recognizer == null || shadowOf(recognizer).isDestroyed() || shadowOf(recognizer).getLastRecognizerIntent() == null
                ? null : recognizer;
    }

    /** The phone's recognizer starts to listen. */
    public static void listen(SpeechRecognizer recognizer) {
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
    }

    /** The user speaks these words to the listening recognizer. */
    public static void say(SpeechRecognizer recognizer, String words) {
        listen(recognizer);
        shadowOf(recognizer).triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        shadowOf(recognizer).triggerOnResults(results);
    }

    /** The listening recognizer fails with this SpeechRecognizer error code. */
    public static void error(SpeechRecognizer recognizer, int code) {
        shadowOf(recognizer).triggerOnError(code);
    }
}
