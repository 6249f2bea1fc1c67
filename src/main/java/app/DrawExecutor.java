/*
 * Runs a task in the activity's next draw pass: execute stores it as pending and forces a redraw
 * when the listener is attached, or posts it to the next animation frame otherwise. onDraw runs
 * and clears the pending task, then detaches the listener when the shared state reports
 * foreground, or when nothing was pending and deadlineMillis has passed.
 */
package app;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import com.android.billingclient.api.ProxyBillingActivityV2;

import java.util.concurrent.Executor;

/** An executor that runs its tasks in the next draw pass. */
public final class DrawExecutor implements ViewTreeObserver.OnDrawListener, Executor, Runnable {

  @Override
  public void onDraw() {
    Runnable next = pending;
    if (next != null) {
      next.run();
      pending = null;
      LockedList state = (LockedList) billingActivity.g.get();
      boolean foreground;
      synchronized (state.lock) {
        foreground = state.foreground;
      }
      if (foreground) {
        scheduled = false;
        // Removal is posted rather than done here because ViewTreeObserver rejects removing an
        // OnDrawListener while it is dispatching onDraw.
        billingActivity.getWindow()
            .getDecorView()
            .post(this);
      }
    } else if (SystemClock.uptimeMillis()
        > deadlineMillis) {
      scheduled = false;
      billingActivity.getWindow().getDecorView().post(this);
    }
  }

  /** Stops listening for the draw pass. */
  @Override
  public void run() {
    billingActivity
        .getWindow()
        .getDecorView()
        .getViewTreeObserver()
        .removeOnDrawListener(this);
  }

  /** Listens on view for its next draw pass. */
  public void attachTo(View view) {
    if (!scheduled) {
      scheduled = true;
      view.getViewTreeObserver().addOnDrawListener(this);
    }
  }

  @Override
  public void execute(Runnable r) {
    pending = r;
    View v = billingActivity.getWindow().getDecorView();
    if (scheduled) {
      // invalidate must be called on the main thread; other threads use postInvalidate.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        v.invalidate();
      } else {
        v.postInvalidate();
      }
    } else {
      DispatchTask task = new DispatchTask(0);
      task.payload = this;
      v.postOnAnimation(task);
    }
  }

  public long deadlineMillis;

  public boolean scheduled;

  public Runnable pending;

  public ProxyBillingActivityV2 billingActivity;
}
