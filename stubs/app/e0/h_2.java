/*
 * Stand-in for Google datatransport's event builder (e0.h_2), which no registry serves under this
 * name. Own code from its callers, EventDbTask and StoreCursorTask. No job of this app runs through
 * it, so its methods throw.
 */
package e0;

import java.util.Map;

public class h_2 {
    /** Transport name. */
    public String a_3;
    /** Metadata, name to value. */
    public Map<String, String> b;
    /** Event code, or null. */
    public Integer c;
    public m_2 d;
    /** Event time in ms. */
    public long e;
    /** Uptime in ms. */
    public long f;

    /** Adds one metadata entry. */
    public void a(String name, String value) {
        throw new UnsupportedOperationException();
    }

    /** The event. */
    public i_2 b() {
        throw new UnsupportedOperationException();
    }
}
