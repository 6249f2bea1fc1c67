/*
 * Source that builds one per-activity object on each produce call, chosen by kind: kind 0 reports
 * the activity fully drawn and returns Done.INSTANCE, kind 1 a LockedList, kind 2 a BackCallback
 * already added to a holder's dispatcher, kind 3 a ProbeResult, and any other kind a TaskHolder
 * whose back callbacks are bound once the activity reaches ON_CREATE. The activity field must be
 * assigned before produce is called. Each VarHandle.storeStoreFence keeps the preceding field
 * writes ordered before the new object is handed out, so another thread never sees it half filled.
 */
package app;

import app.crypto.AppHelpers;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivityV2;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;

import back.BackCallback;
import check.Equality;
import common.Done;
import app.io.Source;
import lifecycle.ModelFactory;
import lifecycle.ObserverRegistry;
import lifecycle.ProbeResult;
import store.StateRegistry;

public final class ActivityStateSupplier implements Source {

  public ProxyBillingActivityV2 activity;
  public final int kind;

  public ActivityStateSupplier(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object produce() {
    int i = this.kind;
    ProxyBillingActivityV2 componentActivity = this.activity;
    switch (i) {
      case 0:
        componentActivity.reportFullyDrawn();
        return Done.INSTANCE;
      case 1: {
        // getClass() only forces a NullPointerException when f is null; the returned list does not
        // use f.
        componentActivity.f.getClass();
        LockedList lockedList =
            new LockedList();
        lockedList.lock = new Object();
        lockedList.items = new ArrayList<>();
        VarHandle.storeStoreFence();
        return lockedList;
      }
      case 2: {
        BackCallback backCallback =
            new BackCallback();
        ((TaskHolder) componentActivity.t.get()).getCallback().dispatcher.add(backCallback);
        return backCallback;
      }
      case 3: {
        Application application = componentActivity.getApplication();
        Bundle extras = componentActivity.getIntent() != null ? componentActivity.getIntent().getExtras() : null;
        ProbeResult probeResult = new ProbeResult();
        probeResult.savedState = (StateRegistry) componentActivity.d_2.stateRegistry;
        probeResult.lifecycle = componentActivity.a_3;
        probeResult.defaultArgs = extras;
        probeResult.application = application;
        // Application-bound factories are shared; without an application a fresh one is made.
        ModelFactory factory;
        if (application != null) {
          // The first call with a non-null application creates the shared instance; later calls
          // reuse it, whichever application they pass.
          if (ModelFactory.instance == null) {
            ModelFactory.instance = new ModelFactory(application);
          }
          factory = ModelFactory.instance;
          factory.getClass();
        } else {
          factory = new ModelFactory(null);
        }
        probeResult.factory = factory;
        VarHandle.storeStoreFence();
        return probeResult;
      }
      default: {
        ActivityRefreshTask activityRefreshTask =
            new ActivityRefreshTask();
        activityRefreshTask.activity = componentActivity;
        VarHandle.storeStoreFence();
        TaskHolder taskHolder =
            new TaskHolder();
        taskHolder.action = activityRefreshTask;
        PackageOrder packageOrder =
            new PackageOrder(0);
        packageOrder.holder = taskHolder;
        VarHandle.storeStoreFence();
        taskHolder.provider = AppHelpers.createState(packageOrder);
        VarHandle.storeStoreFence();
        // The observer must be registered on the main thread.
        if (!Equality.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
          Handler handler =
              new Handler(Looper.getMainLooper());
          UiTask uiTask =
              new UiTask(0);
          uiTask.target = componentActivity;
          uiTask.arg = taskHolder;
          VarHandle.storeStoreFence();
          // Posting defers the registration to the main looper, so the holder is returned before
          // its observer exists; back callbacks are bound only when that observer later sees
          // ON_CREATE.
          handler.post(uiTask);
        } else {
          ObserverRegistry registry = componentActivity.a_3;
          OnCreateObserver observer =
              new OnCreateObserver();
          observer.holder = taskHolder;
          observer.activity = componentActivity;
          VarHandle.storeStoreFence();
          registry.addObserver(observer);
        }
        return taskHolder;
      }
    }
  }
}
