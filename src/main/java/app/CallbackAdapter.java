package app;

import app.base.BaseCallback;
import app.net.Handler2;
import back.BackHandler;

public final class CallbackAdapter extends BaseCallback {

    public Handler2 request;
    /** The back dispatcher whose callbacks and platform inputs this adapter carries. */
    public BackHandler dispatcher;

    /**
     * State changes are ignored. This adapter only carries a request and the back dispatcher.
     */
    @Override public final void onStateChanged(boolean active) { }

}
