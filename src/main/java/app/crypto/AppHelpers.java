/*
 * Static helpers for several unrelated jobs: comparing X.500 names one RDN at a time, turning
 * attribute strings into ASN.1 values, unsigned 128-bit arithmetic on four-int arrays (word 0
 * least significant), writing length-prefixed fields into an Android Parcel, and filtering shell
 * output into component names. The Parcel writers share one protocol: beginHeader writes a header
 * and a zero length placeholder and returns the payload start, and endHeader must later get that
 * position to patch in the real length. runVerification and buildResult drive a ShellSearch,
 * calling ensureShell around each step and turning some timeout messages into results instead of
 * exceptions.
 */
package app.crypto;

import android.os.Parcel;
import android.os.Parcelable;

import app.ThrowHelper;
import app.adb.ProcessParser;
import app.adb.ComponentKey;
import app.adb.ComponentState;
import app.adb.ShellSearch;
import app.asn1.AppEntry;
import app.asn1.Asn1Bytes;
import app.asn1.Asn1Exception;
import app.asn1.Asn1Ia5String;
import app.asn1.Asn1Object;
import app.asn1.Asn1ObjectIdentifier;
import app.asn1.Asn1OctetString;
import app.asn1.Asn1Raw;
import app.asn1.Asn1Sequence;
import app.asn1.Asn1TaggedObject;
import app.asn1.Asn1Text;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.crypto.CryptoException;
import app.common.AttributeOids;
import app.text.TextFormatter;
import app.enums.EnumHolder;
import app.handle.Candidate;
import app.handle.Context;
import app.handle.Handle;
import app.io.Source;
import app.parse.ParseMode;
import app.parse.ParserState;
import app.util.Asn1Utils;
import app.x509.AttributeValue;
import app.x509.DistinguishedName;
import app.x509.Rdn;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class AppHelpers {

    /**
     * Widening an int to long and masking with this reads the word as unsigned 32 bits, which is
     * what the word-array arithmetic below relies on.
     */
    private static final long IMASK = 0xffffffffL;

    /**
     * Rejects quickly when the encoded RDN sequences differ in length, then compares attributes
     * pairwise by position. The same reference, including two nulls, counts as a match. Otherwise
     * types must agree by sameAs, and values must be equal after ProcessParser.normalizeName.
     */
    public static boolean sameSignatures(Rdn rdn1, Rdn rdn2) {
        if (rdn1.sequence.data.length != rdn2.sequence.data.length) return false;

        AttributeValue[] attribs1 = rdn1.getAttributes();
        AttributeValue[] attribs2 = rdn2.getAttributes();

        if (attribs1.length != attribs2.length) return false;

        for (int i = 0; i != attribs1.length; i++) {
            AttributeValue a1 = attribs1[i];
            AttributeValue a2 = attribs2[i];
            if (a1 != a2) {
                if (a1 == null || a2 == null) return false;

                if (!a1.type.sameAs(a2.type)) return false;

                if (!ProcessParser.normalizeName(a1.value).equals(ProcessParser.normalizeName(a2.value))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Rejects null or blank names, "." and "..", names containing either slash kind, NUL, CR or
     * LF, and names over 255 bytes in UTF-8. The limit counts bytes, not chars: 128 two-byte
     * characters make 256 bytes and fail.
     */
    public static void validateFileName(final String fileName) {
        if (fileName == null || fileName.isBlank()) {
            ThrowHelper.throwIllegalArgumentMessage("FILE_NAME");
            return;
        }
        if (fileName.equals(".") || fileName.equals("..")
                || fileName.indexOf('/') >= 0
                || fileName.indexOf('\\') >= 0
                || fileName.indexOf('\0') >= 0
                || fileName.indexOf('\n') >= 0
                || fileName.indexOf('\r') >= 0
                || fileName.getBytes(StandardCharsets.UTF_8).length > 255) {
            ThrowHelper.throwIllegalArgumentMessage("FILE_NAME");
        }
    }

    /** Squares the 4-word value x into the 8-word result z. */
    public static void squareWords(int[] x, int[] z) {
        long x0 = x[0] & IMASK;
        int zPos = 8;
        int carry = 0;
        // squares of the upper words, stored shifted right by one bit
        for (int xPos = 3; xPos > 0; xPos--) {
            long xVal = x[xPos] & IMASK;
            long square = xVal * xVal;
            // carry holds the low word of the next higher square, so its bit 0 becomes bit 31 here
            // and the halved squares stay one contiguous bit string across z[2..7].
            z[zPos - 1] = carry << 31 | (int) (square >>> 33);
            zPos -= 2;
            z[zPos] = (int) (square >>> 1);
            carry = (int) square;
        }
        // The low word of x0 squared is final as is. Its upper half is added below, halved, so
        // that the final left shift doubles only the cross products.
        long square0 = x0 * x0;
        z[0] = (int) square0;
        long x1 = x[1] & IMASK;
        long z2 = z[2] & IMASK;
        // Word 1 of the halved sum combines x1*x0 with the upper half of x0 squared shifted right
        // one bit, plus the low bit of x1 squared left in carry at bit 31.
        long sum1 = x1 * x0 + (square0 >>> 33 | carry << 31 & IMASK);
        int w1 = (int) sum1;
        // Shifting w1 left by one doubles the cross product and undoes the halving. Bit 32 of x0
        // squared was shifted out by that halving, so it is put back as bit 0.
        z[1] = (int) (square0 >>> 32) & 1 | w1 << 1;
        long x2 = x[2] & IMASK;
        long z3 = z[3] & IMASK;
        long z4 = z[4] & IMASK;
        long sum2 = x2 * x0 + (z2 + (sum1 >>> 32));
        int w2 = (int) sum2;
        z[2] = w1 >>> 31 | w2 << 1;
        long sum3 = TextFormatter.multiplyAccumulate(x2, x1, sum2 >>> 32, z3);
        long acc4 = z4 + (sum3 >>> 32);
        long x3 = x[3] & IMASK;
        long acc5 = (z[5] & IMASK) + (acc4 >>> 32);
        long acc6 = (z[6] & IMASK) + (acc5 >>> 32);
        long sum4 = x0 * x3 + (sum3 & IMASK);
        int w3 = (int) sum4;
        z[3] = w2 >>> 31 | w3 << 1;
        long sum5 = TextFormatter.multiplyAccumulate(x3, x1, sum4 >>> 32, acc4 & IMASK);
        long sum6 = TextFormatter.multiplyAccumulate(x3, x2, sum5 >>> 32, acc5 & IMASK);
        long sum7 = acc6 + (sum6 >>> 32);
        int w4 = (int) sum5;
        z[4] = w3 >>> 31 | w4 << 1;
        int w5 = (int) (sum6 & IMASK);
        z[5] = w4 >>> 31 | w5 << 1;
        int w6 = (int) sum7;
        z[6] = w5 >>> 31 | w6 << 1;
        // The top word also takes the last carry out of sum7 before the shift. A 128-bit value
        // squared is below 2^256, so eight words always hold the result.
        z[7] = w6 >>> 31 | z[7] + (int) (sum7 >>> 32) << 1;
    }

    public static Asn1Object toAsn1Value(Asn1ObjectIdentifier oid, String value) {
        // Without a leading '#', one leading backslash is dropped and the OID picks the type. The
        // two raw OIDs and the five listed string OIDs hex-decode the text. The IA5 OID keeps it
        // as text. Any other OID goes through the strict hex decoder into Asn1Bytes.
        if (value.length() == 0 || value.charAt(0) != '#') {
            if (value.length() != 0 && value.charAt(0) == '\\') {
                value = value.substring(1);
            }

            if (oid.sameAs(AttributeOids.RAW_FIRST) || oid.sameAs(AttributeOids.RAW_SECOND)) {
                Asn1Raw raw = new Asn1Raw();
                raw.data = Hex.decode(value);
                return raw;
            }
            if (oid.sameAs(AttributeOids.IA5_STRING)) {
                return new Asn1Ia5String(value);
            }
            if (!oid.sameAs(AttributeOids.PRINTABLE_STRING)
                    && !oid.sameAs(AttributeOids.UTF8_STRING)
                    && !oid.sameAs(AttributeOids.T61_STRING)
                    && !oid.sameAs(AttributeOids.UNIVERSAL_STRING)
                    && !oid.sameAs(AttributeOids.BMP_STRING)) {
                return new Asn1Bytes(Hex.decodeStrict(value));
            } else {
                Asn1Text str = new Asn1Text();
                str.data = Hex.decode(value);
                return str;
            }
        }
        // "#" prefix: hex-encoded DER value
        try {
            // After '#', each pair of hex digits gives one byte, and (length - 1) / 2 ignores a
            // trailing odd digit. For example, "#0401" gives {0x04, 0x01} and "#04A" gives {0x04}.
            byte[] data = new byte[(value.length() - 1) / 2];
            for (int i = 0; i != data.length; i++) {
                char c1 = value.charAt(2 * i + 1);
                char c2 = value.charAt(2 * i + 2);
                int val = ProcessParser.hexDigitValue(c1) << 4 | ProcessParser.hexDigitValue(c2);
                data[i] = (byte) val;
            }
            // An IOException from parsing the DER bytes is rethrown as Asn1Exception carrying the
            // OID's id.
            return Asn1Object.fromBytes(data);
        } catch (IOException e) {
            throw new Asn1Exception("can't recode value for oid " + oid.getId());
        }
    }

    /**
     * Computes z = x - y over four words. diff >> 32 is an arithmetic shift, so the borrow carried
     * forward is 0 or -1, and the method returns 0 or -1. For example, x = {0,1,0,0} and y =
     * {1,0,0,0} give z0 = 0xffffffff with borrow -1, then z1 = 0, and the result is 0.
     */
    public static int subtractWords(int[] x, int[] y, int[] z) {
        long diff = (x[0] & IMASK) - (y[0] & IMASK);
        z[0] = (int) diff;
        diff = (x[1] & IMASK) - (y[1] & IMASK) + (diff >> 32);
        z[1] = (int) diff;
        diff = (x[2] & IMASK) - (y[2] & IMASK) + (diff >> 32);
        z[2] = (int) diff;
        diff = (x[3] & IMASK) - (y[3] & IMASK) + (diff >> 32);
        z[3] = (int) diff;
        return (int) (diff >> 32);
    }

    /**
     * String.valueOf turns a null message into "null", so exceptions without a message fall
     * through to false instead of throwing.
     */
    public static boolean isParseOrSpeechError(Exception e) {
        return e instanceof SAXException
                || e instanceof ParserConfigurationException
                || String.valueOf(e.getMessage()).startsWith("SPEECH_FIELD_XML_")
                || Set.of(
                "VOICE_UI_UNAVAILABLE",
                "VOICE_COMMAND_TIMEOUT",
                "SPEECH_FIELD_UNAVAILABLE").contains(String.valueOf(e.getMessage()));
    }

    /**
     * Splits on any line-break sequence (\R) and drops every line that matches the
     * case-insensitive filter pattern. It then removes http and https URLs from the rest, trims,
     * skips lines left blank and joins the survivors with '\n'. For example, "Foo <url>" plus a
     * blank line plus "  Bar" gives "Foo\nBar".
     */
    public static String cleanDescription(String raw) {
        StringBuilder description = new StringBuilder();
        for (String line : raw.split("\\R")) {
            if (line.matches("(?i).*(?:github|clean\\s*your\\s*tv|imported (?:from|package|list)|source repository|исходн.{0,12}репозитор|импортирован).*")) {
                continue;
            }
            String normalized = line.replaceAll("https?://\\S+", "").trim();
            if (normalized.isBlank()) {
                continue;
            }
            if (description.length() > 0) {
                description.append('\n');
            }
            description.append(normalized);
        }
        return description.toString();
    }

    public static boolean isValidComponent(String line) {
        // Only a single "package/class" token passes. The class part may also contain '$' for
        // nested classes. Spaces, extra slashes or an empty side fail.
        if (!line.matches("[a-zA-Z0-9_.]+/[a-zA-Z0-9_.$]+")) {
            return false;
        }
        final String packageName = line.substring(0, line.indexOf('/'));
        // Even a well-formed line is rejected for the "android" package, the CTS test package
        // prefix, one fixed stubs package, or a class ending in ResolverActivity.
        return !packageName.equals("android")
                && !packageName.startsWith("com.android.cts.")
                && !packageName.equals("com.google.android.tv.frameworkpackagestubs")
                && !line.endsWith("ResolverActivity");
    }

    public static void writeParcelable(Parcel parcel, int key, Parcelable value, int flags) {
        // A null value writes nothing at all, so the field is absent rather than present with an
        // empty payload. writeStringField behaves the same way.
        if (value == null) return;
        final int line = beginHeader(parcel, key);
        value.writeToParcel(parcel, flags);
        endHeader(parcel, line);
    }

    public static void writeStringField(Parcel parcel, int field, String value) {
        if (value == null) return;
        final int position = beginHeader(parcel, field);
        parcel.writeString(value);
        endHeader(parcel, position);
    }

    public static void writeParcelableArray(Parcel parcel, int fieldId, Parcelable[] values, int parcelableFlags) {
        if (values == null) return;
        int startPos = beginHeader(parcel, fieldId);
        int N = values.length;
        // Layout inside the field: element count, then for each element either 0 for null, or its
        // byte length followed by its bytes.
        parcel.writeInt(N);
        for (int i = 0; i < N; i++) {
            Parcelable parcelable = values[i];
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                // The 1 only reserves the int slot. Once the element is written, the code seeks
                // back, overwrites the slot with the measured length, and seeks to the element's
                // end so the next write appends.
                int sizePos = parcel.dataPosition();
                parcel.writeInt(1);
                int valuePos = parcel.dataPosition();
                parcelable.writeToParcel(parcel, parcelableFlags);
                int valueLen = parcel.dataPosition() - valuePos;
                parcel.setDataPosition(sizePos);
                parcel.writeInt(valueLen);
                parcel.setDataPosition(valuePos + valueLen);
            }
        }
        endHeader(parcel, startPos);
    }

    /**
     * dst must have room for o + 4 entries. copyLongs2 and copyLongs5 follow the same pattern for
     * 2 and 5 longs.
     */
    public static void copyWords4(int o, int[] src, int[] dst) {
        dst[o] = src[0];
        dst[o + 1] = src[1];
        dst[o + 2] = src[2];
        dst[o + 3] = src[3];
    }

    public static void copyLongs2(int o, long[] src, long[] dst) {
        dst[o] = src[0];
        dst[o + 1] = src[1];
    }

    public static void copyLongs5(int o, long[] src, long[] dst) {
        dst[o] = src[0];
        dst[o + 1] = src[1];
        dst[o + 2] = src[2];
        dst[o + 3] = src[3];
        dst[o + 4] = src[4];
    }

    /**
     * Accumulates z = x + y + z in place. Each column sums three unsigned words plus a carry, so
     * the carry can reach 2: 3 * (2^32 - 1) + 2 >>> 32 = 2. The return value is the final carry,
     * 0, 1 or 2.
     */
    public static int addWords(int[] x, int[] y, int[] z) {
        long sum = (x[0] & IMASK) + (y[0] & IMASK) + (z[0] & IMASK);
        z[0] = (int) sum;
        sum = (x[1] & IMASK) + (y[1] & IMASK) + (z[1] & IMASK) + (sum >>> 32);
        z[1] = (int) sum;
        sum = (x[2] & IMASK) + (y[2] & IMASK) + (z[2] & IMASK) + (sum >>> 32);
        z[2] = (int) sum;
        sum = (x[3] & IMASK) + (y[3] & IMASK) + (z[3] & IMASK) + (sum >>> 32);
        z[3] = (int) sum;
        return (int) (sum >>> 32);
    }

    /**
     * Checks that the two names hold the same RDNs, each RDN of a matched to a distinct RDN of b.
     * Matched entries are nulled in the clone so they cannot be matched twice, and the callers'
     * arrays stay untouched.
     */
    public static boolean sameNameSets(DistinguishedName a, DistinguishedName b) {
        if (a.rdns.length != b.rdns.length) {
            return false;
        }

        boolean orderMatters = false;
        Rdn[] rdn0Clone = a.rdns.clone();
        Rdn[] rdn1Clone = b.rdns.clone();
        AttributeValue name0Elem0 = rdn0Clone[0].getFirst();
        AttributeValue name1Elem0 = rdn1Clone[0].getFirst();
        if (name0Elem0 != null && name1Elem0 != null) {
            // If the first attribute types of the two first RDNs differ, the names are taken as
            // likely reversed, and b is scanned from its end so matches are found sooner. A null
            // first attribute leaves the forward scan.
            orderMatters = !name0Elem0.type.sameAs(name1Elem0.type);
        }

        for (int i = 0; i != rdn0Clone.length; ++i) {
            Rdn rdn0 = rdn0Clone[i];
            boolean matched = false;
            if (orderMatters) {
                for (int j = rdn1Clone.length - 1; j >= 0; --j) {
                    Rdn rdn1 = rdn1Clone[j];
                    if (rdn1 == null || !sameSignatures(rdn0, rdn1)) {
                        continue;
                    }

                    rdn1Clone[j] = null;
                    matched = true;
                    break;
                }
            } else {
                for (int j = 0; j != rdn1Clone.length; ++j) {
                    Rdn rdn1 = rdn1Clone[j];
                    if (rdn1 == null || !sameSignatures(rdn0, rdn1)) {
                        continue;
                    }
                    rdn1Clone[j] = null;
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    public static ComponentState runVerification(ShellSearch shellSearch, ComponentKey component, String label) throws IOException, InterruptedException {
        boolean running = false;
        try {
            // true leads to a result with started set, false leads to null.
            running = shellSearch.startSearch(component, label);
        } catch (final Exception exception) {
            shellSearch.ensureShell();
            // ensureShell runs before the rethrow, so the shell is restored even on failure. Only
            // VOICE_COMMAND_TIMEOUT is absorbed and still yields a result, with started false.
            if (!"VOICE_COMMAND_TIMEOUT".equals(exception.getMessage())) {
                throw exception;
            }
            return buildResult(shellSearch, component, label, false);
        }
        return running ? buildResult(shellSearch, component, label, true) : null;
    }

    public static ComponentState buildResult(ShellSearch shellSearch, ComponentKey component, String bannerLabel, boolean running) throws IOException, InterruptedException {
        shellSearch.ensureShell();
        boolean valid = false;
        // Parse errors, the speech messages accepted by isParseOrSpeechError, and SEARCH_TIMEOUT
        // leave found false instead of failing. Any other exception is rethrown after ensureShell.
        try {
            valid = shellSearch.verifyComponent(component, bannerLabel);
        } catch (final Exception exception) {
            shellSearch.ensureShell();
            if (!isParseOrSpeechError(exception) && !"SEARCH_TIMEOUT".equals(exception.getMessage())) {
                throw exception;
            }
        }
        shellSearch.ensureShell();
        final ComponentState state = new ComponentState();
        state.key = component;
        state.found = valid;
        state.started = running;
        // Orders the field stores before the store that hands out the reference, so another thread
        // that sees the object sees its fields. wrapEnums and createState use the same step.
        VarHandle.storeStoreFence();
        return state;
    }

    public static void writeHeaderFields(Parcel parcel, int type, int chunkCount) {
        // The chunk count goes in the upper 16 bits and the type in the lower 16. For example,
        // type 3 with 2 chunks writes 0x00020003.
        int header = (chunkCount << 16) | type;
        parcel.writeInt(header);
    }

    /**
     * Unsigned comparison from the most significant word down. XOR with MIN_VALUE flips the sign
     * bit so signed order matches unsigned order: 0xFFFFFFFF becomes 0x7FFFFFFF and beats 1, which
     * becomes 0x80000001. Equal values return true.
     */
    public static boolean isGreaterOrEqual(int[] x, int[] y) {
        int i = 3;
        do {
            int x_i = x[i] ^ Integer.MIN_VALUE;
            int y_i = y[i] ^ Integer.MIN_VALUE;
            if (x_i < y_i) {
                return false;
            }
            if (x_i > y_i) {
                return true;
            }
        }
        while (--i >= 0);

        return true;
    }

    public static CryptoException wrapSignatureError(String algoName, SignatureException ex) {
        // The message becomes "<algorithm>-<original message>", and the SignatureException is kept
        // as the cause.
        return new CryptoException(algoName + "-" + ex.getMessage(), ex);
    }

    public static boolean matchesKnownBrand(String brand) {
        for (String knownBrand : getKnownBrands()) {
            // The input is compared against each brand's derived key, not its display name. For
            // example, a brand "Foo Bar" matches only "free_basic_foo_bar".
            if (brand.equals(toFreeBasicKey(knownBrand))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schoolbook 4x4 multiply into 8 words. Row 0 initializes z[0..4], and each later row i adds
     * into z[i..i+3] and sets z[i+4], which no earlier row wrote. Each step stays under 2^64
     * because (2^32 - 1)^2 + 2 * (2^32 - 1) = 2^64 - 1. z must not be the same array as x or y,
     * since row 0 overwrites words that later rows still read.
     */
    public static void multiplyWords(int[] x, int[] y, int[] z) {
        long y_0 = y[0] & IMASK;
        long y_1 = y[1] & IMASK;
        long y_2 = y[2] & IMASK;
        long y_3 = y[3] & IMASK;

        {
            long x_0 = x[0] & IMASK;

            long c = 0;
            c += x_0 * y_0;
            z[0] = (int) c;
            c >>>= 32;
            c += x_0 * y_1;
            z[1] = (int) c;
            c >>>= 32;
            c += x_0 * y_2;
            z[2] = (int) c;
            c >>>= 32;
            c += x_0 * y_3;
            z[3] = (int) c;
            c >>>= 32;
            z[4] = (int) c;
        }

        for (int i = 1; i < 4; ++i) {
            long x_i = x[i] & IMASK;

            long c = 0;
            c += x_i * y_0 + (z[i + 0] & IMASK);
            z[i + 0] = (int) c;
            c >>>= 32;
            c += x_i * y_1 + (z[i + 1] & IMASK);
            z[i + 1] = (int) c;
            c >>>= 32;
            c += x_i * y_2 + (z[i + 2] & IMASK);
            z[i + 2] = (int) c;
            c >>>= 32;
            c += x_i * y_3 + (z[i + 3] & IMASK);
            z[i + 3] = (int) c;
            c >>>= 32;
            z[i + 4] = (int) c;
        }
    }

    /**
     * True only for the value 1: low word 1 and all three higher words zero.
     */
    public static boolean isOne(int[] x) {
        if (x[0] != 1) {
            return false;
        }

        for (int i = 1; i < 4; ++i) {
            if (x[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static Asn1Object parseEncodedValue(AppEntry entry, int byteOff) {
        Asn1Object o = entry;
        byte[] data = entry.data;
        // When the data length equals byteOff, the entry is returned unchanged.
        if (data.length != byteOff) {
            Asn1Object asn1Obj = null;

            if (!Asn1Utils.isIndefiniteLength(data)) {
                // Dispatches on the first identifier byte: 0x30 is a SEQUENCE, 0x04 an OCTET
                // STRING, and 0x80, context tag 0, is read as an implicitly tagged OCTET STRING.
                // Other tags and indefinite-length data fall back to the entry itself.
                int tag = data[0] & 0xff;
                switch (tag) {
                    case 48:
                        asn1Obj = Asn1Sequence.parseSequence(data);
                        break;
                    case 4:
                        asn1Obj = Asn1OctetString.parseOctets(data);
                        break;
                    case 128:
                        Asn1TaggedObject taggedObj = Asn1TaggedObject.fromBytes(data);
                        asn1Obj = (Asn1OctetString) Asn1OctetString.PARSER.parseTagged(taggedObj, false);
                        break;
                    default:
                        break;
                }
            }

            if (asn1Obj instanceof Asn1OctetString) {
                return Asn1OctetString.castOctets(asn1Obj);
            } else if (asn1Obj instanceof Asn1Sequence) {
                return Asn1Sequence.castSequence(asn1Obj);
            }
        }

        return o;
    }

    /**
     * True only when all four words are zero.
     */
    public static boolean isZero(int[] x) {
        for (int i = 0; i < 4; ++i) {
            if (x[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static String appendIndex(String key, int index) {
        // Plain concatenation, so appendIndex("key", 3) gives "key3".
        return key + index;
    }

    /** Writes a field header with a length placeholder and returns the position after it. */
    public static int beginHeader(Parcel out, int fieldId) {
        // OR forces the upper 16 bits to ones whatever fieldId holds, and fieldId's low 16 bits
        // carry through. The zero written next is the length placeholder that endHeader patches.
        out.writeInt(fieldId | 0xffff0000);
        out.writeInt(0);
        return out.dataPosition();
    }

    public static void endHeader(Parcel out, int startPos) {
        // startPos - 4 is the placeholder written by beginHeader. For example, with the
        // placeholder at 104, startPos 108 and a 12-byte payload, endPos is 120 and 12 is written
        // at 104. Restoring endPos makes later writes append after the field.
        int endPos = out.dataPosition();
        out.setDataPosition(startPos - 4);
        out.writeInt(endPos - startPos);
        out.setDataPosition(endPos);
    }

    public static void checkContextTag(Asn1TaggedObject taggedObject) {
        int tagNumber = taggedObject.tagNo;
        // tagNo is compared with the values 64, 128 and 192. 128 passes, and any value other than
        // 64 or 192 is reported as UNIVERSAL.
        if (tagNumber != 128) {
            String tagName;
            switch (tagNumber) {
                case 64:
                    tagName = "APPLICATION";
                    break;
                case 192:
                    tagName = "PRIVATE";
                    break;
                default:
                    tagName = "UNIVERSAL";
                    break;
            }
            throw new IllegalStateException("Expected CONTEXT tag but found " + tagName);
        }
    }

    /**
     * Abstract hooks left to subclasses. None of the static helpers here call them.
     */
    public abstract void restoreState(Handle handle, Handle handle1);

    public abstract void onThread(Handle thread, Thread handle);

    public abstract boolean isEqualTo(Context handle, Handle thread, Handle other);

    public abstract boolean accepts(Context handle, Candidate other);

    public abstract boolean equalsWith(Context context, Object other, Object thread);

    public static ArrayList<String> parseValidLines(String response) {
        // The LinkedHashSet drops duplicate lines and keeps the order in which each was first
        // seen. Lines are trimmed before validation, so padded shell output still matches.
        Set<String> components = new LinkedHashSet<>();
        for (String line : response.split("\\r?\\n")) {
            line = line.trim();
            if (isValidComponent(line)) {
                components.add(line);
            }
        }
        return new ArrayList<>(components);
    }

    public static List<String> getKnownBrands() {
        List<String> brands = new ArrayList<>(List.of(
                "TCL",
                "Philips",
                "Xiaomi",
                "Sony",
                "Hisense",
                "Sharp",
                "Skyworth",
                "Universal",
                "Google TV",
                "NVIDIA Shield",
                "onn."));
        // If an empty entry is present, it is moved to the front. List.copyOf then returns an
        // unmodifiable list, so callers cannot change the shared order.
        if (brands.remove("")) {
            brands.add(0, "");
        }
        return List.copyOf(brands);
    }

    public static final EnumHolder wrapEnums(final Enum[] values) {
        EnumHolder enumHolder = new EnumHolder();
        // The caller's array is stored by reference, so later changes to it show through the
        // holder.
        enumHolder.values = values;
        VarHandle.storeStoreFence();
        return enumHolder;
    }

    public static String toFreeBasicKey(String brand) {
        // Lowercasing uses Locale.ROOT, so the result does not depend on the device locale. Each
        // run of non a-z characters, digits included, becomes one underscore, and one trailing
        // underscore is removed. For example, "Ab 12 Cd." becomes "ab_cd_", then "ab_cd", giving
        // "free_basic_ab_cd".
        return "free_basic_" + brand.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z]+", "_")
                .replaceAll("_$", "");
    }

    public static ParserState createState(Source source) {
        ParserState o = new ParserState();
        o.source = source;
        o.mode = ParseMode.DEFAULT;
        // The state starts in ParseMode.DEFAULT and refers to itself through self.
        o.self = o;
        VarHandle.storeStoreFence();
        return o;
    }

    /**
     * For example, (128, 3) gives "[CONTEXT 3]". Any class value other than 64, 128 or 192 is
     * labelled UNIVERSAL.
     */
    public static String tagToString(int tagClass, int tagNumber) {
        String prefix;
        switch (tagClass) {
            case 64:
                prefix = "[APPLICATION ";
                break;
            case 128:
                prefix = "[CONTEXT ";
                break;
            case 192:
                prefix = "[PRIVATE ";
                break;
            default:
                prefix = "[UNIVERSAL ";
        }
        return prefix + tagNumber + "]";
    }

}
