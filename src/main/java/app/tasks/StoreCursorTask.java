/*
 * Implements several callback interfaces: the final kind picks the branch that apply, parse and
 * fetch run, and the untyped fields target, extra and payload carry that branch's inputs, so
 * callers set all three with matching types before the call. The apply branches work on an event
 * database through a store: kind 13 turns dropped-event counts and size figures into one metrics
 * object, kind 14 inserts an event with chunked payload and metadata, and other kinds rebuild
 * events from a cursor. c wraps a kind 14 insert and then notifies the transport. fetch runs
 * device actions over an AdbConnection, journaling and returning localized text.
 */
package app.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import app.ThrowHelper;

import app.adb.AdbConnection;
import app.adb.AdbInputHelper;
import app.adb.ProcessParser;
import app.adb.AsciiPrintableFilter;
import app.adb.Callback;
import app.adb.Command;
import app.adb.DangerousActions;
import app.adb.DeferredAction;
import app.adb.DeviceActionController;
import app.adb.DeviceConfig;
import app.adb.DeviceInfo;
import app.adb.ValueFilterPredicate;
import app.adb.LimitedOutputStream;
import app.adb.CommandResult;
import app.adb.PackageDebloater;
import app.adb.DeviceSnapshot;
import app.adb.ProbeSession;
import app.adb.ProcessScanner;
import app.adb.Reader;
import app.adb.PackageStatus;
import app.adb.ResponseParser;
import app.adb.RiskLevel;
import app.adb.RuleKey;
import app.adb.FileOperation;

import app.adb2.BigNumUtil;

import app.devicestore.DeviceStore;

import app.text.TextFormatter;

import app.util.InputValidation;

import dev.tvdebloater.adbprobe.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreCursorTask implements m0.b_2, ResponseParser, FileOperation, Callback, l0.f_2 {
    /**
     * Selects the branch in apply, parse and fetch; it is fixed at construction, while target,
     * extra and payload are filled in afterwards. c and onDone ignore it.
     */
    public final int kind;
    /**
     * Every branch casts these three Object fields to the types it expects, so a wrong pairing of
     * kind and field types fails with ClassCastException.
     */
    public Object target;
    public Object extra;
    public Object payload;

    public StoreCursorTask(int kind) {
        this.kind = kind;
    }

    /**
     * Kinds 13 and 14 get their own branches and every other kind falls to the cursor-reading
     * default; obj is a Cursor for kind 13 and the default, and a SQLiteDatabase for kind 14.
     */
    @Override
    public final Object apply(Object obj) {
        int i = this.kind;
        // CACHE_FULL serves twice: as the reason for stored code 2, and as the reason recorded
        // when kind 14 finds the database at its size limit.
        h0.c_2 dropReason = h0.c_2.CACHE_FULL;
        switch (i) {
            case 13: {
                // Reads rows of log source, reason code and count; extra must be a mutable map
                // that collects per-source lists, and payload the object that receives the
                // results.
                Cursor rawQuery = (Cursor) obj;
                l0.h_2 store = (l0.h_2) this.target;
                HashMap<String, List<h0.d>> hashMap = (HashMap) this.extra;
                e5.f_2 snapshot = (e5.f_2) this.payload;
                store.getClass();
                while (rawQuery.moveToNext()) {
                    String logSource = rawQuery.getString(0);
                    int reasonCode = rawQuery.getInt(1);
                    h0.c_2 reason = h0.c_2.REASON_UNKNOWN;
                    // Maps stored codes 1 to 6 onto drop reasons; 0 and any code outside 0 to 6
                    // end as REASON_UNKNOWN, and only the out-of-range codes are logged.
                    switch (reasonCode) {
                        case 0:
                            break;
                        case 1:
                            reason = h0.c_2.MESSAGE_TOO_OLD;
                            break;
                        case 2:
                            reason = dropReason;
                            break;
                        case 3:
                            reason = h0.c_2.PAYLOAD_TOO_BIG;
                            break;
                        case 4:
                            reason = h0.c_2.MAX_RETRIES_REACHED;
                            break;
                        case 5:
                            reason = h0.c_2.INVALID_PAYLOD;
                            break;
                        case 6:
                            reason = h0.c_2.SERVER_ERROR;
                            break;
                        default:
                            ProcessParser.logDebug("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", reasonCode);
                            break;
                    }
                    long count = rawQuery.getLong(2);
                    // Rows for one source keep cursor order inside that source's list; e.g. rows
                    // (A,1,5), (B,4,2), (A,3,7) give A → [5 MESSAGE_TOO_OLD, 7 PAYLOAD_TOO_BIG]
                    // and B → [2 MAX_RETRIES_REACHED].
                    if (!hashMap.containsKey(logSource)) {
                        hashMap.put(logSource, new ArrayList());
                    }
                    List<h0.d> list = hashMap.get(logSource);
                    h0.d dropped = new h0.d();
                    dropped.a = count;
                    dropped.b = reason;
                    // storeStoreFence keeps the field stores above from being reordered after the
                    // store that publishes the object, here adding it to the list; the same
                    // pattern follows each object built in this class.
                    VarHandle.storeStoreFence();
                    list.add(dropped);
                }
                // The order of sources in snapshot.i follows HashMap iteration, not cursor order;
                // each list is wrapped as an unmodifiable view of the map's list.
                for (Map.Entry<String, List<h0.d>> entry : hashMap.entrySet()) {
                    int ignoredCount = h0.e_2.c;
                    new ArrayList();
                    String key = entry.getKey();
                    List<h0.d> unmodifiableList = Collections.unmodifiableList(entry.getValue());
                    h0.e_2 metrics = new h0.e_2();
                    metrics.a = key;
                    metrics.b = unmodifiableList;
                    VarHandle.storeStoreFence();
                    ((ArrayList) snapshot.i).add(metrics);
                }
                // The current time from store.L becomes the fallback handed to l0.h_2.k together
                // with the state cursor; the read runs inside a transaction that endTransaction
                // closes even when the query or k throws.
                long now = store.L.d();
                SQLiteDatabase database = store.c();
                database.beginTransaction();
                h0.g_2 timeWindow;
                try {
                    Cursor stateCursor = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    l0.d fallback = new l0.d();
                    fallback.a = now;
                    VarHandle.storeStoreFence();
                    timeWindow = (h0.g_2) l0.h_2.k(stateCursor, fallback);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                snapshot.h = timeWindow;
                // Current database size is page_count times page_size; e.g. 2500 pages of 4096
                // bytes give 10,240,000 bytes, paired with the limit read from l0.a_2.f.
                SQLiteStatement compileStatement = store.c().compileStatement("PRAGMA page_count");
                long simpleQueryForLong = compileStatement.simpleQueryForLong() * store.c().compileStatement("PRAGMA page_size").simpleQueryForLong();
                long maxSize = l0.a_2.f.a_3;
                h0.f_2 storageMetrics = new h0.f_2();
                storageMetrics.a = simpleQueryForLong;
                storageMetrics.b = maxSize;
                VarHandle.storeStoreFence();
                h0.b_2 globalMetrics = new h0.b_2();
                globalMetrics.a = storageMetrics;
                VarHandle.storeStoreFence();
                snapshot.j = globalMetrics;
                snapshot.k_2 = (String) store.O.get();
                // Copies the fields gathered on snapshot into one new object and returns it; the
                // source list is again wrapped as unmodifiable.
                h0.g_2 storeState = (h0.g_2) snapshot.h;
                List sources = Collections.unmodifiableList((ArrayList) snapshot.i);
                h0.b_2 global = (h0.b_2) snapshot.j;
                String label = (String) snapshot.k_2;
                h0.a_2 clientMetrics = new h0.a_2();
                clientMetrics.a = storeState;
                clientMetrics.b = sources;
                clientMetrics.c = global;
                clientMetrics.d = label;
                VarHandle.storeStoreFence();
                return clientMetrics;
            }
            case 14: {
                // Inserts one event: obj is the database, target the store, payload the event and
                // extra its destination. Returns the new row id, or -1 when the size check drops
                // the event.
                Integer zero = 0;
                SQLiteDatabase database = (SQLiteDatabase) obj;
                l0.h_2 store = (l0.h_2) this.target;
                e0.i_2 event = (e0.i_2) this.payload;
                e0.j_2 input = (e0.j_2) this.extra;
                SQLiteStatement pageCount = store.c().compileStatement("PRAGMA page_count");
                // When the database size reaches the limit in store.N, the event is not written;
                // store.h is called with a count of 1, CACHE_FULL and the event's name, and -1
                // tells the caller nothing was stored.
                long dbSize = pageCount.simpleQueryForLong() * store.c().compileStatement("PRAGMA page_size").simpleQueryForLong();
                l0.a_2 config = store.N;
                if (dbSize >= config.a_3) {
                    store.h(1L, dropReason, event.a_3);
                    return -1L;
                }
                // Reuses the context row that l0.h_2.e finds for the destination; otherwise
                // inserts a new one with next_request_ms 0, adding Base64-encoded extras only when
                // they are present.
                Long contextId = l0.h_2.e(database, input);
                if (contextId == null) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("backend_name", input.a);
                    contentValues.put("priority", Integer.valueOf(o0.a_2.a(input.c)));
                    contentValues.put("next_request_ms", zero);
                    byte[] extras = input.b;
                    if (extras != null) {
                        contentValues.put("extras", Base64.encodeToString(extras, 0));
                    }
                    contextId = Long.valueOf(database.insert("transport_contexts", null, contentValues));
                }
                // A payload is inline when its length is at most config.e bytes; an inline row
                // carries the bytes, while an external one stores an empty array and moves the
                // bytes to event_payloads.
                int maxBlob = config.e;
                byte[] bytes = event.c.b;
                boolean inline = bytes.length <= maxBlob;
                ContentValues values = new ContentValues();
                values.put("context_id", contextId);
                values.put("transport_name", event.a_3);
                values.put("timestamp_ms", Long.valueOf(event.d));
                values.put("uptime_ms", Long.valueOf(event.e));
                values.put("payload_encoding", event.c.a_3.a_3);
                values.put("code", event.b);
                values.put("num_attempts", zero);
                values.put("inline", Boolean.valueOf(inline));
                values.put("payload", inline ? bytes : new byte[0]);
                long insert = database.insert("events", null, values);
                if (!inline) {
                    // Payloads too large to inline are stored in numbered chunks
                    int chunks = (int) Math.ceil((double) bytes.length / maxBlob);
                    for (int chunk = 1; chunk <= chunks; chunk++) {
                        byte[] part = Arrays.copyOfRange(bytes, (chunk - 1) * maxBlob, Math.min(chunk * maxBlob, bytes.length));
                        ContentValues chunkValues = new ContentValues();
                        chunkValues.put("event_id", Long.valueOf(insert));
                        chunkValues.put("sequence_num", Integer.valueOf(chunk));
                        chunkValues.put("bytes", part);
                        database.insert("event_payloads", null, chunkValues);
                    }
                }
                // Each metadata pair becomes its own row tied to the new event id; an empty map
                // adds none.
                for (Map.Entry<String, String> metadata : Collections.unmodifiableMap(event.f).entrySet()) {
                    ContentValues metadataValues = new ContentValues();
                    metadataValues.put("event_id", Long.valueOf(insert));
                    metadataValues.put("name", metadata.getKey());
                    metadataValues.put("value", metadata.getValue());
                    database.insert("event_metadata", null, metadataValues);
                }
                return Long.valueOf(insert);
            }
            default: {
                // Rebuilds events from a cursor whose columns are id, transport name, two longs,
                // encoding name, inline payload, a nullable int and the inline flag, appending
                // each to the payload list; the branch returns null.
                Cursor cursor = (Cursor) obj;
                l0.h_2 store = (l0.h_2) this.target;
                ArrayList arrayList = (ArrayList) this.payload;
                e0.j_2 destination = (e0.j_2) this.extra;
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    int inline = cursor.getInt(7) != 0 ? 1 : 0;
                    e0.h_2 builder = new e0.h_2();
                    builder.b = new HashMap();
                    String transportName = cursor.getString(1);
                    // A null transport name is passed to ThrowHelper.throwNullPointer and the loop
                    // stops, so rows after it are not read.
                    if (transportName == null) {
                        ThrowHelper.throwNullPointer("Null transportName");
                        break;
                    }
                    builder.a_3 = transportName;
                    builder.e = cursor.getLong(2);
                    builder.f = cursor.getLong(3);
                    if (inline != 0) {
                        String encodingName = cursor.getString(4);
                        // A null encoding name falls back to the shared default l0.h_2.P.
                        b0.b_2 encoding = encodingName == null ? l0.h_2.P : b0.b_2.a(encodingName);
                        byte[] blob = cursor.getBlob(5);
                        builder.d = new e0.m_2(encoding, blob);
                    } else {
                        String encodingName = cursor.getString(4);
                        b0.b_2 encoding = encodingName == null ? l0.h_2.P : b0.b_2.a(encodingName);
                        // External payloads are reassembled from event_payloads in sequence_num
                        // order; e.g. chunks of 1000, 1000 and 500 bytes give a 2500-byte array,
                        // with copies at offsets 0, 1000 and 2000.
                        Cursor query = store.c().query("event_payloads", new String[]{"bytes"}, "event_id = ?", new String[]{String.valueOf(id)}, null, null, "sequence_num");
                        try {
                            ArrayList chunks = new ArrayList();
                            int total = 0;
                            while (query.moveToNext()) {
                                byte[] blob = query.getBlob(0);
                                chunks.add(blob);
                                total += blob.length;
                            }
                            byte[] bytes = new byte[total];
                            int offset = 0;
                            for (int index = 0; index < chunks.size(); index++) {
                                byte[] chunk = (byte[]) chunks.get(index);
                                System.arraycopy(chunk, 0, bytes, offset, chunk.length);
                                offset += chunk.length;
                            }
                            // The chunk cursor is closed here on success, and on any throw in the
                            // catch, which then rethrows.
                            query.close();
                            builder.d = new e0.m_2(encoding, bytes);
                        } catch (Throwable th) {
                            query.close();
                            throw th;
                        }
                    }
                    // Column 6 is copied only when it is not NULL; otherwise builder.c keeps its
                    // default.
                    if (!cursor.isNull(6)) {
                        builder.c = cursor.getInt(6);
                    }
                    arrayList.add(l0.b_2.a(id, destination, builder.b()));
                }
                return null;
            }
        }
    }

    /**
     * Stores the event record in payload for the destination in extra, using the eventStore of the
     * DispatchContext in target. The insert runs as a kind 14 task handed to eventStore.f; an id
     * of 1 or more is passed with destination and record to l0.b_2.a, while -1 skips that call.
     * transport.n is called afterwards whatever the outcome.
     */
    @Override
    public Object c() {
        DispatchContext dispatchContext = (DispatchContext) this.target;
        e0.j_2 destination = (e0.j_2) this.extra;
        e0.i_2 eventRecord = (e0.i_2) this.payload;
        l0.h_2 eventStore = dispatchContext.eventStore;
        eventStore.getClass();
        b0.c_2 priority = destination.c;
        String eventName = eventRecord.a_3;
        String backendName = destination.a;
        String str = "TRuntime.".concat("SQLiteEventStore");
        // The debug message is only built when debug logging (level 3) is enabled for the tag.
        if (Log.isLoggable(str, 3)) {
            Log.d(str, "Storing event with priority=" + priority + ", name=" + eventName + " for destination " + backendName);
        }
        StoreCursorTask storeCursorTask = new StoreCursorTask(14);
        storeCursorTask.target = eventStore;
        storeCursorTask.payload = eventRecord;
        storeCursorTask.extra = destination;
        VarHandle.storeStoreFence();
        long longValue = ((Long) eventStore.f(storeCursorTask)).longValue();
        if (longValue >= 1) {
            l0.b_2.a(longValue, destination, eventRecord);
        }
        dispatchContext.transport.n(destination, 1, false);
        return null;
    }

    /**
     * For kind 1, pulls input into a LimitedOutputStream built with first argument 0 over a file
     * stream; every other kind uses 1 over an in-memory buffer. Returns what response.pull
     * returns.
     */
    @Override
    public Object parse(Reader response) throws IOException {
        switch (this.kind) {
            case 1: {
                AdbConnection state = (AdbConnection) this.target;
                String input = (String) this.extra;
                FileOutputStream output = (FileOutputStream) this.payload;
                // getClass() on state throws NullPointerException at once if target is null.
                state.getClass();
                return response.pull(input, new LimitedOutputStream(0, output));
            }
            default: {
                AdbConnection connection = (AdbConnection) this.target;
                String input = (String) this.extra;
                ByteArrayOutputStream output = (ByteArrayOutputStream) this.payload;
                connection.getClass();
                return response.pull(input, new LimitedOutputStream(1, output));
            }
        }
    }

    /**
     * Compares the device snapshot taken earlier, held in extra, with a fresh one of the selected
     * device; on any difference it marks the session finished before raising DEVICE_CHANGED, so
     * the flag is set even though the call fails.
     */
    @Override
    public void onDone() {
        MainActivity activity = (MainActivity) this.target;
        DeviceSnapshot packageState = (DeviceSnapshot) this.extra;
        ProbeSession session = (ProbeSession) this.payload;
        if (!BigNumUtil.areEqual(packageState, DeviceActionController.snapshotOf(activity.selectedDevice))) {
            session.finished = true;
            ThrowHelper.throwIoUnchecked("DEVICE_CHANGED");
        }
    }

    /**
     * Runs one device action per kind over the connection and returns localized status text or an
     * empty string; kinds 6, 7 and 8 return an empty string and leave their results in the
     * containers passed in extra or payload.
     */
    @Override
    public String fetch(AdbConnection response) throws IOException, NoSuchAlgorithmException, JSONException {
        int i = this.kind;
        // CRITICAL is the level that blocks destructive actions in kind 7 and marks packages in
        // kind 8.
        RiskLevel riskLevel = RiskLevel.CRITICAL;
        switch (i) {
            case 2:
                MainActivity.collectRestorePlan(
                        (MainActivity) this.target,
                        (long[]) this.extra,
                        (ArrayList) this.payload,
                        (AdbConnection) response
                );
                return "";
            case 3: {
                MainActivity activity = (MainActivity) this.target;
                File file = (File) this.extra;
                String input = (String) this.payload;
                DeviceStore store = MainActivity.appComponent;

                activity.getClass();
                try {
                    // The APK file is deleted in finally, whether the install succeeds or throws.
                    activity.logStore.installApk(response, file, input);
                    return activity.localize("completed", 1);
                } finally {
                    file.delete();
                }
            }
            case 4: {
                MainActivity activity = (MainActivity) this.target;
                DeviceConfig device = (DeviceConfig) this.extra;
                String text = (String) this.payload;
                // The journal entry is opened before any input is sent, so a failure still leaves
                // an entry; it is closed as unknown with a sanitized message before the exception
                // is rethrown.
                JSONObject entry = activity.journal.appendJournal(device, "REMOTE", "TEXT", null);

                try {
                    // Text whose characters all pass AsciiPrintableFilter is typed as shell
                    // commands, each preceded by a device check; any other text goes to
                    // AdbInputHelper with a kind 2 DeferredAction.
                    if (text.chars().allMatch(new AsciiPrintableFilter())) {
                        ArrayList<String> s = BigNumUtil.toInputCommands(text);

                        for (String cmd : s) {
                            response.verifyDevice();
                            response.runShellTrimmed(cmd);
                        }
                    } else {
                        DeferredAction action = new DeferredAction(2);
                        action.activity = activity;
                        action.response = response;
                        action.device = device;
                        VarHandle.storeStoreFence();
                        AdbInputHelper.startHelper(activity, response, action, text);
                    }

                    // Recorded as accepted once the commands have run or the helper has been
                    // started.
                    activity.journal.finishEntry(entry, "accepted", "");
                    return activity.localize("v71_input_sent");

                } catch (Exception e) {
                    activity.journal.finishEntry(entry, "unknown", PackageDebloater.sanitizeErrorMessage(e));
                    throw e;
                }
            }
            case 5: {
                MainActivity activity = (MainActivity) this.target;
                JSONObject payload = (JSONObject) this.extra;
                DeviceConfig device = (DeviceConfig) this.payload;
                DeviceStore store = MainActivity.appComponent;

                String result;
                // Proceeds only if the device, user and identity stored in the entry match the
                // connected device; otherwise RESTORE_DEVICE is raised and nothing is captured.
                if (BigNumUtil.matchesIdentity(
                        payload.optString("device"),
                        payload.optInt("user"),
                        payload.optString("identity"),
                        device.id,
                        device.userId,
                        device.identity
                )) {
                    response.verifyDevice();
                    // The fresh screenshot is saved as the entry's after image; only COMPARISON
                    // entries are closed here, and the pending comparison id is cleared when it
                    // names this entry.
                    byte[] image = response.captureScreenshot();
                    activity.journal.saveImage(payload, "after", image);

                    if (payload.optString("action").equals("COMPARISON")) {
                        activity.journal.finishEntry(payload, "saved", "");
                    }

                    if (activity.comparisonEntryId.equals(payload.optString("id"))) {
                        activity.comparisonEntryId = "";
                    }

                    result = activity.localize("saved");
                } else {
                    ThrowHelper.throwIoUnchecked("RESTORE_DEVICE");
                    result = null;
                }
                return result;
            }
            case 6: {
                MainActivity activity = (MainActivity) this.target;
                DeviceConfig device = (DeviceConfig) this.extra;
                String[] text = (String[]) this.payload;

                DeviceStore store = activity.adbBridge.journal;

                response.verifyDevice();
                // readDiskStats gives total bytes at index 0 and free bytes at index 1, as the
                // journal keys show; total must be above 0 and free at least 0 before anything
                // runs.
                long[] info = DeviceInfo.readDiskStats(response);

                if (info[0] > 0 && info[1] >= 0) {
                    // Trimming runs only if the pm usage text lists trim-caches; otherwise
                    // CACHE_UNSUPPORTED is raised.
                    boolean help = InputValidation.containsWord(ProcessScanner.usageOf(response, "pm"), "trim-caches");

                    if (help) {
                        JSONObject history = store.appendJournal(
                                response.deviceInfo,
                                "CACHE_STORAGE",
                                "/data",
                                new JSONObject()
                                        .put("freeBytes", info[1])
                                        .put("totalBytes", info[0]));
                        boolean ok;
                        long freeBefore;
                        long freeAfter;
                        try {
                            // The Long.MAX_VALUE check keeps total + 1 from overflowing; the
                            // command asks for one byte more free space than the whole disk holds,
                            // e.g. total 32,000,000,000 gives pm trim-caches 32000000001.
                            if (info[0] <= 0 || info[0] == Long.MAX_VALUE) {
                                throw new IOException("MEASUREMENT_UNAVAILABLE");
                            }
                            String shellCmd = "pm trim-caches " + (info[0] + 1);
                            store.putField(history, "command", shellCmd);
                            CommandResult act = response.execShell(shellCmd, 120000L);
                            String stderr = act.stderr();
                            String stdout = act.stdout();
                            int code = act.exitCode();
                            store.putField(history, "commandExit", code);
                            store.putField(history, "commandOutput",
                                    stdout + stderr);
                            // Free space is measured again after the command; a negative reading
                            // aborts with MEASUREMENT_UNAVAILABLE, even though the command has
                            // already run.
                            long[] after = DeviceInfo.readDiskStats(response);
                            if (after[1] < 0) {
                                throw new IOException("MEASUREMENT_UNAVAILABLE");
                            }
                            store.putField(history, "freeAfter", after[1]);
                            if (info[1] < 0 || after[1] < 0) {
                                throw new IOException("MEASUREMENT_UNAVAILABLE");
                            }
                            // Difference is after minus before; e.g. 1,000,000,000 free before and
                            // 1,250,000,000 after records 250,000,000.
                            store.putField(history, "difference",
                                    after[1] - info[1]);
                            // Success needs exit code 0 and neither Failure nor Exception in the
                            // combined output; otherwise the entry closes as partial, though the
                            // measurements are still stored.
                            ok = code == 0
                                    && !(stdout + stderr).contains("Failure")
                                    && !(stdout + stderr).contains("Exception");
                            store.finishEntry(history,
                                    ok ? "command_measured" : "partial",
                                    "Cache-file removal is not individually verified; /data measurement is factual."
                            );
                            freeBefore = info[1];
                            freeAfter = after[1];
                        } catch (Exception e) {
                            // Any failure after the entry was opened closes it as unknown with the
                            // exception text, then rethrows.
                            store.finishEntry(history, "unknown",
                                    e.toString());
                            throw e;
                        }
                        // The cached free-space figure is updated only when the profile shown
                        // belongs to this device.
                        if (activity.profileDeviceInfo != null
                                && activity.profileDeviceId.equals(device.id)) {
                            activity.profileDeviceInfo.diskFreeBytes = freeAfter;
                        }
                        StringBuilder message = new StringBuilder();
                        // (append translated result, before/after disk values, formatted gain/loss)
                        TextFormatter.appendLocalized(activity, ok
                                ? "cache_command_done"
                                : "cache_command_failed", new Object[0], message, "\n\n");
                        TextFormatter.appendLocalized(activity, "cache_report_v5", new Object[]{activity.formatSize(freeBefore), activity.formatSize(freeAfter), activity.formatSignedSize(freeAfter - freeBefore)}, message, "\n");
                        // The final message goes to text[0], the caller's output slot; it reports
                        // a gain only when free space strictly grew, so an equal reading counts as
                        // no gain.
                        text[0] = TextFormatter.appendLocalized(activity, freeAfter > freeBefore ? "cache_gain" : "cache_no_gain", new Object[0], message);
                        return "";
                    }
                    ThrowHelper.throwIoUnchecked("CACHE_UNSUPPORTED");
                } else {
                    ThrowHelper.throwIoUnchecked("MEASUREMENT_UNAVAILABLE");
                }
                return null;
            }
            case 7: {
                MainActivity entry = (MainActivity) this.target;
                ArrayList<String> invalid = (ArrayList<String>) this.extra;
                LinkedHashMap<String, Command> command = (LinkedHashMap<String, Command>) this.payload;
                PackageDebloater store = entry.logStore;
                store.getClass();
                response.verifyDevice();
                // The pending map is rebuilt from scratch: backups prepared for the old entries
                // are removed first, then the map is cleared.
                HashMap pending = store.pendingActions;
                // Delete the APK backups prepared for the previous pending actions
                for (RuleKey rule : (Collection<RuleKey>) pending.values()) {
                    JSONArray backups = rule.payload().optJSONArray("apkBackup");
                    if (backups != null) {
                        for (int index = 0; index < backups.length(); index++) {
                            try {
                                File file = new File(backups.getString(index))
                                        .getCanonicalFile();
                                // A backup is deleted only if its canonical path lies inside
                                // backupDir and its parent folder name starts with prepared-; the
                                // canonical form resolves .. segments and links before the prefix
                                // test. The parent is then deleted, which succeeds only once it is
                                // empty, and an error on one file is ignored so the rest continue.
                                if (file.getPath().startsWith(
                                        ((File) store.journal.backupDir)
                                                .getCanonicalPath()
                                                + File.separator)
                                        && file.getParentFile()
                                        .getName()
                                        .startsWith("prepared-")) {
                                    file.delete();
                                    file.getParentFile().delete();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                pending.clear();
                // Packages are listed once from the device; each requested name is validated and
                // looked up there, and names not found or not installed are skipped with no
                // warning.
                Collection packages = store.listPackages(response);
                ArrayList<String> result = new ArrayList<>();
                for (Map.Entry<String, Command> entryPayload : command.entrySet()) {
                    String pkg = entryPayload.getKey();
                    PackageDebloater.checkPackageName(pkg);
                    Command o = entryPayload.getValue();
                    Stream stream = packages.stream();
                    ValueFilterPredicate filter = new ValueFilterPredicate(24);
                    filter.value = pkg;
                    VarHandle.storeStoreFence();
                    PackageStatus out = (PackageStatus) stream.filter(filter).findFirst().orElse(null);
                    if (out != null && out.installed) {
                        RiskLevel risk = store.getRiskLevel(response, out);
                        Set<String> allow = DangerousActions.ACTIONS;
                        // Destructive actions (DISABLE, UNINSTALL, STOP, CLEAR_DATA) on a CRITICAL
                        // package are refused with a pkg|v77_critical warning and never queued.
                        if (Set.of("DISABLE", "UNINSTALL", "STOP", "CLEAR_DATA")
                                    .contains(o.name())
                                && risk == riskLevel) {
                            result.add(pkg.concat("|v77_critical"));
                        } else {
                            JSONObject restored = PackageDebloater.packageStateJson(
                                    response,
                                    out
                            );
                            boolean member = Set.of("DISABLE", "UNINSTALL", "STOP", "CLEAR_DATA")
                                    .contains(o.name());
                            // Non-destructive actions always count as syncable, destructive ones
                            // only at OPTIONAL risk. An unknown prior state or an unsyncable risk
                            // adds a warning, but the action is still queued; e.g. UNINSTALL at a
                            // risk other than OPTIONAL or CRITICAL, with known state, yields only
                            // pkg|v77_risk_unknown.
                            boolean syncable = !member || risk == RiskLevel.OPTIONAL;
                            boolean stateKnown = restored.optBoolean("stateKnown");
                            restored.has("apkBackup");
                            if (!stateKnown || !syncable) {
                                if (!restored.optBoolean("stateKnown")) {
                                    result.add(pkg.concat("|v77_state_unknown"));
                                }
                                if (!syncable) {
                                    result.add(pkg.concat("|v77_risk_unknown"));
                                }
                            }
                            // Queued under the action key, together with the connection's context
                            // key, the action name, the package and the captured state JSON.
                            pending.put(
                                    PackageDebloater.actionKey(
                                            o,
                                            pkg
                                    ),
                                    new RuleKey(
                                            PackageDebloater.contextKey(
                                                    response
                                            ),
                                            o.name(),
                                            pkg,
                                            restored,
                                            false
                                    )
                            );
                        }
                    }
                }
                // The device is checked again before the warnings are published, so a device
                // switch during the loop fails the call and leaves invalid untouched, though
                // pending has already been replaced.
                response.verifyDevice();
                invalid.addAll(result);
                return "";
            }
            case 8: {
                MainActivity target = (MainActivity) this.target;
                List<String> eligible = (List<String>) this.extra;
                ArrayList<String> critical = (ArrayList<String>) this.payload;
                Collection packages = target.logStore
                        .listPackages(response);
                // Adds each eligible package whose risk is CRITICAL to payload; packages missing
                // from the device listing are skipped.
                for (String pkg : eligible) {
                    Stream stream = packages.stream();
                    ValueFilterPredicate filter = new ValueFilterPredicate(10);
                    filter.value = pkg;
                    VarHandle.storeStoreFence();
                    PackageStatus options = (PackageStatus) stream.filter(filter).findFirst().orElse(null);
                    if (options != null && target.logStore.getRiskLevel(response, options) == riskLevel) {
                        critical.add(pkg);
                    }
                }
                return "";
            }
            case 9: {
                MainActivity device = (MainActivity) this.target;
                String[] destination = (String[]) this.extra;
                PackageStatus o = (PackageStatus) this.payload;
                DeviceStore logic = MainActivity.appComponent;

                String pkg = o.packageName;
                // The name is validated before it is concatenated into the shell command; the
                // trimmed dumpsys output goes to destination[0].
                PackageDebloater.checkPackageName(pkg);
                destination[0] = response.runShellTrimmed("dumpsys package ".concat(pkg));
                return device.localize("ready");
            }
            default: {
                MainActivity entry = (MainActivity) this.target;
                String target = (String) this.extra;
                String selection = (String) this.payload;
                // Any kind not matched above renames through performFileAction, with extra and
                // payload as its two string arguments.
                entry.logStore.performFileAction(response, "RENAME", target, selection);
                return entry.localize("completed", 1);
            }
        }
    }
}
