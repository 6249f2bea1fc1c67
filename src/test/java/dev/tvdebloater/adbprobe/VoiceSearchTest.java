package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.speech.SpeechRecognizer;

import host.SpeechHost;

import org.junit.Test;

public class VoiceSearchTest extends TvTestBase {
    private void openRemote() throws Exception {
        startTv();
        SpeechHost.install();
        startApp();
        saveTv(false);
        steps("tap Connect", "wait Online: TCL 55C745", "tap Remote control");
    }

    /** Taps voice search and lets the app run until the phone's recognizer listens. */
    private SpeechRecognizer startListening() throws Exception {
        steps("tap Voice search");
        for (int i = 0; i < 100 && SpeechHost.listening() == null; i++) user.settle(null);
        return SpeechHost.listening();
    }

    @Test
    public void spokenWordsStartTheTvsGlobalSearch() throws Exception {
        openRemote();
        steps("tap Voice search", "say weather", "wait Search started on the TV: weather");
        assertEquals("weather", tv.state.searchQuery);
        assertTrue(tv.state.foreground, tv.state.foreground.startsWith("com.google.android.katniss/"));
    }

    @Test
    public void cancelWhileListeningStopsIt() throws Exception {
        openRemote();
        // Cancel stops the listening; a recognizer that then gives no final words ends it after 6 s.
        SpeechRecognizer recognizer = startListening();
        SpeechHost.listen(recognizer);
        steps("wait Listening…", "tap Cancel", "wait Speech recognition did not finish in time.", "back");
        assertTrue(shadowOf(recognizer).isDestroyed());
        // Leaving the page while it listens cancels the whole search.
        recognizer = startListening();
        SpeechHost.listen(recognizer);
        steps("wait Listening…", "tap Apps", "wait Cancelled.");
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertEquals("apps", activity.currentPage);
        assertEquals("", tv.state.searchQuery);
    }

    @Test
    public void recognizerErrorsAndATvWithoutSearchShowTheirMessages() throws Exception {
        openRemote();
        SpeechHost.error(startListening(), SpeechRecognizer.ERROR_NO_MATCH);
        steps("wait The words were not recognised.", "back");
        SpeechHost.error(startListening(), SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        steps("wait Microphone permission is needed for voice input.", "back");
        // A user disabled the TV's search app: nothing on the TV takes the search.
        tv.state.packages.get("com.google.android.katniss").user(0).enabled = 3;
        SpeechHost.say(startListening(), "weather");
        steps("wait No app on the TV can handle the search.", "back");
        assertEquals("", tv.state.searchQuery);
        // A phone without a recognition service.
        shadowOf(activity.getPackageManager()).removeService(new ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService"));
        steps("tap Voice search", "wait Speech recognition is not available on this device.");
    }
}
