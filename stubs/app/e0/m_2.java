/*
 * Stand-in for Google datatransport's encoded payload (e0.m_2), which no registry serves under this
 * name. Own code from its caller, StoreCursorTask.
 */
package e0;

public class m_2 {
    public final b0.b_2 a_3;
    public final byte[] b;

    public m_2(b0.b_2 encoding, byte[] bytes) {
        this.a_3 = encoding;
        this.b = bytes;
    }
}
