/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): the "sync:"
 * service. Each request is a 4-byte id and a little-endian length, then that many bytes:
 *   STAT path       -> STAT mode size mtime (all zero when the path is missing)
 *   STA2/LST2 path  -> STA2/LST2 with the 72-byte stat_v2 record (error = errno)
 *   LIST dir        -> DENT mode size mtime namelen name ... then DONE and 16 zero bytes
 *   SEND path,mode  -> then DATA len bytes ... DONE mtime from the client -> OKAY 0 or FAIL msg
 *   RECV path       -> DATA len bytes (at most 64 KiB each) ... DONE 0, or FAIL msg
 *   QUIT            -> ends the service
 */
package tv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class SyncService {
    private static final int ENOENT = 2;

    private final TvStandIn tv;
    private final DataInputStream in;
    private final OutputStream out;

    public SyncService(TvStandIn tv, AdbStream stream) {
        this.tv = tv;
        this.in = new DataInputStream(stream.in);
        this.out = stream.out;
    }

    public void run() {
        try {
            while (true) {
                byte[] header = new byte[8];
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    return;
                }
                String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
                int length = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (id.equals("QUIT")) return;
                if (length < 0 || length > 4096) throw new IOException("sync: bad request length " + length);
                byte[] arg = new byte[length];
                in.readFully(arg);
                String path = new String(arg, StandardCharsets.UTF_8);
                tv.log("sync " + id + " " + path);
                if (tv.onSync != null) tv.onSync.accept(id + " " + path);
                switch (id) {
                    case "STAT": stat(path); break;
                    case "STA2": case "LST2": stat2(id, path); break;
                    case "LIST": list(path); break;
                    case "SEND": send(path); break;
                    case "RECV": recv(path); break;
                    default:
                        fail("unknown sync request " + id);
                        return;
                }
                out.flush();
            }
        } catch (IOException e) {
            tv.log("sync ended: " + e.getMessage());
        }
    }

    private FileStore files() {
        return tv.state.files;
    }

    private void stat(String path) throws IOException {
        FileStore.Stat st = files().stat(FileStore.canonical(path, "/"));
        ByteBuffer b = le(16).put(ascii("STAT"));
        if (st != null) b.putInt(st.mode).putInt((int) st.size).putInt((int) st.mtime);
        out.write(b.array());
    }

    private void stat2(String id, String path) throws IOException {
        // STA2 and LST2 run the same lookup here, whereas adbd uses stat for STA2 and lstat for
        // LST2, so a symlink gets the same answer from both.
        FileStore.Stat st = files().stat(FileStore.canonical(path, "/"));
        // For a found path, uid and gid are always 2000 and the inode comes from the path's hash
        // code, where adbd fills the record from the file's own stat results.
        ByteBuffer b = le(72).put(ascii(id));
        if (st == null) {
            b.putInt(ENOENT);
        } else {
            // dev, ino, mode, nlink, uid, gid (shell), size, atime, mtime, ctime.
            b.putInt(0).putLong(0x10302L).putLong(Math.abs(path.hashCode())).putInt(st.mode).putInt(1)
                    .putInt(2000).putInt(2000).putLong(st.size).putLong(st.mtime).putLong(st.mtime).putLong(st.mtime);
        }
        out.write(b.array());
    }

    private void list(String path) throws IOException {
        String dir = FileStore.canonical(path, "/");
        List<String> names = files().list(dir);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (names != null) {
            // Like readdir on a TV, the listing starts with "." and "..".
            all.write(dent(".", files().stat(dir)));
            all.write(dent("..", files().stat(FileStore.canonical(dir + "/..", "/"))));
            for (String name : names) {
                FileStore.Stat st = files().stat(dir.equals("/") ? "/" + name : dir + "/" + name);
                if (st != null) all.write(dent(name, st));
            }
        }
        all.write(le(20).put(ascii("DONE")).array());
        out.write(all.toByteArray());
    }

    private static byte[] dent(String name, FileStore.Stat st) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return le(20 + n.length).put(ascii("DENT")).putInt(st.mode).putInt((int) st.size).putInt((int) st.mtime)
                .putInt(n.length).put(n).array();
    }

    private void send(String spec) throws IOException {
        int comma = spec.lastIndexOf(',');
        String path = comma < 0 ? spec : spec.substring(0, comma);
        int mode = 0644;
        try {
            if (comma >= 0) mode = Integer.parseInt(spec.substring(comma + 1));
        } catch (NumberFormatException ignored) {
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long mtime;
        while (true) {
            byte[] header = new byte[8];
            in.readFully(header);
            String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
            int value = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (id.equals("DONE")) { mtime = Integer.toUnsignedLong(value); break; }
            if (!id.equals("DATA") || value < 0 || value > 65536) throw new IOException("sync: bad SEND chunk " + id);
            byte[] chunk = new byte[value];
            in.readFully(chunk);
            data.write(chunk);
        }
        String canonical = FileStore.canonical(path, "/");
        FileStore files = files();
        String error;
        synchronized (tv.state) {
            // adbd makes missing parent directories when the client asks for it (fixed_push_mkdir).
            int slash = canonical.lastIndexOf('/');
            if (slash > 0 && !files.exists(canonical.substring(0, slash))) files.mkdir(canonical.substring(0, slash), true);
            error = files.write(canonical, data.toByteArray(), false);
            if (error == null) {
                files.setTime(canonical, mtime);
                files.chmod(canonical, mode);
                tv.state.changed();
            }
        }
        if (error != null) fail("couldn't create file: " + error);
        else out.write(le(8).put(ascii("OKAY")).putInt(0).array());
    }

    private void recv(String path) throws IOException {
        byte[] data;
        try {
            data = files().read(FileStore.canonical(path, "/"));
        } catch (IOException e) {
            fail("open failed: " + e.getMessage());
            return;
        }
        for (int off = 0; off < data.length; off += 65536) {
            int n = Math.min(65536, data.length - off);
            out.write(le(8).put(ascii("DATA")).putInt(n).array());
            out.write(data, off, n);
        }
        out.write(le(8).put(ascii("DONE")).putInt(0).array());
    }

    private void fail(String message) throws IOException {
        byte[] m = message.getBytes(StandardCharsets.UTF_8);
        out.write(le(8 + m.length).put(ascii("FAIL")).putInt(m.length).put(m).array());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
