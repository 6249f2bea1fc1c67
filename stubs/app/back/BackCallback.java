package back;

/**
 * Stands in for androidx.activity's OnBackPressedCallback as the back dispatcher keeps it: while
 * enabled, it takes the back press instead of the dispatcher's fallback. The activity adds one
 * (ActivityStateSupplier 2); nothing in the app enables it, so the fallback handles every back.
 */
public final class BackCallback {
    public boolean enabled;
    /** Runs when this callback takes a back press. */
    public Runnable onBack;
}
