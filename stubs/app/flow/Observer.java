package flow;

/** Stands in for kotlinx.coroutines' MutableStateFlow as SavedStateProvider reads it: its value. */
public interface Observer {
    Object current();
}
