package backevent;

/** Stands in for androidx.activity.BackEventCompat: one back gesture's values, copied from the platform's BackEvent. */
public final class BackEventData {
    /** BackEvent.EDGE_LEFT (0) or EDGE_RIGHT (1). */
    public int swipeEdge;
    /** 0 at the gesture's start to 1 when it would complete. */
    public float progress;
    public float touchX;
    public float touchY;
    /** 0 where the platform does not report it. */
    public long frameTimeMillis;
}
