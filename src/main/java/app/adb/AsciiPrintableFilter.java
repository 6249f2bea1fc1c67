/*
 * Accepts printable ASCII from space through tilde (32 to 126), plus newline, tab, backspace and
 * carriage return, and rejects every other code.
 */
package app.adb;

import java.util.function.IntPredicate;

public final class AsciiPrintableFilter implements IntPredicate {
    @Override
    public final boolean test(int characterCode) {
        return characterCode >= ' ' && characterCode <= 126
                || characterCode == '\n'
                || characterCode == '\t'
                || characterCode == '\b'
                || characterCode == '\r';
    }
}
