package app;

import app.base.BaseCallback;
import app.net.Handler2;

public final class CallbackAdapter extends BaseCallback {

    public Handler2 request;

    /**
     * State changes are ignored. This adapter only carries a request.
     */
    @Override public final void onStateChanged(boolean active) { }

}
