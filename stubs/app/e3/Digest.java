/*
 * Stand-in for the library descriptor that BigNumUtil.createDefaultHolder reads (its name and type)
 * before it makes a holder. No registry serves it under this name.
 */
package e3;

public interface Digest {
    String getName();

    Object getType();
}
