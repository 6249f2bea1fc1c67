package lifecycle;

/**
 * Stands in for androidx.lifecycle.ViewModel: a model kept across configuration changes and
 * cleared when its activity is destroyed for good.
 */
public class ScopedModel {
    /** Releases what the model holds; this base holds nothing. */
    public void clear() {
    }
}
