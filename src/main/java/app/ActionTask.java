/*
 * Runs one action picked by kind on the public owner, payload and index fields, which must be set
 * before run; their types and the meaning of index change with kind. Kind 0 reports a send failure
 * to a ResultRegistry, kind 1 polls a device until its scan is superseded, kind 2 starts a device
 * action on the activity, and the others deliver payload to a ResultSink.
 */
package app;

import android.content.Intent;
import android.content.IntentSender;

import dev.tvdebloater.adbprobe.MainActivity;

import app.adb.AdbConnection;
import app.adb.CommandResult;
import app.adb.DeviceConfig;
import app.adb.OwnershipListener;
import app.adb.ProbeSession;
import app.adb.ScanSession;
import app.crypto.ResultCarrier;
import app.results.ResultSink;

import java.io.IOException;
import java.util.concurrent.Future;

/** A task that runs one of several actions, chosen by kind, on owner and payload. */
public final class ActionTask implements Runnable {

  public final int kind;

  public ActionTask(int kind) {
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0 -> {
        ResultRegistry s = (ResultRegistry) owner;
        IntentSender.SendIntentException exception = (IntentSender.SendIntentException) payload;
        // The result code is 0, and the exception travels as an extra of the request intent sent
        // for the request at index.
        s.send(index, 0,
          new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
            .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
        );
      }
      case 1 -> { // polls the TV periodically until the scan generation changes
        ScanSession sc = (ScanSession) owner;
        DeviceConfig d = (DeviceConfig) payload;
        int gen = index;
        ProbeSession sess = sc.client.newSession();
        // The 45000 ms timeout covers only connecting: it is cancelled once connect returns, and
        // again in finally in case connect throws.
        Future<?> g =
            sc.client.scheduleTimeout(sess, 45000L);
        try (AdbConnection conn = sc.client.connect(d, sess)) {
          g.cancel(false);
          conn.verifyDevice();
          // Each round runs getprop with an 8000 ms limit, then sleeps 12,000 ms; a nonzero exit
          // or a blank model throws and ends the loop, and the generation is checked again after
          // the command so a superseded scan posts no status.
          while (sc.generation == gen && !sess.finished) {
            CommandResult r = conn.execShell("getprop ro.product.model", 8000L);
            String out = r.stdout().trim();
            if (r.exitCode() != 0 || out.isBlank()) {
              throw new IOException("EMPTY_DEVICE");
            }
            if (sc.generation != gen || sess.finished) {
              break;
            }
            sc.callback.postStatus(d.id, true, false);
            try {
              Thread.sleep(12_000);
            } catch (InterruptedException stop) {
              Thread.currentThread().interrupt();
              break;
            }
          }
        } catch (Exception ignored) {
          // any error ends the same way as a normal exit
        } finally {
          g.cancel(false);
          // Only a scan that is still current clears running and posts the offline status, so a
          // newer scan started meanwhile keeps its state.
          if (sc.generation == gen) {
            sc.running = false;
            sc.callback.postStatus(d.id, false, false);
          }
        }
      }
      case 2 -> {
        MainActivity activity = (MainActivity) owner;
        DeviceConfig d = (DeviceConfig) payload;
        OwnershipListener callback = new OwnershipListener();
        callback.owner = activity;
        // Here index becomes the key code the listener sends.
        callback.keyCode = index;
        activity.runWithDevice(d, true, callback, null);
      }
      case 3 -> {
        ResultCarrier h = (ResultCarrier) owner;
        int requestCode = index;
        Object payload = this.payload;
        ((ResultSink) h.sink).deliver(requestCode, payload);
      }
      default -> ((ResultSink) owner).deliver(index, payload);
    }
  }

  public Object payload;

  /**
   * Request index for kinds 0 and 3 and the default, scan generation for kind 1, key code for kind
   * 2.
   */
  public int index;

  public Object owner;
}
