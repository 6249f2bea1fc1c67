/*
 * Stand-in for the library holder that BigNumUtil.createDefaultHolder makes. No registry serves it
 * under this name.
 */
package s0;

public class Holder {
    /** The value the holder was made with (8 for the default holder). */
    public final int value;

    public Holder(int value) {
        this.value = value;
    }
}
