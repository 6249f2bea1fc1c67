package app.parse;

/**
 * Stands in for Kotlin's lazy-value marker: DEFAULT in ParserState.mode means the value has not
 * been produced yet.
 */
public enum ParseMode {
    DEFAULT
}
