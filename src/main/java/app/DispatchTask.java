/*
 * Runs one of several actions chosen by kind on the payload field, which must be set before run
 * and be the type that case expects. The default kind is a ShellPump's read loop: it parses
 * packets from the transport, routes stream packets to channels in pump.streams, records the
 * peer's version on CNXN, answers AUTH challenges and switches to TLS on STLS. When that loop
 * ends, it closes every channel and marks the pump inactive. The other kinds are short jobs such
 * as closing a resource, dismissing a dialog, updating the activity's mode, queueing a socket
 * session or running a DrawExecutor's pending task.
 */
package app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;

import dev.tvdebloater.adbprobe.MainActivity;

import app.adb.AdaptiveScrollView;
import app.adb.AdbConnection;
import app.adb.AdbClient;
import app.adb.AdbInputHelper;
import app.adb.ListeningStateTask;
import app.adb.MessageHelper;
import app.adb.NsdDiscoveryManager;
import app.adb.ProbeSession;
import app.adb.ShellSession;
import app.persist.TaskQueue;
import app.socket.SocketSession;
import app.wire.KeyUtil;
import app.wire.Packet;
import app.wire.PacketEncoder;
import app.wire.ShellChannel;
import app.wire.ShellPump;

import app.adb.RecognitionCallback;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;

import javax.crypto.Cipher;

/** A task that runs one of several actions, chosen by kind, on payload. */
public final class DispatchTask implements Runnable {

  public final int kind;

  public DispatchTask(int kind) {
    this.kind = kind;
  }

  @Override
  public void run() {
    Object x = payload;
    switch (kind) {
      default -> { // payload is a ShellPump: the packet read loop
        ShellPump pump = (ShellPump) x;
        // The loop ends when the worker thread is interrupted or a packet fails to parse or be
        // handled; the exception is stored in pump.failure before the break.
        while (!pump.worker.isInterrupted()) {
          try {
            Packet pkt = Packet.parse(pump.transport.getInputStream(), pump.peerVersion, pump.peerId);
            switch (pkt.command) {
              case 1163086915: // CLSE
              case 1163154007: // WRTE
              case 1497451343: // OKAY
                // Stream packets that arrive before CNXN has set ready, or that name an id with no
                // channel, are dropped and the loop reads the next packet.
                if (!pump.ready) {
                  continue;
                }
                ShellChannel ch = (ShellChannel) pump.streams.get(pkt.id);
                if (ch == null) {
                  continue;
                }
                // Changes happen under the channel's lock so waiters woken by notifyAll see
                // status, exited and finished together.
                synchronized (ch) {
                  if (pkt.command == 1497451343) {
                    ch.status = pkt.arg;
                    ch.exited.set(true);
                    ch.finished = true;
                    ch.notifyAll();
                  } else if (pkt.command == 1163154007) {
                    // An OKAY carrying the channel's status is sent back for a WRTE with no data,
                    // and for one with data only when acceptData returns true.
                    if (pkt.data == null) {
                      ch.sink.send(
                          PacketEncoder.encode(
                              1497451343, ch.localId, ch.status, null));
                    } else if (ch.acceptData(pkt.data)) {
                      ch.sink.send(
                          PacketEncoder.encode(
                              1497451343, ch.localId, ch.status, null));
                    }
                  } else {
                    // Removing the id first means later packets for it are dropped by the null
                    // check above.
                    pump.streams.remove(pkt.id);
                    ch.finish(true);
                  }
                }
                break;
              case 1314410051: // CNXN
                synchronized (pump) {
                  pump.peerVersion = pkt.arg;
                  pump.peerId = pkt.id;
                  // The own version is the larger value only when sdkLevel is at least 28;
                  // extended is true when either side is below that larger value, so sdkLevel 27
                  // gives extended true whatever the peer sends.
                  int ownVersion = 16777216;
                  if (pump.sdkLevel >= 28) {
                    ownVersion = 16777217;
                  }
                  pump.extended = ownVersion < 16777217 || pkt.arg < 16777217;

                  // ready is set and waiters are woken under the pump's lock, which opens stream
                  // routing above.
                  pump.ready = true;
                  pump.notifyAll();
                }
                break;
              case 1213486401: // AUTH
                // After STLS every AUTH is skipped, and only AUTH packets with arg 1 get an
                // answer.
                if (pump.handshakeDone) {
                  continue;
                }
                if (pkt.arg == 1) {
                  byte[] out;
                  // The first challenge is answered with a type 2 signature of the packet data and
                  // sets authSent; later arg 1 challenges get a type 3 reply carrying
                  // KeyUtil.sealNonce of the certificate's public key and pump.nonce.
                  if (pump.authSent) {
                    out =
                        PacketEncoder.encode(
                            1213486401,
                            3,
                            0,
                            KeyUtil.sealNonce(
                                (RSAPublicKey) ((Certificate) pump.identity.publicKey).getPublicKey(),
                                pump.nonce));
                  } else {
                    // token signature: the padding is written by hand before RSA without padding
                    PrivateKey key = (PrivateKey) pump.identity.key;
                    Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    // Feeding the padding through update before doFinal places it ahead of the
                    // token in the single RSA block.
                    cipher.update(KeyUtil.SIGNATURE_PADDING);
                    out =
                        PacketEncoder.encode(
                            1213486401,
                            2,
                            0,
                            cipher.doFinal(pkt.data));
                    pump.authSent = true;
                  }
                  pump.send(out);
                }
                break;
              case 1397511251: // STLS
                // The STLS reply is sent before startTls, so it goes out on the plain connection;
                // handshakeDone is set only if startTls returns.
                pump.send(
                    PacketEncoder.encode(
                        1397511251, 16777216, 0, null));
                pump.transport.startTls();
                pump.handshakeDone = true;
                Log.d("b", "Handshake succeeded.");
                break;
              default:
                Log.e("b", String.format("Unrecognized command = 0x%x", pkt.command));
            }
          } catch (Exception e) {
            pump.failure = e;
            e.printStackTrace();
            break;
          }
        }
        // cleanup
        synchronized (pump) {
          // Each channel is closed with IOExceptions ignored, then the map is cleared and waiters
          // are woken; because the lock is held throughout, they see ready and active already
          // false when they resume.
          for (ShellChannel ch : (Collection<ShellChannel>) pump.streams.values()) {
            try {
              ch.close();
            } catch (IOException ig) {
            }
          }
          pump.streams.clear();
          pump.notifyAll();
          pump.ready = false;
          pump.active = false;
        }
      }
      case 2 -> { // payload is an AdbInputHelper
        AdbInputHelper helper = (AdbInputHelper) x;
        try {
          // The session's guard runs before the remote file is removed, so nothing is removed on a
          // TV that changed. The path is shell-quoted, the command has a 3 s limit, and all errors
          // are swallowed.
          helper.session.perform();
          helper.connection.execShell("rm -f -- ".concat(AdbClient.shellQuote(helper.remotePath)), 3000L);
        } catch (Exception ignored) {
        }
      }
      case 3 -> { // payload is a Closeable
        Closeable c = (Closeable) x;
        try {
          c.close();
        } catch (Exception ignored) {
        }
      }
      case 4 -> { // payload is an AlertDialog[]
        AlertDialog[] dialogs = (AlertDialog[]) x;
        // Only the first array element is dismissed, and nothing happens when it is null.
        Dialog d = dialogs[0];
        if (d != null) {
          d.dismiss();
        }
      }

      case 5 -> { // payload is a RecognitionCallback: the recognizer is ready
        RecognitionCallback listener = (RecognitionCallback) x;
        ListeningStateTask p = listener.session.partialCallback;
        if (p != null) {
          p.run();
        }
      }
      case 6 -> { // payload is a MessageHelper
        MessageHelper m = (MessageHelper) x;
        // When buyBlocked is false, the active task is closed and the executor disconnected only
        // if a task exists, expert mode is turned off and saved under ui/expert_mode, and
        // selections are cleared if autoScan was on; autoScan is overwritten with buyBlocked
        // afterwards, so that check reads its previous value.
        if (!m.activity.expertToggle.buyBlocked) {
          ShellSession c = m.activity.activeTask;
          if (c != null) {
            MainActivity.closeDocumentAsync(c);
            AdbClient ae =  m.activity.actionExecutor;
            if (ae != null) {
              ae.disconnect();
            }
          }
          m.activity.expertMode = false;
          m.activity.getSharedPreferences("ui", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean("expert_mode", false).apply();
          if (m.activity.autoScan) {
            m.activity.selectedPackages.clear();
            m.activity.expandedItems.clear();
          }
        }
        m.activity.autoScan = m.activity.expertToggle.buyBlocked;
        // The UI is refreshed only when the layout exists and jobRunning is false.
        if (m.activity.contentLayout != null && !m.activity.jobRunning) {
          m.activity.refreshUi();
        }
      }
      case 7 -> { // payload is an NsdDiscoveryManager
        NsdDiscoveryManager mgr = (NsdDiscoveryManager) x;
        mgr.close();
      }
      case 8 -> { // payload is a ProbeSession
        ((ProbeSession) x).statusListener.accept("adb_auth_wait");
      }
      case 9 -> { // payload is a Socket
        Socket s = (Socket) x;
        try {
          s.close();
        } catch (IOException ignored) {
        }
      }
      case 10 -> { // payload is an AdbConnection
        AdbConnection adbc = (AdbConnection) x;
        // Both state flags are set before the socket is closed; a failure to close is ignored.
        adbc.state.timedOut = true;
        adbc.state.finished = true;
        try {
          adbc.session.socket.close();
        } catch (IOException ignored) {
        }
      }
      case 11 -> { // payload is a SocketSession: hands itself to its own task queue
        SocketSession session = (SocketSession) x;
        // The session's executor must be a TaskQueue; the session is queued as a RelayTask of kind
        // 5.
        TaskQueue queue = (TaskQueue) session.executor;
        RelayTask task = new RelayTask(5);
        task.target = session;
        queue.enqueue(task);
      }
      case 0 -> { // payload is a DrawExecutor
        DrawExecutor e = (DrawExecutor) x;
        // Posted by DrawExecutor.execute when it is not attached to a draw pass; pending is
        // cleared only after the task returns, so a task that throws stays pending.
        Runnable next = e.pending;
        if (next != null) {
          next.run();
          e.pending = null;
        }
      }
      case 1 -> { // payload is an AdaptiveScrollView
        ((AdaptiveScrollView) x).requestLayout();
      }
    }
  }

  public Object payload;
}
