package markers;

/** Stands in for the library type of MarkerToken's identity singletons; it has no members. */
public interface Marker {
}
