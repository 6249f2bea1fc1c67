package app.compat;

import android.app.Notification;
import android.os.Build;
import android.window.BackEvent;

import backevent.BackEventData;

import java.lang.invoke.VarHandle;

public abstract class ApiHelper {
    public static final BackEventData toBackEventCompat(BackEvent backEvent) throws ReflectiveOperationException {
        float touchX = backEvent.getTouchX();
        float touchY = backEvent.getTouchY();
        float progress = backEvent.getProgress();
        int swipeEdge = backEvent.getSwipeEdge();
        // getFrameTimeMillis is only called from API 36 on. Older platforms report 0. It is called by
        // name because the android-all 15 this build compiles against lacks it.
        long frameTimeMillis = Build.VERSION.SDK_INT >= 36 ? (long) BackEvent.class.getMethod("getFrameTimeMillis").invoke(backEvent) : 0L;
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
     * Passing null clears any short critical text set earlier on this builder. The API 36 setter is
     * called by name because the android-all 15 this build compiles against lacks it.
     */
    public static void clearShortCriticalText(Notification.Builder builder) throws ReflectiveOperationException {
        Notification.Builder.class.getMethod("setShortCriticalText", String.class).invoke(builder, (Object) null);
    }
}
