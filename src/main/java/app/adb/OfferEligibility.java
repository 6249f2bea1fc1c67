/*
 * Groups static helpers used around a device connection: feature and offer checks, descriptor
 * lookup across several registries, and vendor and rule matching by package. It also starts a
 * global search and checks a UI dump for a spoken field, using shell commands over an
 * AdbConnection and a length-prefixed shell frame format. The rest are low-level helpers for byte
 * arrays, index checks and hashing, plus seven-word (224-bit) unsigned arithmetic on little-endian
 * int limbs. The arithmetic methods keep no state and work only on the arrays passed in, whose
 * sizes the caller must supply. The only shared state is the four static Boolean caches, which are
 * filled lazily.
 */
package app.adb;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import app.VoiceCommandRunner;
import app.text.TextFormatter;
import app.ThrowHelper;
import app.adb2.BigNumUtil;
import app.crypto.AppHelpers;
import app.crypto.Cipher2;

import org.bouncycastle.math.ec.ECConstants;
import descriptor.Descriptor;
import descriptor.DescriptorEntry;
import descriptor.PrimaryRegistry;
import fallback.FallbackRegistry;
import lookup.LookupKey;
import parcel.ResultParcel;
import quaternary.QuaternaryRegistry;
import resolver.Resolver;
import secondary.SecondaryRegistry;
import tertiary.TertiaryRegistry;
import tls.Connection;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.VarHandle;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Offer eligibility, shell frame, device vendor, byte array and
 * seven-word arithmetic helpers.
 */
public abstract class OfferEligibility {
    /**
     * Null until the first call to hasCnGoogleFeature, which then stores the watch-feature answer
     * here so later calls skip the PackageManager query.
     */
    public static Boolean isWatchDevice;
    /**
     * Holds the second feature answer from hasCnGoogleFeature once it has been queried; null means
     * not yet asked.
     */
    public static Boolean cachedFeatureFlag;
    public static Boolean cachedSecondaryFlag;
    public static Boolean cachedTertiaryFlag;

    /**
     * The returned value depends only on the second feature query. The watch lookup is cached as
     * well but does not change the result. Both answers are stored in static fields on the first
     * call, so a later call with a different Context returns the first answer.
     */
    public static boolean hasCnGoogleFeature(Context context) {
        PackageManager pm = context.getPackageManager();
        isWatchDevice = isWatchDevice != null ? isWatchDevice
                : pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
        if (isWatchDevice)
            ;
        cachedFeatureFlag = cachedFeatureFlag != null ? cachedFeatureFlag
                : Boolean.valueOf(
                        context.getPackageManager().hasSystemFeature("cn.google"));
        return cachedFeatureFlag.booleanValue();
    }

    /**
     * Looks the key up in each registry in turn and returns the first
     * descriptor found, or null.
     */
    public static Descriptor findDescriptor(LookupKey key) {
        DescriptorEntry entry = (DescriptorEntry) PrimaryRegistry.entries.get(key);
        Descriptor descriptor = entry == null ? null : entry.descriptor();
        if (descriptor == null) {
            DescriptorEntry secondary = (DescriptorEntry) SecondaryRegistry.entries.get(key);
            descriptor = secondary == null ? null : secondary.descriptor();
        }
        if (descriptor == null) {
            DescriptorEntry tertiary = (DescriptorEntry) TertiaryRegistry.entries.get(key);
            descriptor = tertiary == null ? null : tertiary.descriptor();
        }
        if (descriptor == null) {
            DescriptorEntry quaternary = (DescriptorEntry) QuaternaryRegistry.entries.get(key);
            descriptor = quaternary == null ? null : quaternary.descriptor();
        }
        // The Resolver is tried only after all four registries miss, and the fallback registry
        // only after the Resolver also returns null. When a key is in more than one registry, the
        // earliest one in this order wins.
        if (descriptor == null)
            descriptor = Resolver.resolve(key);
        if (descriptor == null) {
            DescriptorEntry fallback = (DescriptorEntry) FallbackRegistry.entries.get(key);
            if (fallback == null)
                return null;
            return fallback.descriptor();
        }
        return descriptor;
    }

    /**
     * The result is either a ResultParcel or null. On API 34 and later the typed getParcelable
     * does the class check. Earlier versions read the value untyped and then check it with
     * isInstance, so a missing key or a value of another type both give null.
     */
    public static Object getResultParcel(Bundle bundle, String key) {
        if (Build.VERSION.SDK_INT >= 34)
            return bundle.getParcelable(key, ResultParcel.class);
        Parcelable parcelable = bundle.getParcelable(key);
        if (ResultParcel.class.isInstance(parcelable))
            return parcelable;
        return null;
    }

    /**
     * The checks run in a fixed order and the first one that fires gives the status. An empty
     * string means no check fired. The time window is half-open: with createdAt 1000 and updatedAt
     * 2000, now 999 gives NOT_STARTED, now 1000 and 1999 pass, and now 2000 gives EXPIRED.
     */
    public static String getOfferStatus(ComparisonRecord offer, long now) {

        if (offer.hasBefore())
            return "RENTAL";
        if (offer.hasAfter())
            return "PREORDER";
        // A blank value counts the same as null here and in the next check, so whitespace alone
        // never passes.
        if (offer.device() == null || offer.device().isBlank())
            return "NO_OFFER_TOKEN";
        if (offer.identity() == null || offer.identity().isBlank())
            return "NO_FORMATTED_PRICE";
        if (offer.createdAt() != null && (now) < offer.createdAt())
            return "NOT_STARTED";
        if (offer.updatedAt() != null && (now) >= offer.updatedAt())
            return "EXPIRED";
        return "";
    }

    public static boolean equalsNormalized(String attr, String target) {
        return !attr.isBlank() &&
                Normalizer.normalize(attr.trim(), Normalizer.Form.NFC)
                        .equalsIgnoreCase(
                                Normalizer.normalize(target.trim(), Normalizer.Form.NFC));
    }

    /**
     * True only in the foreground and only for one of the four exact upper-case action names. A
     * lower-case "disable" does not match.
     */
    public static boolean isManagedAction(String action, boolean foreground) {
        return foreground && Set.of("DISABLE", "UNINSTALL", "ENABLE", "RESTORE").contains(action);
    }

    /**
     * Tries up to three search activity launches and returns the first non-null ComponentState
     * from AppHelpers.runVerification. Global-search handlers come first, then SEARCH and
     * WEB_SEARCH handlers limited to known packages. The started counter is shared by both phases,
     * so three failed global-search attempts leave no attempts for the second phase.
     */
    public static ComponentState startGlobalSearch(
            AdbConnection conn,
            AppActionTask task,
            String query)
            throws IOException, InterruptedException {
        // The absolute deadline is 20 seconds from now on the monotonic nanoTime clock, so changes
        // to the wall clock do not affect it.
        long deadline = System.nanoTime() + 20_000_000_000L;
        ShellSearch self = new ShellSearch();
        self.shell = task;
        self.deadline = deadline;
        self.connection = conn;
        // The fence keeps the field stores above from being reordered after later stores, so the
        // ShellSearch fields are written before any store that follows in this method.
        VarHandle.storeStoreFence();
        // Rejects a query that is blank, longer than 16384 chars or that contains a NUL char
        // (indexOf(0) looks for code point zero) before any shell work is done.
        if (query.isBlank() || query.length() > 16384 || query.indexOf(0) >= 0) {
            ThrowHelper.throwIoUnchecked("SEARCH_INVALID_QUERY");
            return null;
        }
        self.ensureShell();
        List<ComponentKey> keys = new ArrayList<>();
        // The LinkedHashSet keeps discovery order and drops duplicates. Packages found through
        // global search are therefore tried before the fixed list added later, and each package is
        // tried only once.
        Set<String> packages = new LinkedHashSet<>();
        for (String component : self.resolveActivities("android.search.action.GLOBAL_SEARCH", null)) {
            if (!AppHelpers.isValidComponent(component))
                continue;
            keys.add(new ComponentKey("android.search.action.GLOBAL_SEARCH", component));
            // Components have the form "package/class", so the text before the first slash is the
            // package name. isValidComponent is checked first, so the slash is expected to be
            // there.
            packages.add(component.substring(0, component.indexOf('/')));
        }
        Set<String> attempted = new HashSet<>();
        int started = 0;
        for (ComponentKey key : keys) {
            if (started >= 3)
                break;
            // The attempted set dedups on the text "action|component", so one component resolved
            // twice for the same action is launched only once. The same component under a
            // different action is still tried.
            if (!attempted.add(key.action + "|" + key.component))
                continue;
            self.ensureShell();
            started++;
            ComponentState state = AppHelpers.runVerification(self, key, query);
            if (state != null)
                return state;
        }
        // Packages already found keep their earlier place. The fixed names are appended only when
        // they are new.
        packages.addAll(
                List.of("com.google.android.katniss", "com.google.android.googlequicksearchbox", "com.tcl.assistant",
                        "com.sony.dtv.search"));
        for (String action : List.of("android.intent.action.SEARCH", "android.intent.action.WEB_SEARCH")) {
            for (String pkg : packages) {
                // The breaks leave only the inner loops. Once three launches have started, each
                // later package and action iteration exits at once, and control falls through to
                // the final throw.
                if (started >= 3)
                    break;
                self.ensureShell();
                for (String component : self.resolveActivities(action, pkg)) {
                    if (started >= 3)
                        break;
                    // The resolved component's package must equal the package asked about, so
                    // activities from other packages in the result are skipped.
                    if (!AppHelpers.isValidComponent(component)
                            || !component.substring(0, component.indexOf('/')).equals(pkg))
                        continue;
                    ComponentKey key = new ComponentKey(action, component);
                    if (!attempted.add(action + "|" + component))
                        continue;
                    self.ensureShell();
                    started++;
                    ComponentState state = AppHelpers.runVerification(self, key, query);
                    if (state != null)
                        return state;
                }
            }
        }
        self.ensureShell();
        // The message tells apart having no handler at all (no launch started) from having
        // launches that all returned null.
        throw new IOException(started == 0 ? "SEARCH_NO_HANDLER" : "SEARCH_START_FAILED");
    }

    /**
     * The package name and label are lower-cased together with Locale.ROOT, so the match does not
     * depend on the device locale, for example the Turkish dotted I. The keyword groups are
     * checked in order and the first hit wins, so text that contains keywords from two groups gets
     * the earlier label. If nothing matches, SafetyRules.detectDevice decides.
     */
    public static String getVendorName(PackageEntry p) {
        String m = (p.name + " " + p.label).toLowerCase(Locale.ROOT);
        if (m.contains("tcl") || m.contains("iffalcon") || m.contains("ffalcon"))
            return "TCL";
        if (m.contains("philips") || m.contains("tpv"))
            return "Philips";
        if (m.contains("xiaomi") || m.contains("mitv") || m.contains("mibox"))
            return "Xiaomi";
        if (m.contains("sony") || m.contains("bravia"))
            return "Sony";
        if (m.contains("hisense") || m.contains("vidda"))
            return "Hisense";
        if (m.contains("sharp") || m.contains("aquos"))
            return "Sharp";
        if (m.contains("skyworth") || m.contains("coocaa"))
            return "Skyworth";
        if (m.contains("xgimi"))
            return "XGIMI";
        if (m.contains("haier"))
            return "Haier";
        if (m.contains("oneplus"))
            return "OnePlus";
        return SafetyRules.detectDevice(p);
    }

    /**
     * Reports whether the UI dump holds a visible node of the given package whose text or content
     * description matches the query. Password nodes and editable text classes are left out, so
     * typed input does not count as a match.
     */
    public static boolean hasMatchingField(String packageName, String queryNormalized, byte[] xml)
            throws ParserConfigurationException, IOException, SAXException {
        // Any zero byte stops the parse before decoding. Text encoded as UTF-16 has such bytes for
        // every ASCII char, so it is stopped here too.
        for (byte value : xml) {
            if (value == 0) {
                ThrowHelper.throwIoUnchecked("SPEECH_FIELD_XML_ENCODING");
                return false;
            }
        }
        String xmlText = new String(xml, StandardCharsets.UTF_8);
        // A document type or entity declaration is refused from the raw text before the parser
        // sees it. The parser features below are then set as a second layer.
        if (xmlText.contains("<!DOCTYPE") || xmlText.contains("<!ENTITY")) {
            ThrowHelper.throwIoUnchecked("SPEECH_FIELD_XML_DTD");
            return false;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Parsers that do not support this feature throw ParserConfigurationException. The
        // exception is ignored so parsing can still go on under the text check above.
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        factory.setExpandEntityReferences(false);
        NodeList nodes = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml))
                .getElementsByTagName("node");
        // getAttribute returns an empty string for a missing attribute. An absent text or
        // content-desc is blank, so equalsNormalized rejects it, and an absent package never
        // equals a package name.
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            String className = node.getAttribute("class");
            if (((packageName.equals(node.getAttribute("package"))
                    &&
                    !"true".equals(node.getAttribute("password")))
                    &&
                    !className.endsWith("EditText")
                    &&
                    !className.endsWith("AutoCompleteTextView"))
                    &&
                    (equalsNormalized(node.getAttribute("text"), queryNormalized)
                            ||
                            equalsNormalized(node.getAttribute("content-desc"), queryNormalized)))
                return true;
        }
        return false;
    }

    /**
     * Dumps the current UI hierarchy on the device to a one-time file, streams it back and returns
     * just the XML bytes. This is the input hasMatchingField expects.
     */
    public static byte[] dumpVoiceUi(
            AdbConnection conn,
            AppActionTask task)
            throws IOException, InterruptedException {
        task.runIfNotCancelled();
        // A random UUID makes the temp path unique per call, so concurrent dumps do not overwrite
        // each other. The path is shell-quoted before it goes into the command.
        String device = AdbClient.shellQuote(
                "/data/local/tmp/tvdb-voice-ui-" + UUID.randomUUID() + ".xml");
        // The dump runs under a 4-second KILL timeout with its own output thrown away. The file is
        // printed only when the dump succeeded and is always removed afterwards. The script exits
        // with the dump's own status, so a failed dump shows up as a nonzero exit code here.
        String command = "timeout -s KILL 4s uiautomator dump --compressed " + device
                + " >/dev/null 2>&1; tvdb_ui_status=$?; if [ \"$tvdb_ui_status\" -eq 0 ]; then cat -- " + device
                + "; fi; rm -f -- " + device + "; exit \"$tvdb_ui_status\"";
        try {
            // The 6-second runner timeout leaves a 2-second margin over the 4-second kill inside
            // the shell, so cat and rm normally finish first.
            CommandResult output = VoiceCommandRunner.runCommand(conn, task, command,
                    6_000L);
            task.runIfNotCancelled();
            if (output.exitCode() != 0)
                throw new IOException("VOICE_UI_UNAVAILABLE");
            String xml = output.stdout();
            // Any shell noise before the XML declaration (or, without one, before the root tag)
            // and after the last closing root tag is cut off. The slice runs from start to just
            // past "</hierarchy>".
            int start = xml.indexOf("<?xml");
            if (start < 0)
                start = xml.indexOf("<hierarchy");
            int end = xml.lastIndexOf("</hierarchy>");
            if (start >= 0 && end >= start) {
                int xmlEnd = end + "</hierarchy>".length();
                byte[] bytes = xml.substring(start, xmlEnd).getBytes(StandardCharsets.UTF_8);
                // The result may be at most 2097152 bytes (2 MiB), counted after UTF-8 encoding
                // and not in chars.
                if (bytes.length <= 2097152)
                    return bytes;
                ThrowHelper.throwIoUnchecked("VOICE_UI_UNAVAILABLE");
            } else {
                ThrowHelper.throwIoUnchecked("VOICE_UI_UNAVAILABLE");
            }
            return null;
        } catch (Exception e) {
            task.runIfNotCancelled();
            if (AppHelpers.isParseOrSpeechError(e))
                throw new IOException("VOICE_UI_UNAVAILABLE", e);
            throw e;
        }
    }

    /**
     * Reads frames made of one type byte, a 4-byte little-endian length and a payload, until the
     * stream ends. Types 1 and 2 are data and go to the listener. Type 3 carries the exit code.
     * Clean end of stream returns that code, and ending without one is an EOFException.
     */
    public static int readShellFrames(InputStream input, DataListener listener)
            throws IOException {
        Integer exit = null;
        while (true) {
            int type = input.read();
            if (type == -1) {
                if (exit == null)
                    throw new EOFException("SHELL_EXIT_MISSING");
                return exit;
            }
            byte[] headerBytes = input.readNBytes(4);
            if (headerBytes.length != 4)
                throw new EOFException("SHELL_FRAME");
            long length = 0;
            // Assembles the length little-endian. For header bytes 05 00 00 00 the length is 5,
            // and for 00 01 00 00 it is 256.
            for (int i = 0; i < 4; i++)
                length |= (long) (headerBytes[i] & 0xff) << (8 * i);
            // Lengths are capped at 16777216 bytes (16 MiB), and any frame after the exit frame is
            // rejected, so the exit code must be the last frame.
            if (length > 16777216L || exit != null) {
                ThrowHelper.throwIoUnchecked("SHELL_FRAME");
                return 0;
            }
            if (type == 3) {
                // An exit frame must carry exactly one byte, so exit codes range from 0 to 255.
                if (length != 1) {
                    ThrowHelper.throwIoUnchecked("SHELL_EXIT");
                    return 0;
                }
                int value = input.read();
                if (value < 0)
                    throw new EOFException();
                exit = value;
            } else if (type == 1 || type == 2) {
                while (length > 0) {
                    // Large payloads go to the listener in chunks of at most 8192 bytes, so one
                    // frame can cause several onData calls with the same type. An empty read means
                    // the stream ended inside a payload.
                    byte[] chunk = input.readNBytes((int) Math.min(8192, length));
                    if (chunk.length == 0)
                        throw new EOFException();
                    listener.onData(type, chunk);
                    length -= chunk.length;
                }
            } else {
                ThrowHelper.throwIoUnchecked("SHELL_CHANNEL");
                return 0;
            }
        }
    }

    /**
     * Writes one frame in the format readShellFrames reads: the type byte, then the payload length
     * little-endian, then the payload. A 300-byte payload gets the length bytes 2C 01 00 00. The
     * method is static synchronized on the class, so frames from different threads are written
     * whole, one at a time.
     */
    public static synchronized void writeFrame(OutputStream output, int type, byte[] payload)
            throws IOException {
        output.write(type);
        int size = payload.length;
        for (int i = 0; i < 4; i++)
            output.write((size >>> (8 * i)) & 255);
        output.write(payload, 0, payload.length);
        output.flush();
    }

    /**
     * Returns to minus from, the size of the half-open range [from, to). From 3 to 7 gives 4,
     * equal bounds give 0, and from greater than to throws.
     */
    public static int rangeLength(
            int from,
            int to) {
        int count = to - from;
        if (count < 0)
            throw new IllegalArgumentException(from + " > " + to);
        return count;
    }

    /**
     * Passes when 0 <= index < size. For index 5 and size 5 the message is "index (5) must be less
     * than size (5)". A negative size is reported as such only when the index is not negative.
     */
    public static void checkElementIndex(
            int index,
            int size) {
        if (index >= 0 && index < size)
            return;
        String message;
        if (index >= 0) {
            if (size < 0)
                throw new IllegalArgumentException("negative size: " + size);
            message = String.format("%s (%s) must be less than size (%s)", "index", index, size);
        } else {
            message = String.format("%s (%s) must not be negative", "index", index);
        }
        throw new IndexOutOfBoundsException(message);
    }

    /**
     * Passes when 0 <= start <= end <= size. The start bound is checked first, then the end bound,
     * and only then the order of the two. So start 2, end 1, size 4 gets the "must not be less
     * than start index" message.
     */
    public static void checkPositionIndexes(
            int start,
            int end,
            int size) {
        if (start < 0 || end < start || end > size) {
            String message;
            if (start < 0 || start > size)
                message = positionIndexMessage(start, size, "start index");
            else if (end < 0 || end > size)
                message = positionIndexMessage(end, size, "end index");
            else
                message = String.format("end index (%s) must not be less than start index (%s)",
                        Integer.valueOf(end), Integer.valueOf(start));
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Builds the message for a position index outside 0..size. A negative size throws
     * IllegalArgumentException instead of building a message.
     */
    public static String positionIndexMessage(
            int index,
            int size,
            String description) {
        if (index < 0)
            return String.format("%s (%s) must not be negative", description, index);
        if (size < 0)
            throw new IllegalArgumentException("negative size: " + size);
        return String.format("%s (%s) must not be greater than size (%s)", description, index, size);
    }

    /**
     * Multiplies value by |factor|, shifts right rounding half up, and
     * restores the sign of factor.
     */
    public static BigInteger roundedShiftMultiply(
            BigInteger value,
            BigInteger factor,
            int shift) {
        // The rounding works on the magnitude, and only the sign of factor is put back at the end.
        // For value 3, factor -5 and shift 2: the product is 15 (binary 1111), bit 1 is set so the
        // result rounds up, 15 >> 2 = 3 becomes 4, and the answer is -4 (15/4 = 3.75). shift must
        // be at least 1, because testBit rejects a negative index.
        boolean negative = factor.signum() < 0;
        BigInteger product = value.multiply(factor.abs());
        boolean roundUp = product.testBit(shift - 1);
        BigInteger result = product.shiftRight(shift);
        if (roundUp)
            result = result.add(ECConstants.ONE);
        return negative ? result.negate() : result;
    }

    /**
     * Hashes the first count entries from the highest index down, starting from count + 1. For
     * count 1 and values {5}: result 2, then 2*257 ^ 5 = 519. A null array gives 0 and count 0
     * gives 1.
     */
    public static int hashIntArray(
            int count,
            int[] values) {
        if (values == null)
            return 0;
        int result = count + 1;
        while (--count >= 0)
            result = result * 257 ^ values[count];
        return result;
    }

    /**
     * Same scheme as hashIntArray over the whole array. Bytes are sign-extended before the XOR, so
     * byte -1 is mixed in as 0xFFFFFFFF. {1} hashes to 2*257 ^ 1 = 515.
     */
    public static int hashByteArray(
            byte[] data) {
        if (data == null)
            return 0;
        int result = data.length + 1;
        for (int i = data.length; --i >= 0;)
            result = (result * 257) ^ data[i];
        return result;
    }

    /**
     * Concatenates the contents of byte arrays into a fresh array.
     */
    public static byte[] concatAll(byte[][] pieces) {
        // The first pass sizes the output so the second pass can copy each piece straight to its
        // offset. An empty pieces array gives an empty result.
        int total = 0;
        for (int i = 0;
                i
                        != pieces.length;
                i++)
            total += pieces[i].length;
        byte[] result = new byte[total];
        int offset = 0;
        for (int i = 0;
                i
                        != pieces.length;
                i++) {
            System.arraycopy(pieces[i], 0, result, offset, pieces[i].length);
            offset += pieces[i].length;
        }
        return result;
    }

    /**
     * Copies from start (inclusive) to end (exclusive).
     */
    public static byte[] copyRange(
            byte[] data,
            int start,
            int end) {
        // The result always has end - start bytes, while the copy stops at the end of data. With a
        // 4-byte array, start 2 and end 6, two bytes are copied and the last two stay zero.
        int rangeLength = rangeLength(start, end);
        byte[] result = new byte[rangeLength];
        System.arraycopy(data, start, result, 0,
                Math.min(data.length - start, rangeLength));
        return result;
    }

    /**
     * Returns a defensive copy (null-safe).
     */
    public static byte[] cloneOrNull(byte[] data) {
        if (data == null)
            return null;
        return data.clone();
    }

    /**
     * Returns the concatenation, copying the other side when one side is null.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        // When both sides are null the result is null. When one side is null, a copy of the other
        // is returned, never the argument itself.
        if (a == null)
            return cloneOrNull(b);
        if (b == null)
            return cloneOrNull(a);
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Equality whose running time does not depend on the contents;
     * false when either argument is null.
     */
    public static boolean constantTimeEquals(
            byte[] lhs,
            byte[] rhs) {
        if (lhs == null || rhs == null)
            return false;
        if (lhs == rhs)
            return true;
        // d starts as the XOR of the lengths, so arrays of different lengths already make d
        // nonzero. The first loop then covers only the shared prefix.
        int len = lhs.length < rhs.length ? lhs.length : rhs.length;
        int d = lhs.length ^ rhs.length;
        for (int i = 0; i != len; i++)
            d |= lhs[i] ^ rhs[i];
        // Only the part of rhs past the shorter length is walked. value ^ ~value is always -1, so
        // each of these steps keeps d nonzero while the loop still runs in proportion to rhs's
        // length.
        for (; len < rhs.length; len++) {
            byte value = rhs[len];
            d |= value ^ ~value;
        }
        return d == 0;
    }

    public static boolean matchesRule(
            RecommendationRule policyEntry,
            PackageEntry pkg) {
        // The wildcard is tested first, so vendor detection through getVendorName runs only when
        // the rule does not contain "*".
        int sdk = pkg.sdk;
        // "*" matches every vendor. minSdk 0 and maxSdk 0 each mean no bound. Once maxSdk is
        // set, sdk 0 never matches: maxSdk 50 accepts 40 but rejects 0.
        return ((policyEntry.vendor.contains("*")
                ||
                policyEntry.vendor.contains(getVendorName(pkg)))
                &&
                (policyEntry.minSdk == 0
                        ||
                        sdk >= policyEntry.minSdk))
                &&
                (policyEntry.maxSdk == 0
                        ||
                        (sdk > 0 && (sdk <= policyEntry.maxSdk)));
    }

    /**
     * Copies exactly words 0..6. Both arrays need at least seven entries, and extra entries are
     * left alone.
     */
    public static void copy(
            int[] a,
            int[] result) {
        result[(0)] = a[(0)];
        result[(1)] = a[(1)];
        result[(2)] = a[(2)];
        result[(3)] = a[(3)];
        result[(4)] = a[(4)];
        result[(5)] = a[(5)];
        result[(6)] = a[(6)];
    }

    /**
     * result needs at least offset + 7 entries. Only a[0..6] is read.
     */
    public static void copyToOffset(
            int offset,
            int[] a,
            int[] result) {
        result[(offset) + (0)] = a[(0)];
        result[(offset) + (1)] = a[(1)];
        result[(offset) + (2)] = a[(2)];
        result[(offset) + (3)] = a[(3)];
        result[(offset) + (4)] = a[(4)];
        result[(offset) + (5)] = a[(5)];
        result[(offset) + (6)] = a[(6)];
    }

    /**
     * Copies nine longs, not seven: a[0..8] to result[offset..offset+8].
     */
    public static void copyLongsToOffset(
            int offset,
            long[] a,
            long[] result) {
        result[(offset) + (0)] = a[(0)];
        result[(offset) + (1)] = a[(1)];
        result[(offset) + (2)] = a[(2)];
        result[(offset) + (3)] = a[(3)];
        result[(offset) + (4)] = a[(4)];
        result[(offset) + (5)] = a[(5)];
        result[(offset) + (6)] = a[(6)];
        result[(offset) + (7)] = a[(7)];
        result[(offset) + (8)] = a[(8)];
    }

    /**
     * Linear scan that returns on the first equal element. An empty array gives false.
     */
    public static boolean containsShort(
            short[] v,
            short targetMajor) {
        for (int i = 0; i < v.length; ++i)
            if (v[(i)] == targetMajor)
                return true;
        return false;
    }

    /**
     * Linear scan for i. The argument order (value first, then array) is the reverse of
     * containsShort.
     */
    public static boolean containsInt(
            int i,
            int[] v) {
        for (int j = 0; j < v.length; ++j)
            if (v[(j)] == i)
                return true;
        return false;
    }

    /**
     * Constant-time equality of len bytes of a against b at bOff; null checks up front.
     */
    public static boolean constantTimeEqualsRange(
            int len,
            int bOff,
            byte[] a,
            byte[] b) {
        if (a == null) {
            ThrowHelper.throwNullPointer("'a' cannot be null");
            return false;
        }
        if (b == null) {
            ThrowHelper.throwNullPointer("'b' cannot be null");
            return false;
        }
        if (len < 0) {
            ThrowHelper.throwIllegalArgumentMessage("'len' cannot be negative");
            return false;
        }
        // The check only needs len <= a.length, since a is always read from index 0. For b, the
        // window bOff..bOff+len-1 must fit: with b.length 10 and len 4, bOff 6 passes and bOff 7
        // throws.
        if (a.length - (len) < 0)
            throw new IndexOutOfBoundsException("'aOff' value invalid for specified length");
        if (bOff > b.length - (len))
            throw new IndexOutOfBoundsException("'bOff' value invalid for specified length");
        int d = 0;
        // Every differing bit is OR-ed into d with no early exit, so all len bytes are always
        // visited.
        for (int i = 0; i < (len); ++i)
            d |= a[(0)
                    + i] ^ b[bOff + i];
        return d == 0;
    }

    /**
     * Compares from the most significant word down and returns false at the first difference.
     */
    public static boolean equalsLimbs(
            int[] x,
            int[] y) {
        for (int i = 6; i >= 0; --i) {
            if (x[(i)] != y[(i)])
                return (false);
        }
        return (true);
    }

    /**
     * Splits a non-negative value of at most 224 bits into seven
     * little-endian 32-bit limbs.
     */
    public static int[] toLimbs(
            BigInteger src) {
        // At most 224 bits (7 × 32). For a negative or larger value IllegalArgumentException is
        // thrown, not a truncated result.
        if (src.signum() < 0 ||
                src.bitLength() > 32 * 7) {
            throw new IllegalArgumentException();
        }
        int[] dest = new int[7];
        for (int i = 0; i < 7; i++) {
            // intValue keeps the low 32 bits and the shift moves the next word into place. 2^32 +
            // 5 becomes {5, 1, 0, 0, 0, 0, 0}.
            dest[i] = src.intValue();
            src = src.shiftRight(32);
        }
        return dest;
    }

    /**
     * Derives key material of the given length with the "key expansion" label.
     */
    public static byte[] keyExpansion(
            Cipher2 cipher,
            int length) {
        Connection connection = cipher.openConnection();
        // The seed is prefix followed by suffix. concat copies the other side when one of them is
        // null.
        return connection.engine.expand(connection.key, length, "key expansion",
                concat(connection.prefix, connection.suffix))
                .toBytes();
    }

    /**
     * Schoolbook multiplication of two 7-word values into a 14-word
     * little-endian result.
     */
    public static void multiply(
            int[] a,
            int[] b,
            int[] result) {
        // Each word is widened to an unsigned long. The worst step, (2^32-1)^2 plus two further
        // values below 2^32, equals 2^64-1, so the running value never goes past 64 unsigned bits
        // and the >>> shifts read it correctly.
        long y_0 = (b[0]) & 0xffffffffL;
        long y_1 = (b[1]) & 0xffffffffL;
        long y_2 = (b[2]) & 0xffffffffL;
        long y_3 = (b[3]) & 0xffffffffL;
        long y_4 = (b[4]) & 0xffffffffL;
        long y_5 = (b[5]) & 0xffffffffL;
        long y_6 = (b[6]) & 0xffffffffL;
        long x_0 = (a[0]) & 0xffffffffL;
        // Row 0 stores a[0]*b straight into result[0..7]. So result needs no clearing beforehand
        // but must have 14 words.
        long prev = x_0 * y_0;
        result[(0)] = (int) prev;
        prev = x_0 * y_1 + (prev >>> 32);
        result[(1)] = (int) prev;
        prev = x_0 * y_2 + (prev >>> 32);
        result[(2)] = (int) prev;
        prev = x_0 * y_3 + (prev >>> 32);
        result[(3)] = (int) prev;
        prev = x_0 * y_4 + (prev >>> 32);
        result[(4)] = (int) prev;
        prev = x_0 * y_5 + (prev >>> 32);
        result[(5)] = (int) prev;
        prev = x_0 * y_6 + (prev >>> 32);
        result[(6)] = (int) prev;
        result[(7)] = (int) (prev >>> 32);

        // Rows 1..6 add a[left]*b into result[left..left+6], and the row's carry becomes the new
        // top word result[left+7]. a[left] is read after earlier rows have written result, so
        // result must not be the same array as a or b.
        int left = 1;
        while (true) {
            x_0 = (a[left]) & 0xffffffffL;
            long x_l = 0;

            x_l += (((result[(left)]) & 0xffffffffL)) + x_0 * y_0;
            result[(left)] = (int) x_l;
            x_l >>>= 32;

            x_l += (((result[(left + 1)]) & 0xffffffffL)) + x_0 * y_1;
            result[(left + 1)] = (int) x_l;
            x_l >>>= 32;

            x_l += (((result[(left + 2)]) & 0xffffffffL)) + x_0 * y_2;
            result[(left + 2)] = (int) x_l;
            x_l >>>= 32;

            x_l += (((result[(left + 3)]) & 0xffffffffL)) + x_0 * y_3;
            result[(left + 3)] = (int) x_l;
            x_l >>>= 32;

            x_l += (((result[(left + 4)]) & 0xffffffffL)) + x_0 * y_4;
            result[(left + 4)] = (int) x_l;
            x_l >>>= 32;

            x_l += (((result[(left + 5)]) & 0xffffffffL)) + x_0 * y_5;
            result[(left + 5)] = (int) x_l;
            x_l >>>= 32;

            x_l += (((result[(left + 6)]) & 0xffffffffL)) + x_0 * y_6;
            result[(left + 6)] = (int) x_l;
            x_l >>>= 32;

            result[(left + 7)] = (int) x_l;
            ++left;
            if (left == 7) {
                return;
            }
        }
    }

    /**
     * Like multiply but also adds result (for r = r + a*b). Returns high carry
     * word.
     */
    public static int multiplyAccumulate(
            int[] a,
            int[] b,
            int[] result) {
        long y_0 = (b[0]) & 0xffffffffL;
        long y_1 = (b[1]) & 0xffffffffL;
        long y_2 = (b[2]) & 0xffffffffL;
        long y_3 = (b[3]) & 0xffffffffL;
        long y_4 = (b[4]) & 0xffffffffL;
        long y_5 = (b[5]) & 0xffffffffL;
        long y_6 = (b[6]) & 0xffffffffL;

        // carry takes the overflow of result[g+7] from one row into the next. Unlike multiply, all
        // 14 result words are read and added to.
        long carry = 0;

        int g = 0;
        while (true) {
            long x_g = (a[g]) & 0xffffffffL;

            long bark7 = ((result[(g)]) & 0xffffffffL) + x_g * y_0;
            result[(g)] = (int) bark7;
            bark7 >>>= 32;

            bark7 += (((result[(g + 1)]) & 0xffffffffL)) + x_g * y_1;
            result[(g + 1)] = (int) bark7;
            bark7 >>>= 32;

            bark7 += (((result[(g + 2)]) & 0xffffffffL)) + x_g * y_2;
            result[(g + 2)] = (int) bark7;
            bark7 >>>= 32;

            bark7 += (((result[(g + 3)]) & 0xffffffffL)) + x_g * y_3;
            result[(g + 3)] = (int) bark7;
            bark7 >>>= 32;

            bark7 += (((result[(g + 4)]) & 0xffffffffL)) + x_g * y_4;
            result[(g + 4)] = (int) bark7;
            bark7 >>>= 32;

            bark7 += (((result[(g + 5)]) & 0xffffffffL)) + x_g * y_5;
            result[(g + 5)] = (int) bark7;
            bark7 >>>= 32;

            bark7 += (((result[(g + 6)]) & 0xffffffffL)) + x_g * y_6;
            result[(g + 6)] = (int) bark7;
            bark7 >>>= 32;

            bark7 += (((result[(g + 7)]) & 0xffffffffL)) + carry;
            result[(g + 7)] = (int) bark7;
            carry = bark7 >>> 32;
            ++g;
            if (g == 7) {
                // The returned carry is 0 or 1. It is the bit past result[13] after a*b was added
                // to the old contents.
                return (int) carry;
            }
        }
    }

    /**
     * Squaring of a 224-bit value (cross terms doubled) to a 448-bit
     * little-endian result.
     */
    public static void square(
            int[] a,
            int[] result) {
        // The product is built at half size: squares of words, halved, plus single cross products.
        // The final shifts double it all, which makes the cross products count twice and restores
        // the squares. result must not be the same array as a, because later steps read words of
        // result that the first loop filled.
        long x_0 = a[(0)] & 0xffffffffL;

        // Squares of the upper words, pre-shifted right by one bit.
        int zz = 14;
        int lowWord = 0;
        int i = 6;
        while (true) {
            long x_i = a[(i)] & 0xffffffffL;
            long p = x_i * x_i;
            result[(zz) - 1] = (lowWord << 31) | (int) (p >>> 33);
            zz -= 2;
            result[(zz)] = (int) (p >>> 1);
            lowWord = (int) p;
            if (--i <= 0)
                break;
        }

        // The square of the lowest word is stored unhalved. Its low word goes straight to
        // result[0], and bit 32 is kept through (p_0 >>> 32) & 1 when result[1] is built.
        long p_0 = x_0 * x_0;
        result[(0)] = (int) p_0;

        long x_1 = a[(1)] & 0xffffffffL;
        long zz_2 = result[(2)] & 0xffffffffL;
        // The low bit of word 1's halved square (lowWord << 31) is carried in here together with
        // the upper half of x0^2 shifted by one. This makes up for the bit lost when the first
        // loop halved it.
        long d_1 = x_1 * x_0 + ((p_0 >>> 33) | ((lowWord << 31) & 0xffffffffL));
        int w_1 = (int) d_1;
        result[(1)] = ((int) (p_0 >>> 32) & 1) | (w_1 << 1);

        long x_2 = a[(2)] & 0xffffffffL;
        long zz_3 = result[(3)] & 0xffffffffL;
        int zz_4 = result[(4)];
        long d_2 = x_2 * x_0 + (zz_2 + (d_1 >>> 32));
        int w_2 = (int) d_2;
        result[(2)] = (w_2 << 1) | (w_1 >>> 31);
        // From here each step adds one more column of cross products xi*xj (j < i) into the stored
        // half-square words. The s_k values move carries upward as each new row x_i begins.
        long m_21 = TextFormatter.multiplyAccumulate(x_2, x_1, d_2 >>> 32, zz_3);
        long s_4 = (zz_4 & 0xffffffffL) + (m_21 >>> 32);

        long x_3 = a[(3)] & 0xffffffffL;
        long s_5 = (result[(5)] & 0xffffffffL) + (s_4 >>> 32);
        long s_6 = (result[(6)] & 0xffffffffL) + (s_5 >>> 32);
        long d_3 = x_3 * x_0 + (m_21 & 0xffffffffL);
        int w_3 = (int) d_3;
        result[(3)] = (w_2 >>> 31) | (w_3 << 1);
        long m_31 = TextFormatter.multiplyAccumulate(x_3, x_1, d_3 >>> 32, s_4 & 0xffffffffL);
        long m_32 = TextFormatter.multiplyAccumulate(x_3, x_2, m_31 >>> 32, s_5 & 0xffffffffL);
        s_6 += m_32 >>> 32;

        long x_4 = a[(4)] & 0xffffffffL;
        long s_7 = (result[(7)] & 0xffffffffL) + (s_6 >>> 32);
        long s_8 = (result[(8)] & 0xffffffffL) + (s_7 >>> 32);
        long d_4 = x_4 * x_0 + (m_31 & 0xffffffffL);
        int w_4 = (int) d_4;
        result[(4)] = (w_3 >>> 31) | (w_4 << 1);
        long m_41 = TextFormatter.multiplyAccumulate(x_4, x_1, d_4 >>> 32, m_32 & 0xffffffffL);
        long m_42 = TextFormatter.multiplyAccumulate(x_4, x_2, m_41 >>> 32, s_6 & 0xffffffffL);
        long m_43 = TextFormatter.multiplyAccumulate(x_4, x_3, m_42 >>> 32, s_7 & 0xffffffffL);
        s_8 += m_43 >>> 32;

        long x_5 = a[(5)] & 0xffffffffL;
        long s_9 = (result[(9)] & 0xffffffffL) + (s_8 >>> 32);
        long s_10 = (result[(10)] & 0xffffffffL) + (s_9 >>> 32);
        long d_5 = x_5 * x_0 + (m_41 & 0xffffffffL);
        int w_5 = (int) d_5;
        result[(5)] = (w_4 >>> 31) | (w_5 << 1);
        long m_51 = TextFormatter.multiplyAccumulate(x_5, x_1, d_5 >>> 32, m_42 & 0xffffffffL);
        long m_52 = TextFormatter.multiplyAccumulate(x_5, x_2, m_51 >>> 32, m_43 & 0xffffffffL);
        long m_53 = TextFormatter.multiplyAccumulate(x_5, x_3, m_52 >>> 32, s_8 & 0xffffffffL);
        long m_54 = TextFormatter.multiplyAccumulate(x_5, x_4, m_53 >>> 32, s_9 & 0xffffffffL);
        s_10 += m_54 >>> 32;

        long x_6 = a[(6)] & 0xffffffffL;
        long s_11 = (result[(11)] & 0xffffffffL) + (s_10 >>> 32);
        long s_12 = (result[(12)] & 0xffffffffL) + (s_11 >>> 32);
        long d_6 = x_6 * x_0 + (m_51 & 0xffffffffL);
        int w_6 = (int) d_6;
        result[(6)] = (w_5 >>> 31) | (w_6 << 1);
        long m_61 = TextFormatter.multiplyAccumulate(x_6, x_1, d_6 >>> 32, m_52 & 0xffffffffL);
        long m_62 = TextFormatter.multiplyAccumulate(x_6, x_2, m_61 >>> 32, m_53 & 0xffffffffL);
        long m_63 = TextFormatter.multiplyAccumulate(x_6, x_3, m_62 >>> 32, m_54 & 0xffffffffL);
        long m_64 = TextFormatter.multiplyAccumulate(x_6, x_4, m_63 >>> 32, s_10 & 0xffffffffL);
        long m_65 = TextFormatter.multiplyAccumulate(x_6, x_5, m_64 >>> 32, s_11 & 0xffffffffL);
        s_12 += m_65 >>> 32;

        // Double the cross terms by shifting the upper words left by one bit.
        int w_7 = (int) m_61;
        result[(7)] = (w_7 << 1) | (w_6 >>> 31);
        int w_8 = (int) m_62;
        result[(8)] = (w_7 >>> 31) | (w_8 << 1);
        int w_9 = (int) m_63;
        result[(9)] = (w_8 >>> 31) | (w_9 << 1);
        int w_10 = (int) m_64;
        result[(10)] = (w_9 >>> 31) | (w_10 << 1);
        int w_11 = (int) m_65;
        result[(11)] = (w_10 >>> 31) | (w_11 << 1);
        int w_12 = (int) s_12;
        result[(12)] = (w_11 >>> 31) | (w_12 << 1);
        // The top word gets the final carry of s_12 before doubling, and takes in the high bit of
        // w_12 from the word below.
        result[(13)] = ((result[(13)] + (int) (s_12 >>> 32)) << 1) | (w_12 >>> 31);
    }

    /**
     * Adds a[7..13] and t[14..20], storing the sum into both; returns the carry.
     */
    public static int addFolded(
            int[] a,
            int[] t) {
        // The sum is written to both a[7..13] and t[14..20], so both arrays hold the same folded
        // value afterwards. The returned carry is 0 or 1.
        long t0 = (a[(7)] & 0xffffffffL)
                + (((t[(14)]) & 0xffffffffL));
        t[(14)] = a[(7)] = (int) t0;
        long t1 = (a[(8)] & 0xffffffffL)
                + (((t[(15)]) & 0xffffffffL)) + (t0 >>> 32);
        t[(15)] = a[(8)] = (int) t1;
        long t2 = (a[(9)] & 0xffffffffL)
                + (((t[(16)]) & 0xffffffffL)) + (t1 >>> 32);
        t[(16)] = a[(9)] = (int) t2;
        long t3 = (a[(10)] & 0xffffffffL)
                + (((t[(17)]) & 0xffffffffL)) + (t2 >>> 32);
        t[(17)] = a[(10)] = (int) t3;
        long t4 = (a[(11)] & 0xffffffffL)
                + (((t[(18)]) & 0xffffffffL)) + (t3 >>> 32);
        t[(18)] = a[(11)] = (int) t4;
        long t5 = (a[(12)] & 0xffffffffL)
                + (((t[(19)]) & 0xffffffffL)) + (t4 >>> 32);
        t[(19)] = a[(12)] = (int) t5;
        long t6 = (a[(13)] & 0xffffffffL)
                + (((t[(20)]) & 0xffffffffL)) + (t5 >>> 32);
        t[(20)] = a[(13)] = (int) t6;
        return (int) (t6 >>> 32);
    }

    /**
     * 3-way word addition; high word returned.
     */
    public static int addThree(
            int[] a,
            int[] b,
            int[] t) {
        // t is both an input and the output. Three words plus a carry stay below 2^34, so the
        // returned carry can be 0, 1 or 2, for example 2 when every input word is 0xFFFFFFFF.
        long t0 = (a[(0)] & 0xffffffffL) + (b[(0)] & 0xffffffffL)
                + (((t[(0)]) & 0xffffffffL));
        t[(0)] = (int) t0;
        t0 >>>= 32;
        long t1 = t0 + (a[(1)] & 0xffffffffL) + (b[(1)] & 0xffffffffL)
                + (((t[(1)]) & 0xffffffffL));
        t[(1)] = (int) t1;
        t1 >>>= 32;
        long t2 = t1 + (a[(2)] & 0xffffffffL) + (b[(2)] & 0xffffffffL)
                + (((t[(2)]) & 0xffffffffL));
        t[(2)] = (int) t2;
        t2 >>>= 32;
        long t3 = t2 + (a[(3)] & 0xffffffffL) + (b[(3)] & 0xffffffffL)
                + (((t[(3)]) & 0xffffffffL));
        t[(3)] = (int) t3;
        t3 >>>= 32;
        long t4 = t3 + (a[(4)] & 0xffffffffL) + (b[(4)] & 0xffffffffL)
                + (((t[(4)]) & 0xffffffffL));
        t[(4)] = (int) t4;
        t4 >>>= 32;
        long t5 = t4 + (a[(5)] & 0xffffffffL) + (b[(5)] & 0xffffffffL)
                + (((t[(5)]) & 0xffffffffL));
        t[(5)] = (int) t5;
        t5 >>>= 32;
        long t6 = t5 + (a[(6)] & 0xffffffffL) + (b[(6)] & 0xffffffffL)
                + (((t[(6)]) & 0xffffffffL));
        t[(6)] = (int) t6;
        return (int) (t6 >>> 32);
    }

    /**
     * Adds seven words of a at off plus a carry-in into result at aOff.
     * Returns carry.
     */
    public static int addAt(
            int off,
            int aOff,
            int addend,
            int[] a,
            int[] result) {
        // addend is added only to the lowest word, as a carry-in. result[aOff..aOff+6] is updated
        // in place and the carry out of word 6 (0 or 1) is returned.
        long item = (a[(off)] & 0xffffffffL)
                + (((result[(aOff)]) & 0xffffffffL)) + (addend & 0xffffffffL);
        result[(aOff)] = (int) item;
        item >>>= 32;
        item += (a[(off + 1)] & 0xffffffffL)
                + (((result[(aOff + 1)]) & 0xffffffffL));
        result[(aOff + 1)] = (int) item;
        item >>>= 32;
        item += (a[(off + 2)] & 0xffffffffL)
                + (((result[(aOff + 2)]) & 0xffffffffL));
        result[(aOff + 2)] = (int) item;
        item >>>= 32;
        item += (a[(off + 3)] & 0xffffffffL)
                + (((result[(aOff + 3)]) & 0xffffffffL));
        result[(aOff + 3)] = (int) item;
        item >>>= 32;
        item += (a[(off + 4)] & 0xffffffffL)
                + (((result[(aOff + 4)]) & 0xffffffffL));
        result[(aOff + 4)] = (int) item;
        item >>>= 32;
        item += (a[(off + 5)] & 0xffffffffL)
                + (((result[(aOff + 5)]) & 0xffffffffL));
        result[(aOff + 5)] = (int) item;
        item >>>= 32;
        item += (a[(off + 6)] & 0xffffffffL)
                + (((result[(aOff + 6)]) & 0xffffffffL));
        result[(aOff + 6)] = (int) item;
        item >>>= 32;
        return (int) item;
    }

    /**
     * Subtracts seven words of b at bOff from seven words of a at aOff into
     * result[0..6].
     */
    public static void subtractOffset(
            int[] a,
            int aOff,
            int[] b,
            int bOff,
            int[] result) {
        // The arithmetic shift >> keeps the borrow signed. 0 - 1 stores 0xFFFFFFFF and passes -1
        // into the next word. The final borrow is dropped, so the caller must make sure a >= b or
        // accept a wrapped result.
        long t0 = (a[(aOff)] & 0xffffffffL) - (b[(bOff)] & 0xffffffffL);
        result[(0)] = (int) t0;
        t0 >>= 32;
        long t1 = t0 + (a[(aOff + 1)] & 0xffffffffL)
                - (b[(bOff + 1)] & 0xffffffffL);
        result[(1)] = (int) t1;
        t1 >>= 32;
        long t2 = t1 + (a[(aOff + 2)] & 0xffffffffL)
                - (b[(bOff + 2)] & 0xffffffffL);
        result[(2)] = (int) t2;
        t2 >>= 32;
        long t3 = t2 + (a[(aOff + 3)] & 0xffffffffL)
                - (b[(bOff + 3)] & 0xffffffffL);
        result[(3)] = (int) t3;
        t3 >>= 32;
        long t4 = t3 + (a[(aOff + 4)] & 0xffffffffL)
                - (b[(bOff + 4)] & 0xffffffffL);
        result[(4)] = (int) t4;
        t4 >>= 32;
        long t5 = t4 + (a[(aOff + 5)] & 0xffffffffL)
                - (b[(bOff + 5)] & 0xffffffffL);
        result[(5)] = (int) t5;
        t5 >>= 32;
        long t6 = t5 + (a[(aOff + 6)] & 0xffffffffL)
                - (b[(bOff + 6)] & 0xffffffffL);
        result[(6)] = (int) t6;
    }

    /**
     * Word-wise 7-word subtract a - b; returns borrow word.
     */
    public static int subtract(
            int[] a,
            int[] b,
            int[] result) {
        // Same borrow chain as subtractOffset at offset 0. The returned value is 0 when a >= b and
        // -1 when the subtraction wrapped.
        long t0 = (a[(0)] & 0xffffffffL) - (b[(0)] & 0xffffffffL);
        result[(0)] = (int) t0;
        t0 >>= 32;
        long t1 = t0 + (a[(1)] & 0xffffffffL) - (b[(1)] & 0xffffffffL);
        result[(1)] = (int) t1;
        t1 >>= 32;
        long t2 = t1 + (a[(2)] & 0xffffffffL) - (b[(2)] & 0xffffffffL);
        result[(2)] = (int) t2;
        t2 >>= 32;
        long t3 = t2 + (a[(3)] & 0xffffffffL) - (b[(3)] & 0xffffffffL);
        result[(3)] = (int) t3;
        t3 >>= 32;
        long t4 = t3 + (a[(4)] & 0xffffffffL) - (b[(4)] & 0xffffffffL);
        result[(4)] = (int) t4;
        t4 >>= 32;
        long t5 = t4 + (a[(5)] & 0xffffffffL) - (b[(5)] & 0xffffffffL);
        result[(5)] = (int) t5;
        t5 >>= 32;
        long t6 = t5 + (a[(6)] & 0xffffffffL) - (b[(6)] & 0xffffffffL);
        result[(6)] = (int) t6;
        t6 >>= 32;
        return (int) t6;
    }

    /**
     * Word-wise 7-word add a + b; returns carry word.
     */
    public static int add(
            int[] a,
            int[] b,
            int[] result) {
        // Unsigned word addition with >>> carries. The return value is 0 or 1, and result may be
        // the same array as a or b because each word is read before it is written.
        long t0 = (a[(0)] & 0xffffffffL) + (b[(0)] & 0xffffffffL);
        result[(0)] = (int) t0;
        t0 >>>= 32;
        long t1 = t0 + (a[(1)] & 0xffffffffL) + (b[(1)] & 0xffffffffL);
        result[(1)] = (int) t1;
        t1 >>>= 32;
        long t2 = t1 + (a[(2)] & 0xffffffffL) + (b[(2)] & 0xffffffffL);
        result[(2)] = (int) t2;
        t2 >>>= 32;
        long t3 = t2 + (a[(3)] & 0xffffffffL) + (b[(3)] & 0xffffffffL);
        result[(3)] = (int) t3;
        t3 >>>= 32;
        long t4 = t3 + (a[(4)] & 0xffffffffL) + (b[(4)] & 0xffffffffL);
        result[(4)] = (int) t4;
        t4 >>>= 32;
        long t5 = t4 + (a[(5)] & 0xffffffffL) + (b[(5)] & 0xffffffffL);
        result[(5)] = (int) t5;
        t5 >>>= 32;
        long t6 = t5 + (a[(6)] & 0xffffffffL) + (b[(6)] & 0xffffffffL);
        result[(6)] = (int) t6;
        t6 >>>= 32;
        return (int) t6;
    }

    public static long spreadBits(
            long i) {
        // Five permutation steps with masks that widen from 2-bit groups to 16-bit groups.
        // splitBits and splitBitsOne apply the same steps in the reverse order.
        i = BigNumUtil.bitPermuteStepLong(i, 0x2222222222222222L, 1);
        i = BigNumUtil.bitPermuteStepLong(i, 0x0C0C0C0C0C0C0C0CL, 2);
        i = BigNumUtil.bitPermuteStepLong(i, 0x00F000F000F000F0L, 4);
        i = BigNumUtil.bitPermuteStepLong(i, 0x0000FF000000FF00L, 8);
        i = BigNumUtil.bitPermuteStepLong(i, 0x00000000FFFF0000L, 16);
        return i;
    }

    public static void splitBits(
            int len,
            long[] v,
            long[] t) {
        // Each input long gives two outputs: the bits in even positions and, after a shift by one,
        // the bits in odd positions. So t needs at least 2*len entries.
        for (int off = 0, i = 0; i < len; ++i) {
            long v_i = v[(i)];
            v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x00000000FFFF0000L, 16);
            v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x0000FF000000FF00L, 8);
            v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x00F000F000F000F0L, 4);
            v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x0C0C0C0C0C0C0C0CL, 2);
            v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x2222222222222222L, 1);

            t[(off++)] = v_i & 0x5555555555555555L;
            t[(off++)] = (v_i >>> 1) & 0x5555555555555555L;
        }
    }

    public static void splitBitsOne(
            int off,
            long v,
            long[] t) {
        long v_i = v;
        v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x00000000FFFF0000L, 16);
        v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x0000FF000000FF00L, 8);
        v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x00F000F000F000F0L, 4);
        v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x0C0C0C0C0C0C0C0CL, 2);
        v_i = BigNumUtil.bitPermuteStepLong(v_i, 0x2222222222222222L, 1);
        // Unlike splitBits, both outputs are masked to the odd bit positions (0xAAAA…), the second
        // after a shift left by one. Together they fill t[off] and t[off+1].
        t[(off + 0)] = v_i & 0xAAAAAAAAAAAAAAAAL;
        t[(off + 1)] = v_i << 1 & 0xAAAAAAAAAAAAAAAAL;
    }

    /**
     * Permutes the bits of the value and spreads them into the even bit
     * positions of the low and high 32-bit halves.
     */
    public static long expandBits(
            int i) {
        i = BigNumUtil.bitPermuteStep(i, 0x0000FF00, 8);
        i = BigNumUtil.bitPermuteStep(i, 0x00F000F0, 4);
        i = BigNumUtil.bitPermuteStep(i, 0x0C0C0C0C, 2);
        i = BigNumUtil.bitPermuteStep(i, 0x22222222, 1);
        // The even bit positions of the permuted value form the low 32 bits of the result, and the
        // odd ones, shifted down by one, form the high 32 bits.
        long x = i & 0x55555555L;
        long y = ((i >>> 1) & 0x55555555L);
        return (y << 32) | x;
    }

    /**
     * Stores the difference of intermediate[7..13] and threshold in expanded,
     * subtracting the smaller from the larger; returns true when
     * intermediate[7..13] is not below threshold.
     */
    public static boolean conditionalSubtract(
            int[] intermediate,
            int[] threshold,
            int[] expanded) {
        // Compares from word 6 down, treating words as unsigned by adding Integer.MIN_VALUE.
        // 0x80000000 becomes 0 and 0x00000001 becomes 0x80000001 (negative), so the unsigned order
        // comes out right. Equal values keep the flag true and give a zero difference.
        int i = 6;
        boolean borrow = true;
        while (i >= 0) {
            int a = intermediate[(7 + i)] + Integer.MIN_VALUE;
            int b = threshold[(i)] + Integer.MIN_VALUE;
            if (a < b) {
                borrow = false;
                break;
            }
            if (a > b)
                break;
            --i;
        }
        // Both branches subtract the smaller from the larger, so expanded always holds the
        // absolute difference with no final borrow.
        if (borrow) {
            subtractOffset(intermediate, 7, threshold, 0, expanded);
            return borrow;
        } else {
            subtractOffset(threshold, 0, intermediate, 7, expanded);
            return borrow;
        }
    }

    public static boolean isZero(
            int[] d) {
        // Checks only words 0..6. Words past index 6 are ignored.
        for (int i = 0; i < 7; ++i) {
            if (d[(i)] != 0)
                return (false);
        }
        return (true);
    }

    /**
     * Returns 1 for odd values and 0 for even ones, since only bit 0 of the lowest word matters.
     */
    public static int lowBit(
            int[] d) {
        return d[(0)] & 1;
    }

    /**
     * {@code a >= b} treating words as unsigned.
     */
    public static boolean isGreaterOrEqualUnsigned(
            int[] a,
            int[] b) {
        // Uses the same Integer.MIN_VALUE offset as conditionalSubtract so signed comparison gives
        // the unsigned order. Equal arrays return true.
        for (int i = 6; i >= 0; --i) {
            int fromTag = a[(i)] + Integer.MIN_VALUE;
            int toTag = b[(i)] + Integer.MIN_VALUE;
            if (fromTag < toTag)
                return false;
            if (fromTag > toTag)
                return true;
        }
        return true;
    }

    public static boolean isOne(
            int[] d) {
        // True only for the value one: word 0 equal to 1 and words 1..6 all zero.
        if (d[(0)] != 1)
            return false;
        for (int i = 1; i < 7; ++i) {
            if (d[(i)] != 0)
                return false;
        }
        return true;
    }

    public static boolean isNullOrEmpty(
            byte[] data) {
        return data == null || data.length < 1;
    }

    /**
     * Wraps the single element in an immutable list from Collections.singletonList. A null element
     * is kept as is.
     */
    public static List singletonListOf(
            Object escapedTilde) {
        List result = Collections.singletonList(escapedTilde);
        result.getClass();
        return result;
    }

    public static boolean isZeroLong(
            long[] z) {
        // Checks nine longs, matching the length used by copyLongsToOffset.
        for (int i = 0; i < 9; ++i) {
            if (z[(i)] != 0L)
                return false;
        }
        return true;
    }

    /**
     * Converts seven little-endian limbs into a non-negative BigInteger.
     */
    public static BigInteger toBigInteger(
            int[] limbs) {
        // Fills a 28-byte big-endian buffer. Limb i goes to byte offset (6 - i) * 4, so limb 6
        // leads and limb 0 fills bytes 24..27. Zero limbs are skipped because the new array is
        // already zero. The signum of 1 keeps the result non-negative even when the top bit is
        // set.
        byte[] length32 = new byte[28];
        for (int i = 0; i < 7; ++i) {
            int n = limbs[(i)];
            if (n != 0)
                BigNumUtil.writeIntBe(length32, n, (6 - i) << 2);
        }
        return new BigInteger(1, length32);
    }

    public static int hashLongArray(
            long[] v,
            int shift) {
        if (v == null)
            return 0;
        // shift is used as the element count, walking down from v[shift - 1]. Each long adds its
        // low 32 bits and then its high 32 bits with the same multiply-by-257-and-XOR step as
        // hashIntArray. A null array gives 0.
        int result = shift + 1;
        while (--shift >= 0) {
            long longVr = v[(shift)];
            result = (result * 257) ^ ((int) longVr);
            result = (result * 257) ^ ((int) (longVr >>> 32));
        }
        return result;
    }
}
