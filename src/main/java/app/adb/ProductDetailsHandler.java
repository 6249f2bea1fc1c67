/*
 * Handles a billing product-details response for a BillingManager session. It drops responses for
 * a closed session or a superseded price request, then logs what was and wasn't fetched. It picks
 * the matching in-app entry, then one eligible offer from it. The chosen offer's price, or an
 * empty price plus a status key, is stored on the session, and a UI refresh is posted through
 * runOnUi. A forced request also hands the selection on in a second task.
 */
package app.adb;

import app.DispatchTask;
import com.android.billingclient.api.FetchRequest;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The three fields are read once at the start of handleProductDetails, so they must be set before
 * it runs.
 */
public final class ProductDetailsHandler {
	public BillingManager session;
	public boolean forced;
	public int attempt;

	public final void handleProductDetails(FetchRequest request, a0.i_2 response) {
		List<a0.k> products = (List<a0.k>) response.i;
		BillingManager buySession = session;
		boolean isBuyAction = forced;
		int requestIssuedPurchases = attempt;

		MessageHelper callbacks = buySession.messages;
		// A non-forced response is dropped when its attempt number no longer equals the session's
		// priceRequestId, so only the newest price request updates the session; forced responses
		// skip this check.
		if (buySession.closed || (!isBuyAction && requestIssuedPurchases != buySession.priceRequestId)) {
			return;
		}
		buySession.logResponse("PRODUCT_DETAILS", request);
		List<a0.o_2> unfetchedProducts = (List<a0.o_2>) response.j;
		buySession.log("PRODUCT_DETAILS fetched=" + products.size() + " unfetched=" + unfetchedProducts.size());
		for (a0.o_2 unfetched : unfetchedProducts) {
			buySession.log("UNFETCHED productId=" + unfetched.b + " type=" + unfetched.c + " statusCode=" + unfetched.d);
		}

		// Only the lifetime in-app product of a successful response is taken
		a0.k fetchedProduct = null;
		for (a0.k product : products) {
			String productId = product.c;
			String productType = product.d;
			buySession.log("FETCHED productId=" + productId + " type=" + productType);
			if ("premium_lifetime".equals(product.c) && "inapp".equals(productType) && request.responseCode == 0) {
				fetchedProduct = product;
				break;
			}
		}

		a0.j_2 selectedOffer = null;
		if (fetchedProduct != null) {
			List<a0.j_2> offers;
			List<a0.j_2> offersList = fetchedProduct.i;
			if (offersList == null || offersList.isEmpty()) {
				buySession.log("OFFERS listEmpty=true");
				// When the entry carries no offer list, its single getOfferDetails result stands
				// in as a one-item list, or the list is empty if that result is null.
				a0.j_2 fallbackOffer = fetchedProduct.getOfferDetails();
				offers = (fallbackOffer == null) ? Collections.emptyList() : List.of(fallbackOffer);
			} else {
				offers = offersList;
			}
			ArrayList<ComparisonRecord> candidates = new ArrayList<>();
			long currentTime = System.currentTimeMillis();
			for (a0.j_2 offer : offers) {
				a0.i_2 pricing = offer.f;
				String price = offer.a;
				String deviceInfo = offer.offerToken;
				String offerIdentity = offer.c;
				String offerId = offer.d;
				boolean isPending = offer.i != null;
				boolean isPurchased = offer.h != null;
				Long creationTime = pricing == null ? null : (Long) pricing.i;
				Long updateTime = pricing == null ? null : (Long) pricing.j;
				ComparisonRecord candidate = new ComparisonRecord(offerId, offerIdentity, deviceInfo, price,
						isPending, isPurchased, creationTime, updateTime);
				VarHandle.storeStoreFence();
				candidates.add(candidate);
				buySession.log("OFFER optionId=" + offerId
						+ " offerId=" + offerIdentity
						+ " tokenPresent=" + (deviceInfo != null && !deviceInfo.isBlank())
						+ " pricePresent=" + !price.isBlank()
						+ " rejection=" + OfferEligibility.getOfferStatus(candidate, currentTime));
			}
			// Prefer an eligible lifetime offer, else the first eligible one
			int selectedIndex = -1;
			// One candidate is built per offer, in the same order, so an index found here is also
			// valid in offers. An offer is eligible when getOfferStatus returns an empty string.
			// For example, statuses [rejected, eligible, eligible lifetime] give index 2, while
			// [eligible, rejected] give 0.
			for (int i = 0; i < candidates.size(); i++) {
				ComparisonRecord candidate = candidates.get(i);
				if (!OfferEligibility.getOfferStatus(candidate, currentTime).isEmpty()) {
					continue;
				}
				if ("premium-lifetime".equals(candidate.afterImage()) || "premium-lifetime".equals(candidate.beforeImage())) {
					selectedIndex = i;
					break;
				}
				if (selectedIndex < 0) {
					selectedIndex = i;
				}
			}
			if (selectedIndex < 0) {
				buySession.log("NO_ELIGIBLE_LIFETIME_OFFER");
			} else {
				selectedOffer = offers.get(selectedIndex);
				buySession.log("OFFER_SELECTED optionId=" + selectedOffer.d + " offerId=" + selectedOffer.c);
			}
		}

		if (selectedOffer == null) {
			buySession.priceText = "";
			// A nonzero responseCode gives "billing_retry_price" even when entries came back. With
			// code 0 and no matching entry the key is "billing_product_not_returned". Otherwise
			// the entry had no eligible offer.
			buySession.statusKey = request.responseCode != 0 ? "billing_retry_price" : fetchedProduct == null ? "billing_product_not_returned" : "billing_no_offer";
			buySession.log("PRICE_UNAVAILABLE reason=" + buySession.statusKey);
			buySession.purchaseInProgress = false;

			Objects.requireNonNull(callbacks);
			DispatchTask task = new DispatchTask(6);
			task.payload = callbacks;
			VarHandle.storeStoreFence();
			buySession.runOnUi(task);
			return;
		}

		buySession.priceText = selectedOffer.a;
		buySession.statusKey = "";

		Objects.requireNonNull(callbacks);
		DispatchTask task3 = new DispatchTask(6);
		task3.payload = callbacks;
		VarHandle.storeStoreFence();
		buySession.runOnUi(task3);

		// Only a forced request goes past the price refresh: task 16 gets the session, the
		// matching entry and the chosen offer, and is posted after the refresh task.
		if (isBuyAction) {
			app.tasks.DispatchTask task4 = new app.tasks.DispatchTask(16);
			task4.first = buySession;
			task4.second = fetchedProduct;
			task4.third = selectedOffer;
			VarHandle.storeStoreFence();
			buySession.runOnUi(task4);
		}
	}
}
