package params;

/**
 * Stands in for an empty parameter object of the bundled libraries, which are not available here.
 * For the Play Billing library it is the subscription-update part of a purchase-flow request
 * (FetchRequest.updateParams); the app buys a one-time product and sets none of it, so this holds
 * nothing. app.compat.PipStateHelper also hands out a new one.
 */
public final class DefaultParams {
}
