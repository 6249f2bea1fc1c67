package app;

import java.util.ArrayList;

/**
 * Stands in for androidx.activity's FullyDrawnReporter as the merged code uses it: a lock, the
 * callbacks waiting for the report, and whether the report has been made. ActivityStateSupplier 1
 * builds it; DrawExecutor reads foreground under lock.
 */
public final class LockedList {
    /** Guards items and foreground. */
    public Object lock;
    /** Callbacks to run once the activity reports itself fully drawn. */
    public ArrayList<Runnable> items;
    /** True once the fully-drawn report has been made; the draw executor then stops listening. */
    public boolean foreground;
}
