/*
 * Converts touches incrementally: each event sends only the change since the previous event.
 * Sub-unit remainders are carried in fractionState and scrollState, so slow motion still adds up.
 * Cursor moves are batched on the HID session under its lock and flushed by one task scheduled 16
 * ms later, while wheel steps are fed to the session directly. Gestures switch to scroll mode only
 * when callbacks is set.
 */
package app.adb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/* Touch pad view.
     One finger moves the Android pointer relatively, a quick tap clicks, and two fingers map to scroll wheel. */
public final class ScrollTouchView extends View {
    public Paint paint;
    public MessageHelper callbacks;
    public String label;
    /**
     * downX and downY are the reference point for the next relative move; while scrolling, downY
     * holds the finger average. startX and startY keep where the touch began, for the tap test.
     */
    public float downX;
    public float downY;
    public float startX;
    public float startY;
    public long downTime;
    public boolean moved;
    public boolean scrolling;
    /**
     * Id of the finger whose motion drives the cursor; set to -1 after the gesture ends.
     */
    public int pointerId;
    public Coordinates fractionState;
    public Offset scrollState;

    /**
     * Mean y over all pointers except the given index; pass -1 to include every pointer. Returns 0
     * when no pointer is counted.
     */
    public static float averageY(MotionEvent ev, int excludePointerIndex) {
        float sum = 0f; int count = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) if (i != excludePointerIndex) { sum += ev.getY(i); count++; }
        return count == 0 ? 0f : sum / count;
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        Paint paint = this.paint;
        paint.setColor(-5850426);
        paint.setTextSize(13.0f * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        // The label's baseline sits one text height plus 8 px from the top. A 6 px dot is drawn at
        // the centre.
        canvas.drawText(this.label, width / 2.0f, paint.getTextSize() + 8.0f, paint);
        paint.setColor(-13050940);
        canvas.drawCircle(width / 2.0f, height / 2.0f, 6.0f, paint);
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == 0) {
            // ACTION_DOWN keeps parents from taking the gesture and clears both remainders. It
            // then falls through to the checks below and returns true without moving.
            getParent().requestDisallowInterceptTouchEvent(true);
            pointerId = event.getPointerId(0);
            downX = event.getX(); downY = event.getY(); startX = downX; startY = downY; downTime = event.getEventTime();
            scrolling = false; moved = false; scrollState.lastY = downY; scrollState.pendingScroll = 0f; fractionState.y = 0.0; fractionState.x = 0.0;
        }
        // ACTION_POINTER_DOWN: a second finger switches to scrolling and marks the gesture as
        // moved, so it cannot end as a tap.
        if (action == 5 && callbacks != null) {
            scrolling = true; moved = true; fractionState.y = 0.0; fractionState.x = 0.0;
            downY = averageY(event, -1); scrollState.lastY = downY; scrollState.pendingScroll = 0f;
            return true;
        }
        int index = event.findPointerIndex(pointerId);
        // The tracked finger is not in this event. Without callbacks, or on UP or CANCEL, index 0
        // is used. Otherwise the first remaining finger becomes the tracked one, and this event
        // only resets the reference point.
        if (index < 0) {
            if (callbacks == null || event.getPointerCount() <= 0 || action == 1 || action == 3) {
                index = 0;
            } else {
                pointerId = event.getPointerId(0); downX = event.getX(); downY = event.getY(); fractionState.y = 0.0; fractionState.x = 0.0;
                return true;
            }
        }
        if (action == 1 || action == 3) {
            // Tap test: the event is UP, no second finger landed, it took under 350 ms, and it
            // ended within 16 dp of the start; at density 2 that radius is 32 px. moved is set
            // only when a second finger lands.
            if (action == 1 && !moved && event.getEventTime() - downTime < 350 && Math.hypot(event.getX() - startX, event.getY() - startY) < 16f * getResources().getDisplayMetrics().density) {
                super.performClick();
                MainActivity main = callbacks.activity;
                DeviceStore store = MainActivity.appComponent;
                main.sendKeyCode(1);
            }
            pointerId = -1; getParent().requestDisallowInterceptTouchEvent(false); return true;
        }
        // ACTION_POINTER_UP: if the tracked finger lifts, the other of the first two pointers
        // takes over.
        if (action == 6) {
            int actionIndex = event.getActionIndex();
            int removedPointerId = event.getPointerId(actionIndex);
            if (removedPointerId == pointerId) {
                int remainingActionIndex = actionIndex == 0 ? 1 : 0;
                pointerId = event.getPointerId(remainingActionIndex); downX = event.getX(remainingActionIndex); downY = event.getY(remainingActionIndex);
            }
            if (callbacks != null) {
                // The event still counts the lifting finger, so scrolling continues only while at
                // least two fingers remain. For example, three fingers down with one lifting stays
                // in scroll mode.
                scrolling = event.getPointerCount() - 1 >= 2;
                downY = scrolling ? averageY(event, actionIndex) : event.getY(event.findPointerIndex(pointerId));
                downX = event.getX(event.findPointerIndex(pointerId)); scrollState.lastY = downY; scrollState.pendingScroll = 0f; fractionState.y = 0.0; fractionState.x = 0.0;
                return true;
            }
            return true;
        }
        if (action == 0 || action == 2) {
            event.getEventTime();
            if (action == 2) {
                if (scrolling) {
                    Offset offset = this.scrollState;
                    float currentY = averageY(event, -1);
                    float density = getResources().getDisplayMetrics().density;
                    float previous = offset.pendingScroll;
                    offset.pendingScroll = currentY - offset.lastY + previous;
                    offset.lastY = currentY;
                    // One wheel step per 14 dp of travel, with density clamped to at least 0.1. At
                    // density 2 the step is 28 px: 60 px of travel gives 2 ticks, keeps 4 px for
                    // later and sends -2 wheel clicks. Moving fingers down therefore sends
                    // negative values.
                    float step = Math.max(0.1f, density) * 14.0f;
                    float accumulated = offset.pendingScroll;
                    // The cast truncates toward zero, so the remainder keeps the sign of the
                    // travel.
                    int ticks = (int) (accumulated / step);
                    offset.pendingScroll = accumulated - ticks * step;
                    int wheelClicks = -ticks;
                    if (wheelClicks != 0) {
                        HidSession hidSession = this.callbacks.activity.client;
                        if (hidSession != null) {
                            hidSession.feed(false, ProcessParser.packBytes(0, 0, 0, wheelClicks));
                            return true;
                        }
                    }
                } else {
                    Coordinates fraction = fractionState;
                    float x = event.getX(index) - this.downX;
                    float y = event.getY(index) - this.downY;
                    float density = getResources().getDisplayMetrics().density;

                    // Scale the movement and carry the fractional remainder over to the next event.
                    int[] delta;
                    // Example at density 2 with 10 px of x travel and no carry: 10 / 2 * 0.65 =
                    // 3.25, so 3 is sent and 0.25 is carried. A non-finite value, or a density at
                    // or below zero, drops the carry and sends nothing.
                    if (Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(density) && !(density <= 0.0f)) {
                        delta = new int[2];
                        double dx = x / density * 0.65 + fraction.x;
                        double dy = y / density * 0.65 + fraction.y;
                        int wholeX = (int) dx;
                        int wholeY = (int) dy;
                        delta[0] = wholeX;
                        fraction.x = dx - wholeX;
                        delta[1] = wholeY;
                        fraction.y = dy - wholeY;
                    } else {
                        fraction.y = 0.0;
                        fraction.x = 0.0;
                        delta = new int[]{0, 0};
                    }
                    int intDx = delta[0];
                    if (intDx != 0 || delta[1] != 0) {
                        int intDy = delta[1];
                        HidSession hidSession = this.callbacks.activity.client;
                        if (hidSession != null) {
                            // Moves accumulate in the session snapshot while a flush is pending.
                            // The scheduled flag allows only one scheduled task at a time.
                            synchronized (hidSession) {
                                if (hidSession.isOpen()) {
                                    hidSession.snapshot.addCursorMove(intDx, intDy);
                                    if (!hidSession.scheduled) {
                                        hidSession.scheduled = true;
                                        try {
                                            ScheduledExecutorService service = hidSession.stateSupplier;
                                            HidTask task = new HidTask(3);
                                            task.device = hidSession;
                                            VarHandle.storeStoreFence();
                                            service.schedule(task, 16L, TimeUnit.MILLISECONDS);
                                        } catch (RejectedExecutionException unused) {
                                            // Clearing the flag lets a later move try to schedule
                                            // again.
                                            hidSession.scheduled = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The reference point advances even when the whole delta was zero, since that
                    // fraction is already carried.
                    this.downX = event.getX(index); this.downY = event.getY(index);
                }
            }
            return true;
        }
        return true;
    }

    @Override // android.view.View
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The constructor sets none of paint, fractionState or scrollState, so they must be assigned
     * before the view draws or receives touches.
     */
    public ScrollTouchView(Context context) {
        super(context);
    }
}
