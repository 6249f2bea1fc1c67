package com.android.billingclient.api;

import app.BaseActivity;

/**
 * Stands in for the Play Billing library's ProxyBillingActivityV2, a component activity. The
 * merged code names it wherever androidx's ComponentActivity is meant, since it is the app's only
 * one; the component-activity members that code calls (f, g, t, d_2, a_3, b, c(), resultRegistry)
 * come from BaseActivity.
 */
public class ProxyBillingActivityV2 extends BaseActivity {
}
