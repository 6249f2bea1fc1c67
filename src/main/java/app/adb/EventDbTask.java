/*
 * A shared task object whose kind and two untyped fields decide what each callback does. It covers
 * throttled progress reporting, SQLite maintenance and reads over the events and event_metadata
 * tables, forwarding shell data through a session guard, reader push and pull transfers, and a
 * synchronous listing command. Each kind expects target and state to hold particular types, and a
 * mismatch fails with ClassCastException at the first cast. Wherever a helper task is built, its
 * fields are set before a storeStoreFence and only then handed on.
 */
package app.adb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.TaskHandler;
import app.ThrowHelper;
import app.store.Row;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * One class serves several callback interfaces. kind selects the behaviour, and target and state
 * hold the inputs for that kind, cast to whatever type each method expects.
 */
public final class EventDbTask
    implements
        ResponseParser,
        TransferProgressListener,
        FileOperation,
        DataListener,
        m0.b_2,
        l0.f_2 {

  public Object target;
  public Object state;
  public final int kind;

  public EventDbTask(int kind) {
    this.kind = kind;
  }

  @Override
  public void onElapsed(long elapsed) {
    MainActivity activity = (MainActivity) this.target;
    // state is a one-element array holding the time of the last posted update. Because it is
    // shared across calls, the throttle holds between invocations.
    long[] lastUpdate = (long[]) this.state;
    long now = System.currentTimeMillis();
    // Post at most one UI update every 250 ms
    if (now - lastUpdate[0] > 250L) {
      lastUpdate[0] = now;
      ProgressUpdateTask task = new ProgressUpdateTask(1);
      task.activity = activity;
      task.value = elapsed;
      // The fence publishes the task's fields before the task is handed to the UI thread.
      VarHandle.storeStoreFence();
      activity.runOnUiThread(task);
    }
  }

  @Override
  public Object apply(Object db) {
    switch (kind) {
      case 9:
        {
          l0.h_2 store = (l0.h_2) this.state;
          String sql = (String) this.target;
          SQLiteDatabase database = (SQLiteDatabase) db;
          // Runs the caller-supplied SQL first. Then it reports, and afterwards deletes, the
          // events with 16 or more attempts.
          database.compileStatement(sql).execute();
          // Each transport's count is passed to store.h as MAX_RETRIES_REACHED before the DELETE
          // below runs, so the counts are recorded before those rows disappear.
          Cursor cursor =
              database.rawQuery(
                  "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                  null);
          try {
            while (cursor.moveToNext()) {
              int count = cursor.getInt(0);
              String transportName = cursor.getString(1);
              store.h(count, h0.c_2.MAX_RETRIES_REACHED, transportName);
            }
          } finally {
            // Closing in finally releases the cursor even if store.h throws.
            cursor.close();
          }
          database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
          return null;
        }
      default:
        {
          l0.h_2 store = (l0.h_2) this.target;
          e0.j_2 context = (e0.j_2) this.state;
          SQLiteDatabase database = (SQLiteDatabase) db;
          l0.a_2 config = store.N;
          // Loads up to config.b events for the context's own priority first.
          ArrayList events = store.g(database, context, config.b);
          // Fill the remaining capacity with events of the other priorities
          for (b0.c_2 priority : b0.c_2.values()) {
            if (priority != context.c) {
              int remaining = config.b - events.size();
              if (remaining <= 0) {
                break;
              }
              c.g_2 builder = e0.j_2.a();
              builder.p(context.a);
              if (priority == null) {
                ThrowHelper.throwNullPointer("Null priority");
                return null;
              }
              builder.k_2 = priority;
              builder.j = context.b;
              events.addAll(store.g(database, builder.g(), remaining));
            }
          }
          HashMap metadata = new HashMap<>();
          // Builds a comma-separated IN list of event ids; for example, ids 4 and 9 give "event_id
          // IN (4,9)".
          StringBuilder selection = new StringBuilder("event_id IN (");
          for (int i = 0; i < events.size(); i++) {
            selection.append(((l0.b_2) events.get(i)).a_3);
            if (i < events.size() - 1) {
              selection.append(',');
            }
          }
          selection.append(')');
          Cursor cursor =
              database.query(
                  "event_metadata",
                  new String[] {"event_id", "name", "value"},
                  selection.toString(),
                  null,
                  null,
                  null,
                  null);
          // metadata is filled by the TaskHandler callback as l0.h_2.k walks the cursor. The loop
          // below reads it as a map from event id to a Set of Row.
          TaskHandler callback = new TaskHandler(6);
          callback.payload = metadata;
          VarHandle.storeStoreFence();
          l0.h_2.k(cursor, callback);
          // Each event that has metadata is replaced in place, through the ListIterator, by a
          // rebuilt copy carrying every name/value pair. Events without metadata stay as loaded.
          ListIterator iterator = events.listIterator();
          while (iterator.hasNext()) {
            l0.b_2 event = (l0.b_2) iterator.next();
            long eventId = event.a_3;
            if (!metadata.containsKey(eventId)) {
              continue;
            }
            e0.h_2 eventBuilder = event.c.c();
            for (Row entry : (Set<Row>) metadata.get(eventId)) {
              eventBuilder.a(entry.name, entry.value);
            }
            iterator.set(l0.b_2.a(eventId, event.b, eventBuilder.b()));
          }
          return events;
        }
    }
  }

  @Override
  public void onData(int processStatus, byte[] data) {
    ShellSession session = (ShellSession) this.target;
    DataListener sink = (DataListener) this.state;
    // Checking the session's guard on every chunk ends a streaming command as soon as it is
    // cancelled or the TV changes.
    session.guard.perform();
    // The sink receives the chunk only after perform() has returned.
    sink.onData(processStatus, data);
  }

  @Override
  public Object c() {
    switch (kind) {
      case 7:
        {
          k0.h_2 uploader = (k0.h_2) this.target;
          Iterable ids = (Iterable) this.state;
          l0.h_2 store = uploader.c;
          // An empty id collection skips the DELETE entirely.
          if (ids.iterator().hasNext()) {
            String sql = "DELETE FROM events WHERE _id in ".concat(l0.h_2.j(ids));
            store.c().compileStatement(sql).execute();
          }
          return null;
        }
      default:
        {
          k0.h_2 uploader = (k0.h_2) this.target;
          // state maps a key string to an Integer count. Each pair is recorded through store.h as
          // INVALID_PAYLOD, with the count widened to long.
          for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.state).entrySet()) {
            l0.h_2 store = uploader.i;
            long count = ((Integer) entry.getValue()).intValue();
            String key = (String) entry.getKey();
            store.h(count, h0.c_2.INVALID_PAYLOD, key);
          }
          return null;
        }
    }
  }

  @Override
  public Object parse(Reader reader) throws IOException {
    // Kind 0 pushes an in-memory byte array, kind 3 pulls into the given OutputStream, and any
    // other kind pushes the given InputStream. target supplies the string argument in every case.
    return switch (this.kind) {
      case 0 ->
          reader.push(
              (String) this.target, new ByteArrayInputStream((byte[]) this.state));
      case 3 ->
          reader.pull((String) this.target, (OutputStream) this.state);
      default ->
          reader.push((String) this.target, (InputStream) this.state);
    };
  }

  @Override
  public String fetch(AdbConnection client) throws IOException {
    List[] result = (List[]) this.state;
    String command = (String) this.target;
    ListingTask callback = new ListingTask(1);
    callback.path = command;
    VarHandle.storeStoreFence();
    // Runs the listing with a 120000 ms (two-minute) timeout and hands its list back through the
    // first slot of the caller's array. The returned string is always empty.
    result[0] = (List) client.runSyncCommand(120000L, callback);
    return "";
  }
}
