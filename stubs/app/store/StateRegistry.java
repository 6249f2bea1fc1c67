package store;

/**
 * Stands in for androidx.savedstate.SavedStateRegistry, which the activity holds and hands to the
 * models it makes; nothing in the app registers with it or reads from it.
 */
public final class StateRegistry {
}
