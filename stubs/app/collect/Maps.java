package collect;

import java.util.Collections;
import java.util.Map;

/** Stands in for Kotlin's EmptyMap: the shared empty, read-only map. */
public final class Maps {
    public static final Map EMPTY = Collections.emptyMap();
}
