/*
 * Runnable holding a ProxyBillingActivityV2 that, on run, either invalidates the activity's
 * options menu (kind 0) or passes the activity to BaseActivity.performDefaultBack (any other
 * kind); the activity field must be assigned before run.
 */
package app;

import com.android.billingclient.api.ProxyBillingActivityV2;

public final class ActivityRefreshTask implements Runnable {
    public ProxyBillingActivityV2 activity;
    public final int kind;

    // Only kind 1 is ever created; it runs the activity's default back handling.
    public ActivityRefreshTask() {
        this.kind = 1;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ProxyBillingActivityV2 componentActivity = this.activity;
        switch (kind) {
            case 0:
                componentActivity.invalidateOptionsMenu();
                return;
            default:
                BaseActivity.performDefaultBack(componentActivity);
                return;
        }
    }
}
