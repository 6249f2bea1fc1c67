/*
 * Single no-argument hook signalling that some piece of work has finished.
 */
package app.adb;

public interface Callback {
  void onDone();
}
