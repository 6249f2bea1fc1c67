/*
 * Stand-in for Guava's AbstractFuture.Waiter (a thread parked on a future), which the merged
 * AppHelpers names in the abstract methods of Guava's AtomicHelper. No registry serves it under
 * this name; nothing in the app calls its members.
 */
package app.handle;

public final class Handle {
}
