package saved;

import android.os.Bundle;

/** Stands in for androidx.savedstate.SavedStateRegistry.SavedStateProvider: its state as a bundle. */
public interface BundleProvider {
    Bundle saveState();
}
