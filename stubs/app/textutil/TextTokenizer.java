/*
 * Stand-in for BouncyCastle's X.500 name tokenizer, as the X.500 name role of the merged ProcessParser
 * calls it. No registry serves it under this name.
 */
package textutil;

public class TextTokenizer {
    public final String text;
    public final char separator;
    /** Index just past the last token returned (its separator included). */
    public int position;

    public TextTokenizer(String text, char separator) {
        this.text = text;
        this.separator = separator;
    }

    /**
     * The text up to the next separator that is neither escaped with '\' nor inside quotes, or null
     * when the text is used up. Escapes and quotes are kept in the token.
     */
    public String nextToken() {
        if (position > text.length()) {
            return null;
        }
        int start = position;
        boolean escaped = false;
        boolean quoted = false;
        int index = start;
        for (; index < text.length(); index++) {
            char c = text.charAt(index);
            if (escaped) {
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                break;
            }
        }
        position = index + 1;
        return text.substring(start, index);
    }
}
