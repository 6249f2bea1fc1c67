/*
 * Draws an on-screen gamepad of labelled buttons and two round dials, turns touches on them into
 * per-pointer ControllerTouch entries in the session's touches map, and hands a snapshot of that
 * map to the host activity's client after each event. pressedButtons maps a pointer id to the
 * button it hit, and assignedPointers maps a pointer id to the dial it holds (-1 or -2), so a
 * later move or release reaches the right control. The constructor sets none of the fields, so
 * host, buttons, session, both maps and paint must be assigned before the view is drawn or
 * touched.
 */
package app.adb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import app.crypto.Cipher2;
import dev.tvdebloater.adbprobe.R;

import java.lang.invoke.VarHandle;
import java.util.HashMap;

public final class ControllerView extends View {
    public RemoteActionTask host;
    public GamepadButton[] buttons;

    public Cipher2 session;
    public HashMap pressedButtons;
    public HashMap assignedPointers;
    public Paint paint;

    public long lastSendTime;

    public ControllerView(Context context) {
        super(context);
    }

    /**
     * Button half-height in pixels, taken as the smaller of 7.7% of the height and 3.6% of the
     * width; on a 1920x1080 view that is min(83.16, 69.12) = 69.12.
     */
    public final float getButtonSize() {
        return Math.min(this.getHeight() * 0.077F, this.getWidth() * 0.036F);
    }

    /**
     * Dial radius, again the smaller of two proportions: on a 1920x1080 view min(259.2, 230.4) =
     * 230.4.
     */
    public final float getDialRadius() {
        return Math.min(this.getHeight() * 0.24F, this.getWidth() * 0.12F);
    }

    /**
     * Releases every control when the view leaves its window, so no button or dial stays held in
     * the report sent from resetState.
     */
    @Override
    public final void onDetachedFromWindow() {
        this.resetState();
        super.onDetachedFromWindow();
    }

    /**
     * Clears the session touches before taking the snapshot, so the report handed to the client
     * carries no held input; when the activity has no client the state is still cleared but
     * nothing is sent. Both pointer maps are cleared too, so later moves and releases find no
     * stale pointer.
     */
    public final void resetState() {
        ((HashMap) this.session.touches).clear();
        this.pressedButtons.clear();
        this.assignedPointers.clear();
        RemoteActionTask host = this.host;
        byte[] report = this.session.snapshot();
        HidSession client = host.activity.client;
        if (client != null) {
            client.feed(false, report);
        }

        this.invalidate();
    }

    /**
     * Dial -1 is centred at 17% of the width and 59% of the height, and any other dial value at
     * 65% of each. On a 1920x1080 view dial -1 has centre (326.4, 637.2) and radius 230.4, so a
     * touch at (556.8, 637.2) gives (1, 0), and one at (787.2, 637.2) gives (2, 0), scaled back to
     * (1, 0). A new entry replaces any earlier one for the same pointer id.
     */
    public final void recordTouch(int pointerId, int dial, float padX, float padY) {
        // offset from the dial centre in dial radii, clamped to the unit circle
        float dx = (padX - this.getWidth() * (dial == -1 ? 0.17F : 0.65F)) / this.getDialRadius();
        float dy = (padY - this.getHeight() * (dial == -1 ? 0.59F : 0.65F)) / this.getDialRadius();
        float[] offset;
        // A zero-size view makes the radius zero, and the divisions then give NaN or infinity; the
        // offset falls back to the centre instead.
        if (Float.isFinite(dx) && Float.isFinite(dy)) {
            // Dividing by at least 1 leaves offsets inside the circle unchanged and shrinks longer
            // ones onto its edge.
            float length = (float) Math.max(1.0, Math.hypot(dx, dy));
            offset = new float[]{dx / length, dy / length};
        } else {
            offset = new float[]{0.0F, 0.0F};
        }

        ControllerTouch touch = new ControllerTouch();
        // count holds the dial id, which onDraw matches to place the knob.
        touch.count = dial;
        touch.scaleX = offset[0];
        touch.scaleY = offset[1];
        // Orders the field writes before the entry is published into the shared touches map.
        VarHandle.storeStoreFence();
        ((HashMap) this.session.touches).put(pointerId, touch);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = this.getWidth();
        float height = this.getHeight();
        float buttonSize = this.getButtonSize();
        Paint paint = this.paint;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Corners are rounded by 0.65 of the half-height, and the same value, together with 16
        // scaled pixels, caps the label size.
        float corner = buttonSize * 0.65F;
        paint.setTextSize(Math.min(corner, this.getResources().getDisplayMetrics().scaledDensity * 16.0F));
        GamepadButton[] buttons = this.buttons;
        int count = buttons.length;

        for (int index = 0; index < count; ++index) {
            GamepadButton button = buttons[index];
            // A button is drawn pressed while any pointer in pressedButtons holds it.
            boolean pressed = this.pressedButtons.containsValue(button);
            paint.setColor(pressed ? -13050940 : -14404545);
            float centerX = width * button.scaleX;
            float relativeY = button.scaleY;
            // The drawn box spans 1.4 half-heights to each side and one half-height up and down,
            // which is smaller than the touch box used in onTouchEvent.
            float halfWidth = 1.4F * buttonSize;
            float centerY = relativeY * height;
            canvas.drawRoundRect(centerX - halfWidth, centerY - buttonSize, centerX + halfWidth, centerY + buttonSize, corner, corner, paint);
            paint.setColor(pressed ? -15722724 : -13050940);
            String label = button.name;
            // Only Select, Home and Start get localized labels; other names are drawn as they are.
            switch (label) {
                case "Select":
                    label = this.getResources().getString(R.string.controller_select);
                    break;
                case "Home":
                    label = this.getResources().getString(R.string.controller_home);
                    break;
                case "Start":
                    label = this.getResources().getString(R.string.controller_start);
                    break;
                default:
                    label = button.name;
            }

            float textSize = Math.min(corner, this.getResources().getDisplayMetrics().scaledDensity * 16.0F);
            paint.setTextSize(textSize);
            float textWidth = paint.measureText(label);
            // Labels wider than 2.5 half-heights are scaled down to fit: with a half-height of
            // 69.12, a 32 px size and a measured width of 200, the size becomes 32 * 172.8 / 200 =
            // 27.65.
            if (textWidth > buttonSize * 2.5F) {
                paint.setTextSize(textSize * buttonSize * 2.5F / textWidth);
            }

            float textX = width * button.scaleX;
            float ascent = paint.ascent();
            // Shifting the baseline by half of ascent plus descent centres the text vertically on
            // the button.
            canvas.drawText(label, textX, centerY - (ascent + paint.descent()) / 2.0F, paint);
        }

        int[] dials = new int[]{-1, -2};
        int dialCount = dials.length;

        for (int index = 0; index < dialCount; ++index) {
            int dial = dials[index];
            float centerX = this.getWidth() * (dial == -1 ? 0.17F : 0.65F);
            float centerY = this.getHeight() * (dial == -1 ? 0.59F : 0.65F);
            float radius = this.getDialRadius();
            float offsetX = 0.0F;
            float offsetY = 0.0F;

            // The knob follows a touch whose count equals this dial id; with none it is drawn at
            // the centre.
            for (Object value : ((HashMap) this.session.touches).values()) {
                ControllerTouch touch = (ControllerTouch) value;
                if (touch.count == dial) {
                    offsetX = touch.scaleX;
                    offsetY = touch.scaleY;
                }
            }

            this.paint.setColor(-14997454);
            canvas.drawCircle(centerX, centerY, radius, this.paint);
            // The shared paint is switched to stroke for the outline and back to fill afterwards,
            // because the knob here and the buttons on the next frame are drawn with the same
            // paint.
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(2.0F * this.getResources().getDisplayMetrics().density);
            this.paint.setColor(-13050940);
            canvas.drawCircle(centerX, centerY, radius, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            // The knob, 0.32 of the radius across, moves at most 0.67 of the radius from the
            // centre, since dial offsets never exceed length 1.
            canvas.drawCircle(centerX + offsetX * radius * 0.67F, centerY + offsetY * radius * 0.67F, radius * 0.32F, this.paint);
        }

    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        HashMap pressedButtons = this.pressedButtons;
        Cipher2 session = this.session;
        HashMap assignedPointers = this.assignedPointers;
        // A disabled view returns false, so the event is left to other views.
        if (!this.isEnabled()) {
            return false;
        } else {
            int action = event.getActionMasked();
            int actionIndex = event.getActionIndex();
            int pointerId = event.getPointerId(actionIndex);
            // Masked actions follow MotionEvent: 0 and 5 are a first or a further pointer going
            // down, 2 is a move, 1 and 6 are the last or another pointer going up, and 3 is a
            // cancel.
            boolean moving = action == 2;
            if (action != 0 && action != 5) {
                if (action == 2) {
                    // A move event carries every active pointer, so each one holding a dial is
                    // recorded again; pointers on buttons keep their zero offset.
                    for (int index = 0; index < event.getPointerCount(); ++index) {
                        Integer dial = (Integer) assignedPointers.get(event.getPointerId(index));
                        if (dial != null) {
                            this.recordTouch(event.getPointerId(index), dial, event.getX(index), event.getY(index));
                        }
                    }
                } else if (action == 6 || action == 1) {
                    // Releasing one pointer removes only its own entries and leaves other fingers'
                    // buttons and dials held; the parent may intercept again only once the last
                    // pointer is up.
                    pressedButtons.remove(pointerId);
                    assignedPointers.remove(pointerId);
                    ((HashMap) session.touches).remove(pointerId);
                    if (action == 1) {
                        this.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                } else if (action == 3) {
                    // A cancel drops every control and sends its own report through resetState,
                    // then returns early so no second report is sent below.
                    this.resetState();
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
            } else {
                // While any pointer is down the parent must not take over the gesture, for example
                // to scroll.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                float x = event.getX(actionIndex);
                float y = event.getY(actionIndex);
                GamepadButton[] buttons = this.buttons;
                int count = buttons.length;

                GamepadButton hit = null;
                for (int index = 0; index < count; ++index) {
                    GamepadButton button = buttons[index];
                    float dx = x - button.scaleX * (float) this.getWidth();
                    float dy = y - button.scaleY * (float) this.getHeight();
                    // The touch box is 1.5 half-heights to each side and 1.2 up and down from the
                    // button centre; the first button in array order that contains the point wins.
                    if (Math.abs(dx) <= this.getButtonSize() * 1.5F && Math.abs(dy) <= this.getButtonSize() * 1.2F) {
                        hit = button;
                        break;
                    }
                }

                if (hit != null) {
                    pressedButtons.put(pointerId, hit);
                    ControllerTouch touch = new ControllerTouch();
                    // A button touch is stored with the button's size as its count and no offset.
                    touch.count = hit.size;
                    touch.scaleX = 0.0F;
                    touch.scaleY = 0.0F;
                    VarHandle.storeStoreFence();
                    ((HashMap) session.touches).put(pointerId, touch);
                } else {
                    int[] dials = new int[]{-1, -2};
                    int dialCount = dials.length;

                    for (int index = 0; index < dialCount; ++index) {
                        int dial = dials[index];
                        // A dial already held by another pointer is skipped, so each dial follows
                        // one finger, and a touch up to 1.15 radii from a free dial's centre takes
                        // the first such dial. A touch that hits nothing records no state but
                        // still reaches the send step below.
                        if (!assignedPointers.containsValue(dial)) {
                            float dx = x - this.getWidth() * (dial == -1 ? 0.17F : 0.65F);
                            float dy = y - this.getHeight() * (dial == -1 ? 0.59F : 0.65F);
                            if (Math.hypot(dx, dy) <= this.getDialRadius() * 1.15F) {
                                assignedPointers.put(pointerId, dial);
                                this.recordTouch(pointerId, dial, x, y);
                                break;
                            }
                        }
                    }
                }
            }

            // movement reports are sent at most once per 16 ms
            if (!moving || event.getEventTime() - this.lastSendTime >= 16L) {
                RemoteActionTask host = this.host;
                byte[] report = session.snapshot();
                HidSession client = host.activity.client;
                if (client != null) {
                    if (moving) {
                        client.feed(true, report);
                    } else {
                        client.feed(false, report);
                    }
                }

                // The send time is stored even when there is no client, so the 16 ms window still
                // counts from this event.
                this.lastSendTime = event.getEventTime();
            }

            this.invalidate();
            return true;
        }
    }
}
