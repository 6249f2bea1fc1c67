/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): APK files as pm
 * sees them. build() makes the APK that a seeded package has on the TV (a zip whose
 * AndroidManifest.xml is Android's binary XML with the package name, version and label), so that
 * "pm path" and a pull give a real file; read() takes the package name and version out of any
 * APK's binary manifest for "pm install".
 */
package tv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Builds a zip that holds only a binary AndroidManifest.xml, with no signature, classes.dex or
 * resources.arsc, so the APK is unsigned, unlike those Android installs; read() takes only the
 * package, versionCode, versionName and a literal application label.
 */
public final class Apk {
    private static final int RES_XML = 0x0003, STRING_POOL = 0x0001, RESOURCE_MAP = 0x0180;
    private static final int START_NS = 0x0100, END_NS = 0x0101, START_ELEMENT = 0x0102, END_ELEMENT = 0x0103;
    private static final int TYPE_STRING = 0x03, TYPE_INT_DEC = 0x10;
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** What read() found in a manifest. */
    public static final class Info {
        public String packageName;
        public long versionCode;
        public String versionName = "";
        public String label = "";
    }

    private Apk() {
    }

    public static byte[] build(String packageName, long versionCode, String versionName, String label) throws IOException {
        // Attribute names come first, so that the resource map can give them android's ids.
        String[] strings = {"versionCode", "versionName", "label", "package", "manifest", "application",
                "android", ANDROID_NS, packageName, versionName, label};
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        xml.write(stringPool(strings));
        xml.write(le(8 + 12).putShort((short) RESOURCE_MAP).putShort((short) 8).putInt(20)
                .putInt(0x0101021b).putInt(0x0101021c).putInt(0x01010001).array());
        xml.write(le(24).putShort((short) START_NS).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(6).putInt(7).array());
        xml.write(startElement(4, new int[][] {
                {7, 0, -1, TYPE_INT_DEC, (int) versionCode},
                {7, 1, 9, TYPE_STRING, 9},
                {-1, 3, 8, TYPE_STRING, 8}}));
        xml.write(startElement(5, new int[][] {{7, 2, 10, TYPE_STRING, 10}}));
        xml.write(endElement(5));
        xml.write(endElement(4));
        xml.write(le(24).putShort((short) END_NS).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(6).putInt(7).array());
        byte[] body = xml.toByteArray();
        byte[] manifest = le(8 + body.length).putShort((short) RES_XML).putShort((short) 8).putInt(8 + body.length).put(body).array();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(manifest);
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    private static byte[] stringPool(String[] strings) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            offsets[i] = data.size();
            // UTF-16: a 16-bit length in characters, the characters, a 16-bit NUL.
            ByteBuffer b = le(2 + strings[i].length() * 2 + 2).putShort((short) strings[i].length());
            for (char c : strings[i].toCharArray()) b.putChar(c);
            data.write(b.putShort((short) 0).array());
        }
        while (data.size() % 4 != 0) data.write(0);
        int start = 28 + 4 * strings.length;
        ByteBuffer b = le(start + data.size()).putShort((short) STRING_POOL).putShort((short) 28).putInt(start + data.size())
                .putInt(strings.length).putInt(0).putInt(0).putInt(start).putInt(0);
        for (int o : offsets) b.putInt(o);
        return b.put(data.toByteArray()).array();
    }

    /** attributes: {namespace string, name string, raw value string, value type, value data}. */
    private static byte[] startElement(int name, int[][] attributes) {
        ByteBuffer b = le(36 + 20 * attributes.length).putShort((short) START_ELEMENT).putShort((short) 16)
                .putInt(36 + 20 * attributes.length).putInt(1).putInt(-1).putInt(-1).putInt(name)
                .putShort((short) 20).putShort((short) 20).putShort((short) attributes.length)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int[] a : attributes) b.putInt(a[0]).putInt(a[1]).putInt(a[2]).putShort((short) 8).put((byte) 0).put((byte) a[3]).putInt(a[4]);
        return b.array();
    }

    private static byte[] endElement(int name) {
        return le(24).putShort((short) END_ELEMENT).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(name).array();
    }

    /** The manifest's package, version and label; null when the bytes are no APK. */
    public static Info read(byte[] apk) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(apk))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("AndroidManifest.xml")) return manifest(zip.readAllBytes());
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    private static Info manifest(byte[] xml) {
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getShort(0) != RES_XML) return null;
        List<String> strings = new ArrayList<>();
        Info info = new Info();
        int pos = b.getShort(2) & 0xffff;
        while (pos + 8 <= xml.length) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (size <= 0) break;
            if (type == STRING_POOL) {
                int count = b.getInt(pos + 8), flags = b.getInt(pos + 16), start = b.getInt(pos + 20);
                boolean utf8 = (flags & 0x100) != 0;
                for (int i = 0; i < count; i++) {
                    int at = pos + start + b.getInt(pos + header + 4 * i);
                    if (utf8) {
                        at += (xml[at] & 0x80) != 0 ? 2 : 1; // length in characters
                        int len = xml[at] & 0x7f;
                        if ((xml[at] & 0x80) != 0) { len = (len << 8) | (xml[at + 1] & 0xff); at += 2; } else at++;
                        strings.add(new String(xml, at, len, StandardCharsets.UTF_8));
                    } else {
                        int len = b.getShort(at) & 0xffff;
                        strings.add(new String(xml, at + 2, len * 2, StandardCharsets.UTF_16LE));
                    }
                }
            } else if (type == START_ELEMENT) {
                String element = strings.get(b.getInt(pos + 20));
                int attrStart = b.getShort(pos + 24) & 0xffff, attrSize = b.getShort(pos + 26) & 0xffff;
                int count = b.getShort(pos + 28) & 0xffff;
                for (int i = 0; i < count; i++) {
                    int a = pos + 16 + attrStart + i * attrSize;
                    String name = strings.get(b.getInt(a + 4));
                    int raw = b.getInt(a + 8), valueType = xml[a + 15] & 0xff, data = b.getInt(a + 16);
                    String text = raw >= 0 ? strings.get(raw) : valueType == TYPE_STRING ? strings.get(data) : String.valueOf(data);
                    if (element.equals("manifest") && name.equals("package")) info.packageName = text;
                    // versionCodeMajor is not read, so any high 32 bits are lost, whereas Android
                    // combines versionCodeMajor and versionCode into the long version code.
                    if (element.equals("manifest") && name.equals("versionCode")) info.versionCode = Long.parseLong(text);
                    if (element.equals("manifest") && name.equals("versionName")) info.versionName = text;
                    // A label given as a resource reference leaves label empty here, whereas
                    // Android resolves it through the APK's resource table.
                    if (element.equals("application") && name.equals("label") && valueType == TYPE_STRING) info.label = text;
                }
            }
            pos += size;
        }
        return info.packageName == null ? null : info;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
