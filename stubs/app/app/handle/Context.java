/*
 * Stand-in for Guava's AbstractFuture (the future whose state AtomicHelper swaps), as the merged
 * AppHelpers names it. No registry serves it under this name; nothing in the app calls its
 * members.
 */
package app.handle;

public final class Context {
}
