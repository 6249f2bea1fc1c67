/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the services a
 * client can OPEN, by name:
 *   shell:<cmd>               raw: stdin, stdout and stderr are the stream's bytes; it closes
 *                             when the command ends (no exit status)
 *   shell,v2[,...],raw:<cmd>  shell protocol v2: both ways frames [id][u32 LE length][data];
 *                             ids 0 stdin, 1 stdout, 2 stderr, 3 exit (1 byte), 4 close stdin,
 *                             5 window size; the exit frame is the last
 *   shell...:(empty)          a shell that reads command lines from stdin; without "raw" it
 *                             acts as on a terminal (prompt, echo, \r\n)
 *   exec:<cmd>                stdout only, raw
 *   sync:                     the file sync protocol (SyncService)
 *   reboot:[mode]             reboots the TV
 */
package tv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public final class Services {
    private Services() {
    }

    /** The job that serves stream, or null when no such service exists. */
    public static Runnable open(TvStandIn tv, AdbStream stream) {
        String name = stream.service;
        tv.log("OPEN " + name);
        if (name.equals("sync:")) return () -> new SyncService(tv, stream).run();
        if (name.startsWith("reboot:")) return () -> tv.reboot();
        if (name.startsWith("exec:")) {
            String command = name.substring(5);
            return () -> runRaw(tv, stream, command, false, false);
        }
        if (name.startsWith("shell:") || name.startsWith("shell,")) {
            int colon = name.indexOf(':');
            if (colon < 0) return null;
            String command = name.substring(colon + 1);
            boolean v2 = false, raw = false;
            for (String option : name.substring(0, colon).split(",")) {
                if (option.equals("v2")) v2 = true;
                if (option.equals("raw")) raw = true;
            }
            // Without "raw" an interactive shell gets a terminal (prompt, echo, \r\n), as adbd
            // gives it a pty.
            boolean pty = !raw;
            if (v2) return () -> runV2(tv, stream, command, pty);
            return () -> runRaw(tv, stream, command, true, pty);
        }
        return null;
    }

    private static void runRaw(TvStandIn tv, AdbStream stream, String command, boolean withStderr, boolean pty) {
        OutputStream err = withStderr ? stream.out : OutputStream.nullOutputStream();
        Shell shell = new Shell(tv);
        if (command.isBlank()) shell.interactive(stream.in, stream.out, err, pty);
        else shell.run(command, stream.in, stream.out, err);
    }

    private static void runV2(TvStandIn tv, AdbStream stream, String command, boolean pty) {
        Pipe stdin = new Pipe();
        java.util.concurrent.CountDownLatch stdinDone = new java.util.concurrent.CountDownLatch(1);
        // Unframes what the client sends: data for stdin until id 4 or the stream's end.
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(stream.in);
                while (true) {
                    int id = in.read();
                    if (id < 0) break;
                    byte[] len = new byte[4];
                    in.readFully(len);
                    int length = (len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16 | (len[3] & 0xff) << 24;
                    byte[] data = new byte[length];
                    in.readFully(data);
                    if (id == 0) stdin.add(data);
                    else if (id == 4) break;
                    // id 5 is the window size, which a command without a terminal ignores.
                }
            } catch (IOException ignored) {
            } finally {
                stdin.end();
                stdinDone.countDown();
            }
        }, "tv-shell-stdin");
        reader.setDaemon(true);
        reader.start();
        OutputStream stdout = new FrameOutput(stream.out, 1);
        OutputStream stderr = new FrameOutput(stream.out, 2);
        Shell shell = new Shell(tv);
        int code = command.isBlank() ? shell.interactive(stdin, stdout, stderr, pty) : shell.run(command, stdin, stdout, stderr);
        try {
            // A command on a TV takes longer than the client's "close stdin" takes to arrive; waiting
            // a moment for it keeps a fast command from closing the stream under that write.
            stdinDone.await(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        try {
            synchronized (stream.out) {
                stream.out.write(new byte[] {3, 1, 0, 0, 0, (byte) code});
            }
        } catch (IOException ignored) {
            // The client went away before the command ended.
        }
    }

    /** Wraps each write into shell v2 frames of one id. */
    static final class FrameOutput extends OutputStream {
        private final OutputStream out;
        private final int id;

        FrameOutput(OutputStream out, int id) {
            this.out = out;
            this.id = id;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                int n = Math.min(len, 65536 - 5);
                ByteArrayOutputStream frame = new ByteArrayOutputStream(n + 5);
                frame.write(id);
                frame.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
                frame.write(b, off, n);
                synchronized (out) {
                    out.write(frame.toByteArray());
                }
                off += n;
                len -= n;
            }
        }
    }

    /** A stream fed by another thread: add() data, end() when no more comes. */
    static final class Pipe extends InputStream {
        private static final byte[] END = new byte[0];
        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        private byte[] current = new byte[0];
        private int pos;
        private boolean ended;

        void add(byte[] data) {
            if (data.length > 0) queue.add(data);
        }

        void end() {
            queue.add(END);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            while (pos >= current.length) {
                if (ended) return -1;
                try {
                    current = queue.take();
                } catch (InterruptedException e) {
                    throw new EOFException("interrupted");
                }
                pos = 0;
                if (current == END) { ended = true; return -1; }
            }
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
