package app.compat;

import android.app.Notification;
import android.os.Build;
import android.window.BackEvent;

import backevent.BackEventData;

import java.lang.invoke.VarHandle;

public abstract class ApiHelper {
    public static final BackEventData toBackEventCompat(BackEvent backEvent) {
        float touchX = backEvent.getTouchX();
        float touchY = backEvent.getTouchY();
        float progress = backEvent.getProgress();
        int swipeEdge = backEvent.getSwipeEdge();
        // getFrameTimeMillis is only called from API 36 on. Older platforms report 0.
        long frameTimeMillis = Build.VERSION.SDK_INT >= 36 ? backEvent.getFrameTimeMillis() : 0L;
        BackEventData backEventCompat = new BackEventData();
        backEventCompat.swipeEdge = swipeEdge;
        backEventCompat.progress = progress;
        backEventCompat.touchX = touchX;
        backEventCompat.touchY = touchY;
        backEventCompat.frameTimeMillis = frameTimeMillis;
        // The fence orders the field stores before the object is handed out.
        VarHandle.storeStoreFence();
        return backEventCompat;
    }

    /**
     * Passing null clears any short critical text set earlier on this builder.
     */
    public static void clearShortCriticalText(Notification.Builder builder) {
        builder.setShortCriticalText(null);
    }
}
