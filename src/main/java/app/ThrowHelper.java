/*
 * Holds static helpers that each build a message and throw, so callers keep the throw out of their
 * own code, plus a database query that rebuilds delivery destinations. Messages are a plain
 * concatenation of a prefix and values with no separators, and a null value appears as the text
 * null. The listener and callback methods do nothing; apply is the only instance method that does
 * work.
 */
package app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.google.android.gms.internal.play_billing.h2_2;

import app.adb.Callback;
import app.adb.TransferProgressListener;
import app.codec.CheckedError;
import app.codec.CodecRuntimeException;
import app.destination.Destination;
import app.persist.Handle;
import app.priority.PriorityMap;
import tls.ProtocolException;
import app.transport.DestinationBuilder;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * Helpers that throw exceptions, and the query of delivery contexts from the database.
 */
public final class ThrowHelper implements TransferProgressListener, Callback, Handle {

    /**
     * Progress and completion events are ignored.
     */
    @Override
    public void onElapsed(long n) {
    }

  @Override
    public void onDone() {
    }

    /**
     * apply expects an SQLiteDatabase and returns one Destination per transport context that has
     * at least one event; the join repeats a context for each of its events and distinct collapses
     * them, so a context with three events yields one entry, and no rows give an empty list.
     */
    @Override
    public Object apply(Object o) {
      Cursor c =
              ((SQLiteDatabase) o).rawQuery(
                      "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts"
                              + " AS t, events AS e WHERE e.context_id = t._id",
                      new String[] {});
      ArrayList<Object> out;
      try {
        out = new ArrayList<>();
        while (c.moveToNext()) {
          DestinationBuilder r = Destination.create();
          // Columns are read by position in SELECT order starting at 1; _id at 0 is selected but
          // not read.
          r.setBackendName(c.getString(1));
          r.priority = PriorityMap.fromValue(c.getInt(2));
          String extras = c.getString(3);
          // Stored extras are Base64 text decoded with flags 0; a null column stays null rather
          // than becoming an empty array.
          r.extras = extras == null ? null : Base64.decode(extras, 0);
          out.add(r.build());
        }
      } finally {
        // The cursor is closed even when building a destination throws.
        c.close();
      }
      return out;
    }

    public static void throwCheckedWith(Object e, String s) throws CheckedError {
      throw new CheckedError(new StringBuilder(s).append(e).toString());
    }

    public static void throwIllegalStateWith(Object obj, String msg) {
      throw new IllegalStateException(new StringBuilder(msg).append(obj).toString());
    }

    public static void throwIllegalStateMessage(String msg) {
      throw new IllegalStateException(msg);
    }

    /**
     * For example, prefix "size " with bits 128 and key k gives "size 128k".
     */
    public static void throwIllegalArgumentWithValues(String prefix, int bits, Object key) {
      throw new IllegalArgumentException(new StringBuilder(prefix).append(bits).append(key).toString());
    }
    /**
     * The code is narrowed to short, so values beyond 32767 wrap; the cause is kept.
     */
    public static void throwCodecException(int code, Exception e, String msg) throws ProtocolException {
      throw new ProtocolException((short) code, msg, e);
    }

    public static void throwIllegalStateWithValues(String prefix, int left, Object key, int pos) {
      throw new IllegalStateException(new StringBuilder(prefix).append(left).append(key).append(pos).toString());
    }

    public static void throwNullPointer(String msg) {
      throw new NullPointerException(msg);
    }

    public static void throwIllegalArgumentAt(String prefix, int index) {
      throw new IllegalArgumentException(new StringBuilder(prefix).append(index).toString());
    }

    public static void throwUnchecked(String msg) {
      // a checked exception without a throws declaration
      throw ThrowHelper.<RuntimeException>sneakyThrow(new h2_2(msg));
    }
    public static void throwIoException(Object obj, String msg) throws IOException {
      throw new IOException(new StringBuilder(msg).append(obj).toString());
    }

    public static void throwWrapped(String prefix, Object key, Exception e) {
      throw new CodecRuntimeException(0, e, new StringBuilder(prefix).append(key).toString());
    }

    public static void throwIllegalState(Object obj, String prefix) {
      throw new IllegalStateException(new StringBuilder(prefix).append(obj).toString());
    }

    public static void failClassCast() {
      throw new ClassCastException();
    }

  public static void throwIllegalArgumentMessage(String msg) {
    throw new IllegalArgumentException(msg);
  }

    public static void throwIoUnchecked(String msg) {
      // a checked exception without a throws declaration
      throw ThrowHelper.<RuntimeException>sneakyThrow(new IOException(msg));
    }

    public static void throwIllegalArgumentValues(String prefix, Object a, Object b) {
      throw new IllegalArgumentException(new StringBuilder(prefix).append(a).append(b).toString());
    }

    public static void throwIllegalArgumentPair(String prefix, Object a, Object b) {
      throw new IllegalArgumentException(new StringBuilder(prefix).append(a).append(b).toString());
    }

    /**
     * Declared 10 and actual 3 give "DEF length 10 object truncated by 3".
     */
    public static void throwTruncatedObject(int declared, int actual) throws EOFException {
      String msg = "DEF length " + declared + " object truncated by " + actual;
      throw new EOFException(msg);
    }

    public static void throwIllegalArgument(Object key, String prefix) {
      throw new IllegalArgumentException(new StringBuilder(prefix).append(key).toString());
    }

    public static void throwTimeout(Object obj1, Object obj2) throws TimeoutException {
      throw new TimeoutException(obj1 + " for " + obj2);
    }

    public static void throwRuntime(String prefix, Object err, Throwable cause) {
      throw new RuntimeException(new StringBuilder(prefix).append(err).toString(), cause);
    }

    /**
     * T is inferred as RuntimeException at the call sites and the cast is unchecked under erasure,
     * so any Throwable leaves without a throws clause; the RuntimeException return type only lets
     * callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
    }

}
