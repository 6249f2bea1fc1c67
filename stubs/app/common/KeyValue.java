package common;

/** Stands in for Kotlin's Pair as bundleOf takes it: one key and its value. */
public final class KeyValue {
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
