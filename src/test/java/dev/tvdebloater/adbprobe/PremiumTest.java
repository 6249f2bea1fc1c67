/*
 * Drives the premium screens through the user's steps and checks entitlement in three places: the
 * billing log file the app writes, the "billing" preferences, and the expert toggle. Purchases
 * come only from the static PurchaseClient.storePurchases list or from a direct grantEntitlement
 * call, so each test decides what the store holds.
 */
package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/** Premium: the stand-in store answers unpaid; only this test's code makes a purchase or grants it. */
public class PremiumTest extends TvTestBase {
    /**
     * A lifetime premium purchase for this app's package, used as the JSON body of the Purchase
     * objects built below.
     */
    static final String PURCHASE = "{\"productIds\":[\"premium_lifetime\"],\"purchaseState\":1,"
            + "\"packageName\":\"dev.tvdebloater.adbprobe\",\"purchaseToken\":\"test-token\",\"acknowledged\":true}";

    @After
    public void emptyStore() {
        // storePurchases is static and outlives each test instance, so a purchase added in one
        // test would otherwise be found by the next test's restore.
        PurchaseClient.storePurchases.clear();
    }

    String billingLog() throws Exception {
        return Files.readString(new File(activity.getFilesDir(), "billing-log.txt").toPath());
    }

    /**
     * Not entitled means two things here: buyBlocked is false, and no purchase JSON or signature
     * was written to the "billing" preferences.
     */
    void assertNotEntitled() {
        SharedPreferences entitlement = activity.getSharedPreferences("billing", 0);
        assertFalse(activity.expertToggle.buyBlocked);
        assertFalse(entitlement.contains("json") || entitlement.contains("signature"));
    }

    @Test
    public void dialogShowsThePriceAndBuyEndsUnpaid() throws Exception {
        startApp();
        steps("tap Settings", "tap Premium", "wait Unlock every premium feature once, for €4.99.",
                "tap Buy premium", "wait Purchase cancelled.");
        assertNotEntitled();
        // Response code 1 is the billing library's user-cancelled code, which matches the
        // "Purchase cancelled." message.
        assertTrue(billingLog().contains("PURCHASE_UPDATE responseCode=1"));
    }

    @Test
    public void restoreFindsNothingAndSaysSo() throws Exception {
        startApp();
        steps("tap Settings", "tap Premium", "tap Restore purchase", "wait");
        String log = billingLog();
        // The search starts where "RESTORE requested" was logged, so the zero count must come from
        // an ownership check made after the restore.
        assertTrue(log.indexOf("OWNERSHIP count=0", log.indexOf("RESTORE requested")) > 0);
        assertTrue(screen().contains("Premium is not unlocked on this device."));
        assertNotEntitled();
    }

    @Test
    public void gateHoldsUnpaidAndOpensPaid() throws Exception {
        startApp();
        steps("tap Settings", "tap Expert mode", "wait Buy premium");
        assertFalse(activity.expertMode);
        steps("back");
        activity.expertToggle.grantEntitlement(new Purchase(PURCHASE, ""));
        steps("wait Premium is unlocked on this device.", "tap Expert mode", "wait Turn expert mode off");
        assertTrue(activity.expertMode);
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        startApp();
        // The store now answers with this purchase, but its signature does not verify, so both
        // restore and buy must refuse it.
        PurchaseClient.storePurchases.add(new Purchase(PURCHASE, Base64.getEncoder().encodeToString(new byte[256])));
        steps("tap Settings", "tap Premium", "tap Restore purchase", "wait The purchase could not be verified.");
        assertNotEntitled();
        steps("back", "tap Premium", "tap Buy premium", "wait");
        // The existing purchase blocks a new buy, and no billing flow is launched because "LAUNCH"
        // never appears in the log.
        assertTrue(billingLog().contains("BUY prevented existingPurchase=true"));
        assertTrue(screen().contains("The purchase could not be verified."));
        assertFalse(billingLog().contains("LAUNCH"));
        assertNotEntitled();
    }
}
