/*
 * EventObserver whose kind picks how target reacts to lifecycle events: kind 0 cancels pending
 * input events on an activity's decor view at ON_STOP, kind 1 tears down an activity's retained
 * models and draw reporter at ON_DESTROY, and any other kind keeps an ActivityTracker's started
 * flag in step with ON_START and ON_STOP. target must have the type its kind casts to, or the cast
 * throws.
 */
package app;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import com.android.billingclient.api.ProxyBillingActivityV2;

import java.util.Collection;
import java.util.LinkedHashMap;

import lifecycle.Event;
import lifecycle.EventObserver;
import lifecycle.EventSource;
import lifecycle.ScopedModel;
import watch.ActivityTracker;

public final class LifecycleCallbacks
        implements EventObserver {

    public Object target;
    public final int kind;

    public LifecycleCallbacks(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onEvent(EventSource source, Event event) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0: {
                Activity activity = (ProxyBillingActivityV2) target;
                if (event != Event.ON_STOP) return;
                Window window = activity.getWindow();
                if (window == null) return;
                // peekDecorView returns null instead of creating a decor view, so an activity that
                // never built its window content is left untouched.
                View decorView = window.peekDecorView();
                if (decorView == null) return;
                decorView.cancelPendingInputEvents();
                return;
            }
            case 1: {
                ProxyBillingActivityV2 componentActivity = (ProxyBillingActivityV2) target;
                if (event != Event.ON_DESTROY) return;
                componentActivity.b.current = null;
                // Retained models survive a configuration change and are only cleared on a real destroy.
                if (!componentActivity.isChangingConfigurations()) {
                    LinkedHashMap models = (LinkedHashMap) componentActivity.c().entries;
                    for (ScopedModel model : (Collection<ScopedModel>) models.values()) {
                        // Each model is cleared before the map is emptied, so none is dropped
                        // without its clear call.
                        model.clear();
                    }
                    models.clear();
                }
                DrawExecutor reporter = componentActivity.f;
                Activity reporterActivity = reporter.billingActivity;
                // The reporter is removed both as a posted callback and as a draw listener, so
                // neither can run against the destroyed window.
                reporterActivity.getWindow().getDecorView().removeCallbacks(reporter);
                reporterActivity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(reporter);
                return;
            }
            default: {
                ActivityTracker tracker = (ActivityTracker) target;
                if (event == Event.ON_START) {
                    tracker.started = true;
                } else if (event == Event.ON_STOP) {
                    tracker.started = false;
                }
                return;
            }
        }
    }

}
