/*
 * Stand-in for Guava's AbstractFuture.Listener (a listener queued on a future), as the merged
 * AppHelpers names it. No registry serves it under this name; nothing in the app calls its
 * members.
 */
package app.handle;

public final class Candidate {
}
