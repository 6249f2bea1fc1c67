package back;

import java.util.ArrayList;

/**
 * Stands in for androidx.activity's back dispatcher (the CallbackAdapter's dispatcher): a back
 * press, from onBackPressed or from the platform callbacks bound here, goes to the newest enabled
 * callback, or else to the fallback (the activity's default back, which finishes it).
 */
public final class BackHandler {
    /** Runs when no callback is enabled. */
    public Runnable fallback;
    /** In the order added; the newest enabled one wins. */
    public final ArrayList<BackCallback> callbacks = new ArrayList<>();
    /** The platform callbacks bound: slot 0 at overlay priority, slot 1 at default priority. */
    public final PlatformBackCallback[] inputs = new PlatformBackCallback[2];

    public void add(BackCallback callback) {
        callbacks.add(callback);
    }

    /** Binds a platform callback into a slot; each slot is bound once, at the activity's ON_CREATE. */
    public void bind(PlatformBackCallback input, int slot) {
        inputs[slot] = input;
        input.register(this);
    }

    public void handle() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            BackCallback callback = callbacks.get(i);
            if (callback.enabled) {
                callback.onBack.run();
                return;
            }
        }
        fallback.run();
    }
}
