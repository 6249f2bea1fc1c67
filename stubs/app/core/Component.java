/*
 * Stand-in for the library marker interface that the merged ProcessParser implements. No registry
 * serves it under this name; it has no members.
 */
package core;

public interface Component {
}
