/*
 * Implements several unrelated callback roles in one class, and each method casts the untyped
 * payload to the object its role needs, so a caller must set payload to the matching type before
 * calling. onPurchaseResult checks existing purchases before a buy and posts a numbered
 * BillingTask to the UI thread, or queries product details. apply groups cursor rows by id into a
 * map, and postRequest sends a gzip-compressed JSON POST and turns the outcome into a
 * TransportResponse. flushPending uses kind to choose between replaying loaded events and clearing
 * a dropped-event table. fetch collects hardware, CPU, uptime, network and display details over an
 * adb connection into a one-element array.
 */
package app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dev.tvdebloater.adbprobe.MainActivity;

import app.adb.AdbConnection;
import app.adb.ProcessParser;
import app.adb.BillingManager;
import app.adb.BillingTask;
import app.adb.DeviceInfo;
import app.adb.HardwareInfo;
import app.adb.FileOperation;
import app.codec.EncodeException;
import com.android.billingclient.api.FetchRequest;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseListener;
import app.data.DataHolder;
import app.db.CursorMapper;
import app.net.Handler2;
import app.parse.RequestBody;
import app.parse.ResponseParser;
import app.destination.Destination;
import app.snapshot.Snapshot;
import app.store.Factory;
import app.store.Handle;
import app.store.Row;
import app.transport.TransportConfig;
import app.transport.TransportResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.invoke.VarHandle;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class TaskHandler
        implements FileOperation, PurchaseListener, CursorMapper, Handle {

    /**
     * Read only by flushPending: 4 selects the database cleanup, and any other value selects the
     * event replay.
     */
    public final int kind;
    /**
     * Holds a BillingManager, a HashMap, a TransportConfig, a Snapshot or DataHolder, or a
     * HardwareInfo[] depending on the method called; a mismatch raises ClassCastException at the
     * cast.
     */
    public Object payload;

    public TaskHandler(int kind) {
        this.kind = kind;
    }

    /**
     * Returns early if the manager is closed, and posts task 8 on a nonzero response code.
     * Otherwise the first "premium_lifetime" purchase in state 2 or 1 decides the outcome, and
     * purchases for that product in other states are skipped.
     */
    @Override
    public void onPurchaseResult(FetchRequest result, List purchases) {
        BillingManager controller = (BillingManager) payload;
        if (controller.closed) {
            return;
        }
        controller.logResponse("BUY_PREFLIGHT", result);
        if (result.responseCode != 0) {
            controller.purchaseInProgress = false;
            BillingTask task = new BillingTask(8);
            task.manager = controller;
            // Keeps the store to task.manager from being reordered after the task is handed to
            // another thread, so the UI side never sees a task without its manager.
            VarHandle.storeStoreFence();
            controller.runOnUi(task);
            return;
        }
        for (Purchase p : (List<Purchase>) purchases) {
            if (p.getProducts().contains("premium_lifetime")) {
                if (p.getPurchaseState() == 2) {
                    controller.purchaseInProgress = false;
                    BillingTask task = new BillingTask(9);
                    task.manager = controller;
                    VarHandle.storeStoreFence();
                    controller.runOnUi(task);
                    return;
                } else if (p.getPurchaseState() == 1) {
                    controller.purchaseInProgress = false;
                    controller.log("BUY prevented existingPurchase=true");
                    if (controller.verifyPurchase(p)) {
                        // Pre-increment passes the new id, e.g. purchaseQueryId 4 becomes 5 and 5
                        // is passed; task 10 follows success and task 12 a failed verification.
                        controller.processPurchase(p, ++controller.purchaseQueryId);
                        BillingTask task = new BillingTask(10);
                        task.manager = controller;
                        VarHandle.storeStoreFence();
                        controller.runOnUi(task);
                    } else {
                        BillingTask task = new BillingTask(12);
                        task.manager = controller;
                        VarHandle.storeStoreFence();
                        controller.runOnUi(task);
                    }
                    return;
                }
            }
        }
        // Reached on response code 0 with no matching purchase in state 1 or 2, including an empty
        // list; purchaseInProgress is left unchanged on this path.
        controller.queryProductDetails(true);
    }

    /**
     * Reads from the cursor's current position and leaves the cursor open; the result lives in
     * payload and null is returned. For example, rows (7,a,x), (7,b,y) and (9,a,z) give {7: {a=x,
     * b=y}, 9: {a=z}}.
     */
    @Override
    public Object apply(Object input) {
        HashMap<Long, Set<Row>> entries = (HashMap<Long, Set<Row>>) payload;
        Cursor cursor = (Cursor) input;
        while (cursor.moveToNext()) {
            // Insert item into map
            long id = cursor.getLong(0);
            Set<Row> item = entries.get(id);
            if (item == null) {
                item = new HashSet<>();
                entries.put(id, item);
            }
            String name = cursor.getString(1);
            String value = cursor.getString(2);
            Row row = new Row();
            row.name = name;
            row.value = value;
            // Orders the stores to name and value before the row becomes reachable through the
            // set.
            VarHandle.storeStoreFence();
            item.add(row);
        }
        return null;
    }

    /**
     * Connect and encode failures come back as synthetic 500 or 400 responses instead of
     * exceptions. Errors from getResponseCode or from reading the body still propagate as
     * IOException.
     */
    public TransportResponse postRequest(Handler2 request) throws IOException {
        TransportConfig config = (TransportConfig) payload;
        URL url = (URL) request.url;
        String requestTag = "TRuntime.".concat("CctTransportBackend");
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(config.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed automatically, so that a 301, 302 or 307 reaches the check
        // below and its target can be returned to the caller.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.apiKey;
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // ConnectException and UnknownHostException are subclasses of IOException, so they must be
        // caught first to map to 500; any other write failure maps to 400.
        try {
            try (OutputStream outputStream = connection.getOutputStream()) {
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
                    RequestBody cctRequest = (RequestBody) request.body;
                    config.encoder.write(cctRequest, new BufferedWriter(new OutputStreamWriter(gzipOutputStream)));
                }
            }
        } catch (ConnectException e) {
            ProcessParser.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new TransportResponse(500, null, 0L);
        } catch (UnknownHostException e) {
            ProcessParser.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new TransportResponse(500, null, 0L);
        } catch (EncodeException | IOException e) {
            ProcessParser.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new TransportResponse(400, null, 0L);
        }
        int responseCode = connection.getResponseCode();
        String statusTag = "TRuntime.".concat("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        ProcessParser.logDebug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
        ProcessParser.logDebug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
        // Returns the Location header as the new URL with a zero wait, and leaves the retry to the
        // caller.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String redirect = connection.getHeaderField("Location");
            return new TransportResponse(responseCode, new URL(redirect), 0L);
        }
        // Any other non-200 code is returned without reading the body.
        if (responseCode != 200) {
            return new TransportResponse(responseCode, null, 0L);
        }
        try (InputStream inputStream = connection.getInputStream()) {
            TransportResponse transportResponse;
            InputStream selectedInputStream = inputStream;
            // The body is wrapped for decompression only when the server declares gzip; without
            // that header the raw stream is parsed.
            if ("gzip".equals(connection.getHeaderField("Content-Encoding"))) {
                selectedInputStream = new GZIPInputStream(inputStream);
            }
            try {
                // Only nextRequestWaitMillis is taken from the parsed response.
                long nextRequestWaitMillis = ResponseParser.parse(new BufferedReader(new InputStreamReader(selectedInputStream))).nextRequestWaitMillis;
                transportResponse = new TransportResponse(responseCode, null, nextRequestWaitMillis);
            } catch (Throwable throwable) {
                if (selectedInputStream != null) {
                    try {
                        selectedInputStream.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                }
                throw throwable;
            }
            if (selectedInputStream != null) {
                selectedInputStream.close();
            }
            return transportResponse;
        }
    }

    @Override
    public Object flushPending() {
        switch (kind) {
            default:
                Snapshot snapshot = (Snapshot) payload;
                // Loads the queued events through the snapshot's factory and dispatches each one
                // with the arguments 1 and false.
                Iterable<Destination> events = (Iterable<Destination>) ((Factory) snapshot.factory).load(new ThrowHelper());
                for (Destination queueEvent : events) {
                    ((Handler2) snapshot.handler).dispatch(queueEvent, 1, false);
                }
                break;
            case 4:
                DataHolder running = (DataHolder) payload;
                Factory mob = running.mob;
                // Both statements run in one transaction: if either throws,
                // setTransactionSuccessful is skipped and endTransaction rolls both back.
                final SQLiteDatabase db = mob.openDatabase();
                db.beginTransaction();
                try {
                    db.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The current clock reading is concatenated directly into the SQL as the new
                    // upload timestamp.
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + mob.clock.nowMs()).execute();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
        }
        return null;
    }

    /**
     * Every field is preset to "" or -1, so a step that finds nothing keeps its default. The
     * device is verified before and after collection, the result goes to out[0], and "" is
     * returned.
     */
    @Override
    public String fetch(AdbConnection adb) {
        HardwareInfo[] out = (HardwareInfo[]) payload;
        Object appState = MainActivity.appState;

        adb.verifyDevice();
        HardwareInfo info = new HardwareInfo();

        info.socModel = "";
        info.abiList = "";
        info.defaultRoute = "";
        info.networkInterfaces = "";
        info.displaySize = "";
        info.coreCount = -1;
        info.uptimeSeconds = -1L;
        info.deviceInfo = DeviceInfo.collect(adb);

        // ── Part 1: hardware & processor ──
        info.socModel = HardwareInfo.runCommand(adb, "getprop ro.soc.model"); // SoC try #1
        // The SoC falls back in order: ro.soc.model, then the cpuinfo keys Hardware, model name
        // and Processor, with the first match winning, then ro.hardware.
        if (info.socModel.isBlank()) { // SoC try #2
            final String cpuInfo = HardwareInfo.runCommand(adb, "cat /proc/cpuinfo");
            boolean cpuSet = false;
            for (String key: List.of("Hardware", "model name", "Processor")) {
                // Case-insensitive and multiline, so for example a line "hardware\t: X" yields
                // "X"; the key is inserted into the pattern unescaped.
                final Matcher mm = Pattern.compile("(?mi)^" + key + "\\s*:\\s*(.+)$").matcher(cpuInfo);
                if (mm.find()) {
                    info.socModel = mm.group(1).trim();
                    cpuSet = true;
                    break;
                }
            }
            if (!cpuSet) {
                info.socModel = "";
            }
        }
        if (info.socModel.isBlank()) { // SoC try #3 (last)
            info.socModel = HardwareInfo.runCommand(adb, "getprop ro.hardware");
        }
        info.abiList = HardwareInfo.runCommand(adb, "getprop ro.product.cpu.abilist"); // ABI list

        // ── Part 2: CPU ──
        String cpuInfo = HardwareInfo.runCommand(adb, "cat /proc/cpuinfo");
        final Set<String> cpuIds = new HashSet<>();
        Matcher matcher = Pattern.compile("(?m)^processor\\s*:\\s*(\\d+)\\s*$").matcher(cpuInfo);
        while (matcher.find()) {
            cpuIds.add(matcher.group(1));
        } // Parse processor entries
        info.coreCount = cpuIds.isEmpty() ? -1 : cpuIds.size(); // Count available cores

        // ── Part 3: uptime ──
        String uptimeInfo = HardwareInfo.runCommand(adb, "cat /proc/uptime");
        long upTimeSeconds = -1; // Default upTimeSeconds
        try {
            // Parse uptime string, convert to long with boundary checks
            String[] parts = uptimeInfo.trim().split("\\s+");
            // The first field of /proc/uptime is seconds with a fraction, e.g. "12345.67 890.12"
            // gives 12345. Empty output throws and keeps -1, and NaN, infinite or negative values
            // also give -1.
            double raw = Double.parseDouble(parts[0]);
            upTimeSeconds = (Double.isFinite(raw) && raw >= 0) ? (long) raw : -1;
        } catch (Exception ignored) { /* Ignore parsing errors */ }
        info.uptimeSeconds = upTimeSeconds;

        // ── Part 4: network details ──
        String networkInfo = HardwareInfo.runCommand(adb, "ip -o addr show scope global");
        List<String> networkList = new ArrayList<>();
        // Takes the interface name and the address with its prefix from each "index: name
        // inet|inet6 address" line, joined as "name · address".
        matcher = Pattern.compile("(?m)^\\d+:\\s+(\\S+)\\s+inet6?\\s+(\\S+)").matcher(networkInfo);
        while (matcher.find()) { // Match network lines
            networkList.add(matcher.group(1) + " · " + matcher.group(2));
        }
        info.networkInterfaces = String.join("\n", networkList); // Join into single string

        String routeInfo = HardwareInfo.runCommand(adb, "ip route show default");
        // Takes the interface after "dev" on the first default route line, or "" if there is none.
        matcher = Pattern.compile("(?m)^default\\s+.*?\\bdev\\s+(\\S+)").matcher(routeInfo);
        info.defaultRoute = matcher.find() ? matcher.group(1) : ""; // Default route interface

        // ── Part 5: display ──
        String displayInfo = HardwareInfo.runCommand(adb, "wm size");
        // The last size pair wins, e.g. output "Physical size: 1920x1080" then "Override size:
        // 1280x720" gives "1280 × 720".
        matcher = Pattern.compile("(\\d+)\\s*x\\s*(\\d+)").matcher(displayInfo);
        String displaySize = "";
        while (matcher.find()) {
            displaySize = matcher.group(1) + " × " + matcher.group(2); // Extract resolution
        }
        info.displaySize = displaySize;

        adb.verifyDevice();
        out[0] = info;
        return "";
    }
}
