/*
 * Routes a back gesture according to kind. Kind 0 calls handleBack on a MainActivity, and any
 * other kind calls handle on a back.BackHandler. target must hold the matching type before the
 * callback fires.
 */
package app.adb;

import android.window.OnBackInvokedCallback;

import app.devicestore.DeviceStore;

import dev.tvdebloater.adbprobe.MainActivity;

public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final int kind;
    public Object target;

    public BackInvokedHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onBackInvoked() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                DeviceStore store = MainActivity.appComponent;
                activity.handleBack();
                return;
            default:
                ((back.BackHandler) target).handle();
                return;
        }
    }
}
