/*
 * Callback receiving an elapsed-time value as a long.
 */
package app.adb;

public interface TransferProgressListener {
   void onElapsed(long elapsed);
}
