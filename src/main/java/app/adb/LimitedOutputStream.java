/*
 * Counts the bytes written through an output stream and rejects any array write that would push
 * the running total past a fixed cap.
 */
package app.adb;

import app.ThrowHelper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Passes writes through until the running total exceeds the cap for its kind.
public final class LimitedOutputStream extends FilterOutputStream {
  public long written;
  public final int kind;

  public LimitedOutputStream(int kind, OutputStream out) {
    super(out);
    this.kind = kind;
  }

  @Override
  public final void write(byte[] buffer, int offset, int length) throws IOException {
    switch (kind) {
      case 0 -> {
        long previous = this.written;
        long total = previous + (long) length;
        // The total is stored before the check, so once one write overflows the cap, every later
        // array write also fails.
        this.written = total;
        // This is 96 MiB, and a total exactly at the cap is still forwarded.
        long limit = 100663296L;
        if (total <= limit) {
          out.write(buffer, offset, length);
        } else {
          ThrowHelper.throwIoUnchecked("METADATA_SIZE");
        }
        return;
      }
      default -> {
        long previous = this.written;
        long total = previous + (long) length;
        this.written = total;
        // This is 32 MiB. For example, 30 MiB already written plus a 3 MiB write gives 33 MiB,
        // which throws without forwarding anything.
        long limit = 33554432L;
        if (total <= limit) {
          out.write(buffer, offset, length);
        } else {
          ThrowHelper.throwIoUnchecked("SCREENSHOT_SIZE");
        }
        return;
      }
    }
  }
}
