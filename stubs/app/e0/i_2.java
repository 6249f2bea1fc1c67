/*
 * Stand-in for Google datatransport's event (e0.i_2), which no registry serves under this name.
 * Own code from its callers, EventDbTask and StoreCursorTask.
 */
package e0;

import java.util.Map;

public abstract class i_2 {
    /** Transport name. */
    public String a_3;
    /** Event code, or null. */
    public Integer b;
    public m_2 c;
    /** Event time in ms. */
    public long d;
    /** Uptime in ms. */
    public long e;
    /** Metadata, name to value. */
    public Map<String, String> f;

    /** A builder that starts from this event. */
    public abstract h_2 c();
}
