package app;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for androidx.activity.result.ActivityResultRegistry: the request code handed out for
 * each key, the keys whose launch still waits for a result, and the results that arrived with no
 * callback registered to take them. SavedStateProvider 0 saves all three; ActionTask 0 sends the
 * cancelled result of a failed launch.
 */
public final class ResultRegistry {
    /** Request code per key, in registration order. */
    public final LinkedHashMap<String, Integer> keyToCode = new LinkedHashMap<>();
    /** Keys launched and not yet answered. */
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    /** Results kept per key until a callback takes them: "resultCode" and "data". */
    public final Bundle pendingResults = new Bundle();

    /**
     * Takes the result for requestCode: its key is no longer waiting, and the result is kept under
     * that key. A code that no key was given is ignored.
     */
    public void send(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, Integer> entry : keyToCode.entrySet()) {
            if (entry.getValue() == requestCode) {
                launchedKeys.remove(entry.getKey());
                Bundle result = new Bundle();
                result.putInt("resultCode", resultCode);
                result.putParcelable("data", data);
                pendingResults.putBundle(entry.getKey(), result);
                return;
            }
        }
    }
}
