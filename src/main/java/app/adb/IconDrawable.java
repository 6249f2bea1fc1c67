/*
 * Draws a small set of stroked line icons onto a Canvas, picking the shape by matching iconName
 * against fixed names and falling back to a generic shape for any other name. Each draw maps a
 * 48x48 design grid onto the current bounds, then sets the shared Paint from the fixed color and
 * the stored alpha. The Paint is created once and reused, so a filter from setColorFilter stays in
 * effect for every later draw.
 */
package app.adb;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
   public final String iconName;
   public final int color;
   public final Paint paint;
   /** The alpha from setAlpha, applied over the color's own alpha on each draw. */
   public int alpha = 255;

   public IconDrawable(String iconName, int color) {
      // Flag 1 is Paint.ANTI_ALIAS_FLAG, so the strokes are anti-aliased.
      this.paint = new Paint(1);
      this.iconName = iconName;
      this.color = color;
   }

   // Icons are drawn on a 48x48 grid scaled to the bounds.
   @Override
   public final void draw(Canvas canvas) {
      // Saving here and restoring to this count at the end keeps the translate and scale from
      // leaking into the caller's canvas.
      int saveCount = canvas.save();
      Rect bounds = this.getBounds();
      canvas.translate((float)bounds.left, (float)bounds.top);
      // With 96x96 bounds both factors are 2, so grid point (24,24) lands at (48,48) relative to
      // the bounds and the 2.6 stroke draws 5.2 pixels wide.
      canvas.scale((float)bounds.width() / 48.0F, (float)bounds.height() / 48.0F);
      int color = this.color;
      Paint paint = this.paint;
      paint.setColor(color);
      // setColor has just reset the alpha to the color's own, so repeated draws never compound.
      // With an opaque color and alpha 128 this gives 255*128/255 = 128, and with color alpha 128
      // it gives 64.
      paint.setAlpha(paint.getAlpha() * alpha / 255);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2.6F);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      String iconName = this.iconName;

      // A null iconName makes the String switch throw NullPointerException.
      switch (iconName) {
         case "remote":
            canvas.drawRoundRect(13.0F, 5.0F, 35.0F, 43.0F, 8.0F, 8.0F, paint);
            canvas.drawCircle(24.0F, 24.0F, 7.0F, paint);
            canvas.drawCircle(24.0F, 12.0F, 1.5F, paint);
            canvas.drawLine(20.0F, 36.0F, 28.0F, 36.0F, paint);
            break;
         case "screenshot":
            canvas.drawRoundRect(6.0F, 12.0F, 42.0F, 39.0F, 5.0F, 5.0F, paint);
            canvas.drawCircle(24.0F, 25.0F, 8.0F, paint);
            canvas.drawLine(16.0F, 12.0F, 19.0F, 8.0F, paint);
            canvas.drawLine(19.0F, 8.0F, 29.0F, 8.0F, paint);
            canvas.drawLine(29.0F, 8.0F, 32.0F, 12.0F, paint);
            break;
         case "add":
            canvas.drawCircle(24.0F, 24.0F, 17.0F, paint);
            canvas.drawLine(14.0F, 24.0F, 34.0F, 24.0F, paint);
            canvas.drawLine(24.0F, 14.0F, 24.0F, 34.0F, paint);
            break;
         case "apps":
            // Produces four 12x12 squares at (9,9), (9,27), (27,9) and (27,27), leaving a 6-unit
            // gap between them.
            for(int left : new int[]{9, 27}) {
               int[] tops = new int[]{9, 27};

               for(int i = 0; i < tops.length; ++i) {
                  int top = tops[i];
                  canvas.drawRoundRect((float)left, (float)top, (float)(left + 12), (float)(top + 12), 3.0F, 3.0F, paint);
               }
            }
            break;
         case "home": {
            Path path = new Path();
            path.moveTo(7.0F, 22.0F);
            path.lineTo(24.0F, 8.0F);
            path.lineTo(41.0F, 22.0F);
            // Each moveTo starts a new subpath, so the roof, the walls and the door stay
            // unconnected strokes.
            path.moveTo(12.0F, 20.0F);
            path.lineTo(12.0F, 40.0F);
            path.lineTo(36.0F, 40.0F);
            path.lineTo(36.0F, 20.0F);
            path.moveTo(20.0F, 40.0F);
            path.lineTo(20.0F, 28.0F);
            path.lineTo(28.0F, 28.0F);
            path.lineTo(28.0F, 40.0F);
            canvas.drawPath(path, paint);
            break;
         }
         case "cache":
            canvas.drawRoundRect(9.0F, 10.0F, 39.0F, 38.0F, 5.0F, 5.0F, paint);
            canvas.drawLine(9.0F, 18.0F, 39.0F, 18.0F, paint);
            canvas.drawLine(18.0F, 26.0F, 30.0F, 26.0F, paint);
            canvas.drawLine(18.0F, 31.0F, 27.0F, 31.0F, paint);
            break;
         case "files": {
            Path path = new Path();
            path.moveTo(7.0F, 39.0F);
            path.lineTo(7.0F, 13.0F);
            path.lineTo(19.0F, 13.0F);
            path.lineTo(24.0F, 18.0F);
            path.lineTo(41.0F, 18.0F);
            path.lineTo(41.0F, 39.0F);
            // close adds the segment back to (7,39), sealing the outline's bottom edge.
            path.close();
            canvas.drawPath(path, paint);
            break;
         }
         case "tools": {
            Path path = new Path();
            path.moveTo(33.0F, 7.0F);
            path.lineTo(27.0F, 13.0F);
            path.lineTo(30.0F, 20.0F);
            path.lineTo(37.0F, 23.0F);
            path.lineTo(43.0F, 17.0F);
            path.cubicTo(45.0F, 26.0F, 37.0F, 32.0F, 30.0F, 29.0F);
            path.lineTo(14.0F, 43.0F);
            path.cubicTo(8.0F, 47.0F, 2.0F, 40.0F, 7.0F, 35.0F);
            path.lineTo(22.0F, 21.0F);
            path.cubicTo(18.0F, 13.0F, 24.0F, 5.0F, 33.0F, 7.0F);
            canvas.drawPath(path, paint);
            canvas.drawCircle(10.0F, 39.0F, 1.5F, paint);
            break;
         }
         case "discover":
            canvas.drawCircle(20.0F, 20.0F, 11.0F, paint);
            canvas.drawLine(28.0F, 28.0F, 40.0F, 40.0F, paint);
            break;
         case "cleanup": {
            Path path = new Path();
            path.moveTo(12.0F, 25.0F);
            path.lineTo(23.0F, 14.0F);
            path.lineTo(38.0F, 29.0F);
            path.lineTo(27.0F, 40.0F);
            path.lineTo(12.0F, 25.0F);
            path.moveTo(18.0F, 31.0F);
            path.lineTo(29.0F, 20.0F);
            canvas.drawPath(path, paint);
            canvas.drawLine(34.0F, 8.0F, 34.0F, 16.0F, paint);
            canvas.drawLine(30.0F, 12.0F, 38.0F, 12.0F, paint);
            break;
         }
         case "history":
            canvas.drawCircle(24.0F, 24.0F, 16.0F, paint);
            canvas.drawLine(24.0F, 13.0F, 24.0F, 25.0F, paint);
            canvas.drawLine(24.0F, 25.0F, 32.0F, 29.0F, paint);
            break;
         case "settings":
            canvas.drawCircle(24.0F, 24.0F, 13.0F, paint);
            canvas.drawCircle(24.0F, 24.0F, 5.0F, paint);
            // Eight gear teeth, one every 45 degrees.
            for(int i = 0; i < 8; ++i) {
               double angle = i * Math.PI / 4.0;
               // Each tooth runs outward from radius 13 to 18. At i=0 it goes from (37,24) to
               // (42,24), and at i=2 (angle pi/2) from (24,37) to (24,42), because y grows
               // downward.
               canvas.drawLine((float)Math.cos(angle) * 13.0F + 24.0F, (float)Math.sin(angle) * 13.0F + 24.0F,
                     (float)Math.cos(angle) * 18.0F + 24.0F, (float)Math.sin(angle) * 18.0F + 24.0F, paint);
            }
            break;
         // Any name not matched above, including the empty string, gets this rectangle with a
         // stand line under it.
         default:
            canvas.drawRoundRect(5.0F, 9.0F, 43.0F, 34.0F, 4.0F, 4.0F, paint);
            canvas.drawLine(17.0F, 41.0F, 31.0F, 41.0F, paint);
            canvas.drawLine(24.0F, 34.0F, 24.0F, 41.0F, paint);
      }

      canvas.restoreToCount(saveCount);
   }

   @Override
   public final int getOpacity() {
      // -3 is PixelFormat.TRANSLUCENT, because the icon only covers some pixels of its bounds.
      return -3;
   }

   @Override
   public final void setAlpha(int alpha) {
      // The value is only stored; it takes effect the next time draw runs.
      this.alpha = alpha;
   }

   @Override
   public final void setColorFilter(ColorFilter filter) {
      // The filter is set on the shared Paint, so it persists across draws until it is replaced.
      this.paint.setColorFilter(filter);
   }
}
