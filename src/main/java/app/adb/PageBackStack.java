package app.adb;

import java.util.ArrayDeque;

public final class PageBackStack {
    public ArrayDeque pending;
    public long lastStamp;

    // Pops the back stack until an entry other than the current one turns up
    public final String nextDevice(String current) {
            // Cleared on every call, including the "devices" case.
            this.lastStamp = -1;
            ArrayDeque<String> candidates = this.pending;
            // "devices" is the bottom of the stack. Reaching it discards all history and returns
            // null.
            if (current.equals("devices")) {
                candidates.clear();
                return null;
            }

            while (!candidates.isEmpty()) {
                String candidate = (String) candidates.pop();
                if (!candidate.equals(current)) {
                    return candidate;
                }
            }

            // An empty stack falls back to "devices".
            return "devices";
        }

}
