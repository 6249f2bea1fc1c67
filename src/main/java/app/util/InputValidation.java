package app.util;

import java.util.regex.Pattern;

/** Checks of what the user types for a TV, and a word test on command output. */
public final class InputValidation {

    /**
     * The host as typed, trimmed: a name, an IPv4 address or an IPv6 address (brackets and a
     * %scope allowed). Empty text or any other character fails with invalid_input.
     */
    public static String normalizeHost(String host) {
        String trimmed = host.trim();
        if (!trimmed.matches("[A-Za-z0-9._:%\\[\\]-]+")) {
            throw new IllegalArgumentException("invalid_input");
        }
        return trimmed;
    }

    /** A TCP port 1..65535 from the text typed; anything else fails with invalid_input. */
    public static int parsePort(String text) {
        int port;
        try {
            port = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid_input", e);
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("invalid_input");
        }
        return port;
    }

    /**
     * Whether word occurs in text as a whole word: not inside a longer name of letters, digits,
     * '_' or '-', so "trim-caches" is found in "  trim-caches DESIRED_FREE_SPACE" only.
     */
    public static boolean containsWord(String text, String word) {
        return Pattern.compile("(?<![A-Za-z0-9_-])" + Pattern.quote(word) + "(?![A-Za-z0-9_-])").matcher(text).find();
    }
}
