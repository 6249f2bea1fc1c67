/*
 * Exposes six shared constants of a Marker implementation, each created once when the class
 * initializes, so callers compare them with == against these fields.
 */
package app.tokens;

import markers.Marker;

// Six distinct marker instances, told apart by identity only.
public final class MarkerToken implements Marker
{
    /**
     * With no fields or equals override, the six constants differ only by reference.
     */
    public static final MarkerToken first  = new MarkerToken();
    public static final MarkerToken second = new MarkerToken();
    public static final MarkerToken third  = new MarkerToken();
    public static final MarkerToken fourth = new MarkerToken();
    public static final MarkerToken fifth  = new MarkerToken();
    public static final MarkerToken sixth  = new MarkerToken();
}
