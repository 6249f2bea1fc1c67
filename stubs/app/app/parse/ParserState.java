package app.parse;

import app.io.Source;
import app.provide.Provider;

/**
 * Stands in for Kotlin's synchronized lazy value, as AppHelpers.createState builds it: the first
 * get asks the source for the value under the lock (self) and keeps it; later gets return it.
 */
public final class ParserState implements Provider {
    /** Produces the value; dropped once it has. */
    public Source source;
    /** The value, or ParseMode.DEFAULT while it has not been produced. */
    public volatile Object mode;
    /** The lock that makes the source run only once. */
    public Object self;

    @Override
    public Object get() {
        Object value = mode;
        if (value != ParseMode.DEFAULT) {
            return value;
        }
        synchronized (self) {
            if (mode == ParseMode.DEFAULT) {
                mode = source.produce();
                source = null;
            }
            return mode;
        }
    }
}
