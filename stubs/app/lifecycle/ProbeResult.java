package lifecycle;

import android.app.Application;
import android.os.Bundle;

import store.StateRegistry;

/**
 * Stands in for androidx.lifecycle.SavedStateViewModelFactory as ActivityStateSupplier 3 fills it:
 * what a model made for the activity is given.
 */
public final class ProbeResult {
    public StateRegistry savedState;
    public ObserverRegistry lifecycle;
    /** The extras of the activity's intent, or null. */
    public Bundle defaultArgs;
    public Application application;
    public ModelFactory factory;
}
