/*
 * Sets the background activity start mode for pending intents on the wrapped ActivityOptions,
 * using whichever platform setter the running API level provides, and returns itself for chaining.
 */
package app.compat;

import android.app.ActivityOptions;
import android.os.Build;

import app.adb.OfferEligibility;

public final class ActivityOptionsWrapper extends OfferEligibility {
    public ActivityOptions activityOptions;

    /**
     * activityOptions must be assigned before this is called.
     */
    public final ActivityOptionsWrapper setBackgroundStartMode(int mode) {
        ActivityOptions options = this.activityOptions;
        if (Build.VERSION.SDK_INT >= 34) {
            options.setPendingIntentBackgroundActivityStartMode(mode);
        } else {
            // Older platforms only know allowed / not allowed; mode 2 means denied.
            options.setPendingIntentBackgroundActivityLaunchAllowed(mode != 2);
        }
        return this;
    }
}
