/*
 * Manages the premium_lifetime in-app purchase through the billing client and keeps the
 * entitlement in SharedPreferences. refreshPrice connects the client; when setup succeeds,
 * onSetupFinished calls refreshPrice again, which then queries owned purchases and the price. buy
 * and queryPurchases submit purchase queries, and onPurchaseUpdate re-queries ownership after a
 * successful update. processPurchase checks a purchase's signature and then either grants the
 * entitlement or revokes it and asks for acknowledgement. purchaseQueryId and priceRequestId
 * number the queries, close bumps both, and each step is logged to logcat and to an AtomicFile.
 */
package app.adb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.util.Log;

import app.DispatchTask;
import app.TaskHandler;
import app.ThrowHelper;
import app.UiTask;

import com.android.billingclient.api.BillingCall;
import com.android.billingclient.api.ClientParams;
import com.android.billingclient.api.FetchRequest;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseClient;
import com.android.billingclient.api.PurchaseProduct;

import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.u0_2;
import com.google.android.gms.internal.play_billing.y;

import dev.tvdebloater.adbprobe.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public final class BillingManager implements AutoCloseable {

    // RSA public key used to verify purchase signatures
    private static final String VERIFICATION_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi9O+rORm7i21p3RdLE9TwgxS0TNlk0rtx7HCB3iHVEfKAzp+Wib5JyjfABj2Dc7irAb9MZYr0GKZwLdJPC12MXtXQjxImqK/xBkf7jJIFnEN4f7eM6OZzyIrXn/GIQKG9oKxwHxlkh1HimhtrUL1sK+iCh2sIyiCBIB5lkwdkFgfiO8WW0x9LFviaHcGhYbpbJZI1MmHd+RAqfAFahZIc7urmnFWnR36bFyTtYUjofdzitgWENBV0Jo9Wu1FafUWG8gL6ySuguAzr1icbNAuGmfUFeOiZkeiOJuJ7MxzROPNWW10PwB0nhgSoDrbi2pY9RtAaDWYpdPU3l8L5ty9yQIDAQAB";

    public MainActivity activity;
    public MessageHelper messages;
    public SharedPreferences prefs;
    public PurchaseClient billingClient;
    /**
     * Holds every logged line; log rewrites the whole file from its chunks on each call.
     */
    public ShellLog logBuffer;
    public AtomicFile logFile;
    // True while the entitlement is granted: buy() then reports it as owned instead of selling it
    // again, and the gates read it.
    public volatile boolean buyBlocked;
    /**
     * Set only by close; buy, refreshPrice and onPurchaseUpdate return at once when it is true.
     */
    public boolean closed;
    /**
     * True from startConnection until onSetupFinished, so refreshPrice starts no second connection
     * attempt in between.
     */
    public boolean connecting;
    /**
     * Set by buy just before it submits its query; cleared by onPurchaseUpdate and refreshPrice.
     * While it is true, buy does nothing.
     */
    public boolean purchaseInProgress;
    /**
     * Incremented by each queryPurchases and by close; the new value goes to that query's
     * OwnershipListener as keyCode.
     */
    public int purchaseQueryId;
    /**
     * Incremented by close and by each non-forced queryProductDetails, whose new value becomes the
     * handler's attempt.
     */
    public int priceRequestId;
    public String priceText;
    /**
     * Set to billing_loading_price while connecting or querying the price, and to
     * billing_retry_price after a failed setup.
     */
    public String statusKey;

    @Override
    public final void close() {
        // closed is set first, so buy, refreshPrice and onPurchaseUpdate ignore anything that
        // comes after close.
        closed = true;
        // Bumping both counters leaves every outstanding query holding a generation that no longer
        // equals the current one.
        purchaseQueryId++;
        priceRequestId++;
        billingClient.endConnection();
    }

    public final void buy() {
        // A second call while an earlier purchase result is pending is ignored here.
        if (closed || purchaseInProgress) {
            return;
        }
        // Already entitled: BillingTask(3) is posted and ownership is queried again instead of
        // buying.
        if (buyBlocked) {
            log("BUY prevented alreadyGranted=true");
            BillingTask task = new BillingTask(3);
            task.manager = this;
            runOnUi(task);
            queryPurchases();
            return;
        }
        // With a blank key, verifyPurchase could never accept a purchase, so buying is refused up
        // front with BillingTask(4).
        if (VERIFICATION_KEY.isBlank()) {
            log("BUY blocked verificationKeyMissing=true");
            BillingTask task = new BillingTask(4);
            task.manager = this;
            runOnUi(task);
            return;
        }
        PurchaseClient client = billingClient;
        // Not connected: refreshPrice starts a connection, or returns if one is already pending,
        // and BillingTask(5) is posted. Nothing is queued, so buy has to be called again once the
        // client is connected.
        if (!client.connected && !client.isReady()) {
            refreshPrice();
            BillingTask task = new BillingTask(5);
            task.manager = this;
            runOnUi(task);
            return;
        }
        // Set before submitting, so a repeat call during the query returns at the guard above.
        purchaseInProgress = true;
        TaskHandler callback = new TaskHandler(3);
        callback.payload = this;
        // Query in-app purchases; if the call can't be scheduled, answer with the client's error result
        BillingCall call = new BillingCall(3);
        call.callback = callback;
        call.productType = "inapp";
        call.client = client;
        u0_2 onTimeout = new u0_2(1);
        onTimeout.L = client;
        onTimeout.M = callback;
        if (PurchaseClient.submit(call, 30000L, onTimeout, client.handler(), client.executor()) == null) {
            FetchRequest result = client.currentErrorResult();
            client.logFailure(25, 9, result);
            callback.onPurchaseResult(result, y.O);
        }
    }

    public final void handlePurchaseResult(FetchRequest result) {
        int responseCode = result.responseCode;
        // Success posts nothing here; onPurchaseUpdate re-queries purchases for code 0 after this
        // returns.
        if (responseCode == 0) {
            return;
        }
        BillingTask task;
        // Code 1 posts BillingTask(11). Code 7 re-queries purchases with no task. Any other
        // non-zero code posts BillingTask(13).
        if (responseCode != 1) {
            if (responseCode == 7) {
                queryPurchases();
                return;
            }
            task = new BillingTask(13);
        } else {
            task = new BillingTask(11);
        }
        task.manager = this;
        runOnUi(task);
    }

    public final void onPurchaseUpdate(FetchRequest result) {
        if (closed) {
            return;
        }
        // The flag is cleared before the result is handled, so buy can start again whatever the
        // outcome.
        purchaseInProgress = false;
        logResponse("PURCHASE_UPDATE", result);
        handlePurchaseResult(result);
        // Only success re-queries here; code 7 has already re-queried inside handlePurchaseResult.
        if (result.responseCode == 0) {
            queryPurchases();
        }
    }

    public final void processPurchase(Purchase purchase, int generation) {
        JSONObject payload = purchase.parsed;
        // A failed verification posts BillingTask(6) and leaves the stored preferences and
        // buyBlocked untouched.
        if (!verifyPurchase(purchase)) {
            log("ENTITLEMENT rejected verificationFailed=true");
            BillingTask task = new BillingTask(6);
            task.manager = this;
            runOnUi(task);
            return;
        }
        // optBoolean falls back to true, so a purchase without an acknowledged field is granted at
        // once.
        if (payload.optBoolean("acknowledged", true)) {
            grantEntitlement(purchase);
            return;
        }
        // Unacknowledged: the entitlement is revoked first, so the app stays locked while the
        // acknowledge call is pending.
        revokeEntitlement();
        PurchaseClient client = billingClient;
        // The token is read from token, falling back to purchaseToken.
        String token = payload.optString("token", payload.optString("purchaseToken"));
        if (token != null) {
            ClientParams acknowledgeParams = new ClientParams(0, '\0');
            acknowledgeParams.value = token;
            ReplyHandler callback = new ReplyHandler();
            callback.session = this;
            // The caller's generation and the purchase travel with the acknowledge reply.
            callback.index = generation;
            callback.request = purchase;
            client.acknowledgePurchase(acknowledgeParams, callback);
            return;
        }
        ThrowHelper.throwIllegalArgumentMessage("Purchase token must be set");
    }

    public final void queryPurchases() {
        // The pre-increment gives each query a new generation; for example, purchaseQueryId 3
        // becomes 4, and the listener gets keyCode 4.
        int generation = ++purchaseQueryId;
        PurchaseClient client = billingClient;
        OwnershipListener callback = new OwnershipListener();
        callback.owner = this;
        callback.keyCode = generation;
        BillingCall call = new BillingCall(3);
        call.callback = callback;
        call.productType = "inapp";
        call.client = client;
        u0_2 onTimeout = new u0_2(1);
        onTimeout.L = client;
        onTimeout.M = callback;
        // Uses the same 30000 ms submit as buy, but an OwnershipListener answers it; if the call
        // can't be scheduled, the listener is fed the client's error result immediately.
        if (PurchaseClient.submit(call, 30000L, onTimeout, client.handler(), client.executor()) == null) {
            FetchRequest result = client.currentErrorResult();
            client.logFailure(25, 9, result);
            callback.onPurchaseResult(result, y.O);
        }
    }

    public final void refreshPrice() {
        PurchaseClient devices = billingClient;
        if (closed) {
            return;
        }
        // A pending buy is cleared even when the method returns just below because a connection is
        // under way.
        purchaseInProgress = false;
        if (connecting) {
            return;
        }
        // Connected: both ownership and the price are refreshed, and the price query is
        // non-forced, so it takes a new priceRequestId.
        if (devices.connected || devices.isReady()) {
            log("REFRESH ready=true requeryPurchases=true requeryPrice=true");
            queryPurchases();
            queryProductDetails(false);
            return;
        }
        // Trace: the first call while disconnected sets connecting and starts setup. A call before
        // setup ends returns at the connecting guard. Setup code 0 clears connecting and calls
        // refreshPrice again, which now takes the ready branch.
        connecting = true;
        statusKey = "billing_loading_price";
        ClientParams connectionParams = new ClientParams(16, '\0');
        connectionParams.value = this;
        devices.startConnection(connectionParams);
    }

    /**
     * The client calls this when a startConnection attempt ends; only then may refreshPrice start
     * another. Once connected, refreshPrice queries the purchases and the price.
     */
    public final void onSetupFinished(FetchRequest result) {
        // Cleared first, or the refreshPrice call below would stop at its connecting guard.
        connecting = false;
        logResponse("SETUP", result);
        if (result.responseCode == 0) {
            refreshPrice();
            return;
        }
        // On failure the client stays disconnected; the retry key is stored and DispatchTask(6) on
        // messages is posted, as after a grant or a revoke.
        statusKey = "billing_retry_price";
        DispatchTask task = new DispatchTask(6);
        task.payload = messages;
        runOnUi(task);
    }

    public final void queryProductDetails(boolean requestPrice) {
        int generation;
        // A forced request uses generation 0 and leaves priceRequestId alone; any other request
        // takes the next id, so 4 becomes 5 for both the counter and the handler's attempt.
        if (requestPrice) {
            generation = 0;
        } else {
            generation = this.priceRequestId + 1;
            priceRequestId = generation;
        }
        statusKey = "billing_loading_price";
        PurchaseClient devices = billingClient;
        PurchaseProduct productQuery = new PurchaseProduct();
        productQuery.productId = "premium_lifetime";
        productQuery.productType = "inapp";
        List<PurchaseProduct> list = List.of(productQuery);
        // List.of yields a one-element list, and every product is recorded as inapp, so the
        // empty-list and same-type checks pass for this query.
        if (list != null && !list.isEmpty()) {
            HashSet<String> productTypes = new HashSet<>();
            for (PurchaseProduct product : list) {
                productTypes.add("inapp");
            }
            if (productTypes.size() <= 1) {
                t_2 products = t_2.j(list);
                if (products != null) {
                    ClientParams priceParams = new ClientParams(1, '\0');
                    priceParams.value = products;
                    ProductDetailsHandler handler = new ProductDetailsHandler();
                    handler.session = this;
                    handler.forced = requestPrice;
                    handler.attempt = generation;
                    devices.queryDetails(priceParams, handler);
                    return;
                }
                ThrowHelper.throwIllegalArgumentMessage("Product list must be set to a non empty list.");
                return;
            }
            ThrowHelper.throwIllegalArgumentMessage("All products should be of the same product type.");
            return;
        }
        ThrowHelper.throwIllegalArgumentMessage("Product list cannot be empty.");
    }

    public final void revokeEntitlement() {
        // Every stored preference is cleared, not only the purchase keys. Clearing buyBlocked lets
        // buy() start a purchase flow again.
        buyBlocked = false;
        prefs.edit().clear().apply();
        // Posts the same DispatchTask(6) on messages that grantEntitlement and a failed setup
        // post.
        DispatchTask task = new DispatchTask(6);
        task.payload = messages;
        runOnUi(task);
    }

    public final void grantEntitlement(Purchase purchase) {
        // Setting buyBlocked makes buy() query purchases instead of starting a flow.
        buyBlocked = true;
        // Stores the purchase JSON and signature as received, plus acknowledged=true; apply writes
        // asynchronously, while buyBlocked is already set.
        prefs.edit().putString("json", purchase.rawJson)
                .putString("signature", purchase.signature)
                .putBoolean("acknowledged", true)
                .apply();
        log("ENTITLEMENT granted acknowledged=true");
        DispatchTask task = new DispatchTask(6);
        task.payload = messages;
        runOnUi(task);
    }

    public final void runOnUi(Runnable task) {
        Activity host = activity;
        // Each task is wrapped in UiTask(14), targeting this manager, before it goes to the
        // activity's UI thread.
        UiTask wrapper = new UiTask(14);
        wrapper.target = this;
        wrapper.arg = task;
        host.runOnUiThread(wrapper);
    }

    public final boolean verifyPurchase(Purchase purchase) {
        String packageName = activity.getPackageName();
        JSONObject raw = purchase.parsed;
        String purchasePackage = raw.optString("packageName");
        ArrayList productIds = purchase.getProducts();
        int purchaseState = purchase.getPurchaseState();
        int sigValid;
        // The signature is checked only for state 1; any other state counts as unsigned.
        if (purchase.getPurchaseState() == 1) {
            String json = purchase.rawJson;
            String signature = purchase.signature;
            boolean verified;
            // A blank key, JSON or signature counts as unverified without any attempt to verify.
            if (!VERIFICATION_KEY.isBlank() && !json.isBlank() && !signature.isBlank()) {
                try {
                    // The key is Base64 X.509 data; the signature is SHA1withRSA over the UTF-8
                    // bytes of the raw JSON.
                    PublicKey key = KeyFactory.getInstance("RSA")
                            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(VERIFICATION_KEY)));
                    Signature verifier = Signature.getInstance("SHA1withRSA");
                    verifier.initVerify(key);
                    verifier.update(json.getBytes(StandardCharsets.UTF_8));
                    verified = verifier.verify(Base64.getDecoder().decode(signature));
                } catch (Exception e) {
                    verified = false;
                }
            } else {
                verified = false;
            }
            sigValid = verified ? 1 : 0;
        } else {
            sigValid = 0;
        }
        boolean acknowledged = raw.optBoolean("acknowledged", true);
        int result;
        // Codes: product missing gives 1; wrong package gives 3; state 2 gives 2; state 1 with a
        // good signature gives 5 or 4 by acknowledged, and otherwise 3; any other state gives 1.
        // Example: own package, state 1, valid signature, acknowledged false gives 4, so the
        // method returns true and processPurchase goes on to acknowledge. The acknowledged flag
        // therefore never changes the return value.
        if (productIds.contains("premium_lifetime")) {
            result = 3;
            if (packageName.equals(purchasePackage)) {
                if (purchaseState == 2) {
                    result = 2;
                } else if (purchaseState == 1) {
                    if (sigValid != 0) {
                        result = acknowledged ? 5 : 4;
                    }
                } else {
                    result = 1;
                }
            }
        } else {
            result = 1;
        }
        // 4 and 5 mark a purchased, correctly signed premium_lifetime entry
        return result == 5 || result == 4;
    }

    public final void logResponse(String source, FetchRequest result) {
        // Only the debug message is sanitized here; log sanitizes the whole line again.
        log(source + " responseCode=" + result.responseCode
                + " debugMessage=" + ShellLog.sanitize(result.debugMessage));
    }

    public final void log(String message) {
        String sanitized = ShellLog.sanitize(message);
        // The buffer entry gets a millisecond timestamp; the logcat line has none.
        logBuffer.append(System.currentTimeMillis() + " " + sanitized);
        Log.i("TVDB_Billing", sanitized);
        try {
            // Each call rewrites the whole file from the buffer, so after every finished write the
            // file matches the buffer.
            var output = logFile.startWrite();
            try {
                String full;
                synchronized (logBuffer) {
                    // The chunks are joined while the logBuffer monitor is held; the file write
                    // happens after it is released.
                    full = String.join("\n", logBuffer.chunks);
                }
                output.write(full.getBytes(StandardCharsets.UTF_8));
                logFile.finishWrite(output);
            } catch (Exception e) {
                // failWrite discards this attempt, leaving the last finished file in place.
                logFile.failWrite(output);
            }
        } catch (Exception ignored) {
        }
    }
}
