package com.android.billingclient.api;

import a0.i_2;
import a0.j_2;
import a0.k;
import a0.o_2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.adb.BillingManager;
import app.adb.ProductDetailsHandler;
import app.adb.ReplyHandler;
import app.crypto.ProbeResult;
import app.crypto.Task;

import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.u0_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Play Billing library's client (BillingClientImpl), which is not available
 * here. No store stands behind it, so it answers as for a user who has not paid: it serves the
 * details of the one-time product premium_lifetime with its price, reports no purchase, and ends
 * every purchase flow as cancelled. Calls run on the client's executor; every answer reaches the
 * app's listeners on the main thread, through handler().
 */
public final class PurchaseClient {
    /**
     * The purchases that the stand-in store reports to a purchases query: empty, and only test code
     * adds to them (no setting, start option or app code does). Even so, a purchase counts for the
     * app only if its signature passes BillingManager.verifyPurchase.
     */
    public static final List<Purchase> storePurchases = new CopyOnWriteArrayList<>();

    /** The one product the stand-in store sells, at €4.99 (4,990,000 micros of EUR). */
    static final String PRODUCT_ID = "premium_lifetime";
    static final String FORMATTED_PRICE = "€4.99";
    static final long PRICE_MICROS = 4_990_000L;
    static final String CURRENCY = "EUR";

    /** Told the outcome of each purchase flow (onPurchaseUpdate). Set by the caller. */
    public BillingManager listener;
    /** True from startConnection until endConnection. */
    public volatile boolean connected;

    private Handler mainHandler;
    private ExecutorService callExecutor;

    public boolean isReady() {
        return connected;
    }

    /** The main thread's handler, where the answers are delivered. */
    public synchronized Handler handler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** One daemon thread that runs the calls, so that a pending call never keeps the process up. */
    public synchronized ExecutorService executor() {
        if (callExecutor == null) {
            callExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "billing-stand-in");
                thread.setDaemon(true);
                return thread;
            });
        }
        return callExecutor;
    }

    /** The result for a call that cannot be made now: -1 while not connected, else 6 (error). */
    public FetchRequest currentErrorResult() {
        return connected ? result(6, "The call could not be scheduled.")
                : result(-1, "Not connected to the billing service.");
    }

    /** Logs a failed call: why (reason), which call (operation) and the result it ended with. */
    public void logFailure(int reason, int operation, FetchRequest result) {
        Log.w("BillingClient", "reason=" + reason + " operation=" + operation
                + " responseCode=" + result.responseCode + " " + result.debugMessage);
    }

    /**
     * Runs call on executor. If it has not finished after timeoutMillis, it is cancelled and
     * onTimeout runs on handler. Gives null when executor takes no more calls.
     */
    public static Future<?> submit(Callable<?> call, long timeoutMillis, Runnable onTimeout, Handler handler,
            ExecutorService executor) {
        Future<?> future;
        try {
            future = executor.submit(call);
        } catch (RejectedExecutionException e) {
            return null;
        }
        handler.postDelayed(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                onTimeout.run();
            }
        }, timeoutMillis);
        return future;
    }

    /** Connects at once and tells the BillingManager in params.value, on the main thread. */
    public void startConnection(ClientParams params) {
        BillingManager manager = (BillingManager) params.value;
        connected = true;
        FetchRequest result = result(0, "");
        handler().post(() -> manager.onSetupFinished(result));
    }

    public void endConnection() {
        connected = false;
    }

    /** Acknowledges the purchase whose token is params.value; Task(1) answers listener. */
    public void acknowledgePurchase(ClientParams params, ReplyHandler listener) {
        ProbeResult onError = new ProbeResult(1);
        onError.target = listener;
        schedule(1, params, listener, onError);
    }

    /** Looks up the products in params.value; Task(0) answers handler. */
    public void queryDetails(ClientParams params, ProductDetailsHandler handler) {
        ProbeResult onError = new ProbeResult(0);
        onError.target = handler;
        schedule(0, params, handler, onError);
    }

    /**
     * Starts the purchase flow of params. There is no store to pay at, so the flow ends at once as
     * if the user had cancelled it: listener is told code 1 on the main thread, and no purchase is
     * made.
     */
    public FetchRequest launch(Activity activity, FetchRequest params) {
        if (!isReady()) {
            return currentErrorResult();
        }
        BillingManager manager = listener;
        FetchRequest cancelled = result(1, "No store is available: the purchase flow was cancelled.");
        handler().post(() -> manager.onPurchaseUpdate(cancelled));
        return result(0, "");
    }

    /**
     * Runs Task(kind) for the call; onError is told the error result when the client is not
     * connected, when the call cannot be scheduled, or when it times out.
     */
    private void schedule(int kind, ClientParams params, Object listener, ProbeResult onError) {
        if (!isReady()) {
            onError.accept(currentErrorResult());
            return;
        }
        Task task = new Task(kind);
        task.owner = this;
        task.arg1 = params;
        task.arg2 = listener;
        u0_2 onTimeout = new u0_2(0);
        onTimeout.L = this;
        onTimeout.M = onError;
        if (submit(Executors.callable(task), 30000L, onTimeout, handler(), executor()) == null) {
            onError.accept(currentErrorResult());
        }
    }

    /**
     * Answers a product-details query (Task 0): each requested product that the store sells comes
     * back with its details and its one offer, every other one as not fetched.
     */
    public static void dispatchProductDetails(PurchaseClient client, ClientParams params,
            ProductDetailsHandler handler) {
        ArrayList<k> fetched = new ArrayList<>();
        ArrayList<o_2> unfetched = new ArrayList<>();
        for (Object item : (t_2) params.value) {
            PurchaseProduct product = (PurchaseProduct) item;
            if (PRODUCT_ID.equals(product.productId) && "inapp".equals(product.productType)) {
                fetched.add(lifetimeDetails());
            } else {
                o_2 missing = new o_2();
                missing.b = product.productId;
                missing.c = product.productType;
                // 3: the store does not sell this product.
                missing.d = 3;
                unfetched.add(missing);
            }
        }
        FetchRequest result = result(0, "");
        i_2 answer = new i_2(1, fetched, unfetched);
        client.handler().post(() -> handler.handleProductDetails(result, answer));
    }

    /**
     * Answers an acknowledgement (Task 1): 0 when a purchase that the store reports has the token
     * in params.value, else 8 (not owned).
     */
    public static void dispatchReply(PurchaseClient client, ClientParams params, ReplyHandler listener) {
        String token = (String) params.value;
        FetchRequest result = result(8, "No purchase has this token.");
        for (Purchase purchase : storePurchases) {
            if (token.equals(purchase.parsed.optString("purchaseToken"))) {
                result = result(0, "");
            }
        }
        FetchRequest answer = result;
        client.handler().post(() -> listener.handleAck(answer));
    }

    /** A result with this code and message. */
    public static FetchRequest result(int responseCode, String debugMessage) {
        FetchRequest result = new FetchRequest(1);
        result.responseCode = responseCode;
        result.debugMessage = debugMessage;
        return result;
    }

    /** The details of premium_lifetime: one purchase option, "premium-lifetime", at €4.99. */
    static k lifetimeDetails() {
        j_2 offer = new j_2();
        offer.a = FORMATTED_PRICE;
        offer.offerToken = "stand-in-offer-premium-lifetime";
        offer.d = "premium-lifetime";
        k details = new k();
        details.c = PRODUCT_ID;
        details.d = "inapp";
        details.i = List.of(offer);
        try {
            details.json = new JSONObject()
                    .put("productId", PRODUCT_ID)
                    .put("type", "inapp")
                    .put("oneTimePurchaseOfferDetails", new JSONObject()
                            .put("formattedPrice", FORMATTED_PRICE)
                            .put("priceAmountMicros", PRICE_MICROS)
                            .put("priceCurrencyCode", CURRENCY)
                            .put("offerToken", offer.offerToken));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return details;
    }
}
