package app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.ProxyBillingActivityV2;

import java.util.LinkedHashMap;

import app.crypto.AppHelpers;
import app.parse.ParserState;
import lifecycle.Event;
import lifecycle.EventSource;
import lifecycle.ObserverRegistry;
import lifecycle.ScopedModel;
import store.StateRegistry;

/**
 * Stands in for androidx.activity.ComponentActivity, the base of the billing library's
 * ProxyBillingActivityV2. It keeps the members that the merged code calls: the lifecycle registry
 * (a_3) that tells its observers ON_CREATE, ON_START, ON_STOP and ON_DESTROY, the lazily built back
 * dispatcher (t) that onBackPressed hands the back press to, the lazily built fully-drawn reporter
 * (g) and its draw executor (f), and the holders that the destroy observer clears (b, c()).
 * The merged code types the component activity as ProxyBillingActivityV2, the app's only one, so
 * this base hands itself on as that.
 */
public class BaseActivity extends Activity implements EventSource {

    /** Runs a queued task on the next draw of this activity's window. */
    public final DrawExecutor f;
    /** The fully-drawn reporter (a LockedList), built on first use by ActivityStateSupplier 1. */
    public final ParserState g;
    /** The back dispatcher (a TaskHolder), built on first use by ActivityStateSupplier 4. */
    public final ParserState t;
    /** Holds the saved-state registry. */
    public final StateController d_2 = new StateController();
    /** This activity's lifecycle: observers added here hear each of its events. */
    public final ObserverRegistry a_3 = new ObserverRegistry();
    /** The context this activity was created in; cleared on destroy. */
    public final ContextHolder b = new ContextHolder();
    /** Request codes, launches and results of the activities started for a result. */
    public final ResultRegistry resultRegistry = new ResultRegistry();

    private final ModelStore models = new ModelStore();

    public BaseActivity() {
        ProxyBillingActivityV2 self = (ProxyBillingActivityV2) this;
        f = new DrawExecutor();
        f.billingActivity = self;
        ActivityStateSupplier reporter = new ActivityStateSupplier(1);
        reporter.activity = self;
        g = AppHelpers.createState(reporter);
        ActivityStateSupplier backDispatcher = new ActivityStateSupplier(4);
        backDispatcher.activity = self;
        t = AppHelpers.createState(backDispatcher);
        a_3.owner = this;
        // Kind 0 cancels pending input on ON_STOP; kind 1 clears the holders on ON_DESTROY.
        LifecycleCallbacks onStop = new LifecycleCallbacks(0);
        onStop.target = self;
        a_3.addObserver(onStop);
        LifecycleCallbacks onDestroy = new LifecycleCallbacks(1);
        onDestroy.target = self;
        a_3.addObserver(onDestroy);
    }

    /** The models kept for this activity; the destroy observer clears them. */
    public final ModelStore c() {
        return models;
    }

    /** The platform's own back handling, which finishes the activity. */
    public static void performDefaultBack(BaseActivity activity) {
        activity.platformBack();
    }

    private void platformBack() {
        super.onBackPressed();
    }

    /** A back press goes to the back dispatcher, which falls back to performDefaultBack. */
    @Override
    public void onBackPressed() {
        ((TaskHolder) t.get()).getCallback().dispatcher.handle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        b.current = this;
        super.onCreate(savedInstanceState);
        a_3.dispatch(Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        a_3.dispatch(Event.ON_START);
    }

    @Override
    protected void onStop() {
        a_3.dispatch(Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        a_3.dispatch(Event.ON_DESTROY);
        super.onDestroy();
    }

    /** Stands in for androidx's SavedStateRegistryController: it holds the registry. */
    public static final class StateController {
        public final StateRegistry stateRegistry = new StateRegistry();
    }

    /** Stands in for androidx's ContextAwareHelper: the context, null once destroyed. */
    public static final class ContextHolder {
        public Context current;
    }

    /** Stands in for androidx's ViewModelStore: models by key. */
    public static final class ModelStore {
        public final LinkedHashMap<String, ScopedModel> entries = new LinkedHashMap<>();
    }
}
