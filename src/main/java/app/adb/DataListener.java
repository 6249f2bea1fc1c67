/*
 * Callback that receives a byte array tagged with an int id.
 */
package app.adb;

public interface DataListener { void onData(int id, byte[] data); }
