/*
 * Collects static helpers of four kinds: fixed-size multiword arithmetic on 192-bit numbers held
 * as six 32-bit words (doubled to twelve for products), byte-order packing of ints and longs,
 * point decompression on a binary elliptic curve through BouncyCastle, and helpers for driving a
 * device over ADB. The limb routines share one convention: word 0 is least significant, every word
 * is read as unsigned through a 4294967295L mask, and a carry or borrow is returned as an int
 * instead of being stored. The ADB helpers turn text into shell "input" commands, assemble vendor
 * package lists and profiles, and load or create an AES-GCM encrypted ADB key kept in an
 * AtomicFile.
 */
package app.adb2;

import android.os.Bundle;
import android.util.AtomicFile;

import app.ThrowHelper;
import app.crypto.KeyFileStore;
import app.text.TextFormatter;
import e3.Digest;
import g.HashedArraySet;
import h.HashSearch;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.ECFieldElement;
import app.adb.AsciiPrintableFilter;
import app.adb.AppProfile;
import app.adb.ValueFilterPredicate;
import app.adb.Command;
import app.adb.PackageLists;
import app.adb.DeviceSnapshot;
import app.adb.ProcessParser;
import app.adb.SigningCredentials;
import lifecycle.ScopedModel;
import s0.Holder;
import check.Equality;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public abstract class BigNumUtil {
    /**
     * Returns false whenever state is null, even when other is null too; otherwise the result is
     * state.equals(other).
     */
    public static boolean areEqual(Object state, Object other) {
        return state != null && state.equals(other);
    }

    // Squares the 192-bit value x into the 384-bit result zz.
    public static void square(int[] x, int[] zz) {
        // zz must hold 12 words. The loop runs for i = 5 down to 1 and stores x[i]^2 into zz[2i]
        // and zz[2i+1] shifted right by one bit. c keeps the low word of each square, so its
        // lowest bit lands as the top bit of the next lower word pair.
        long x0 = x[0] & 4294967295L;
        int position = 12;
        int c = 0;
        int i = 5;
        while (true) {
            int next = i - 1;
            long xi = x[i] & 4294967295L;
            long product = xi * xi;
            zz[position - 1] = c << 31 | (int) (product >>> 33);
            position -= 2;
            zz[position] = (int) (product >>> 1);
            c = (int) product;
            if (next <= 0) {
                // From here the cross products x[i]*x[j] with i > j are added onto the halved
                // squares. Each finished word is then rebuilt by shifting it left one bit and
                // taking in the top bit of the word below, which doubles the cross terms and
                // restores the squares, so 2*x[i]*x[j] is never formed. zz[0] keeps the low word
                // of x0^2 unshifted because no cross term reaches it.
                long x0Squared = x0 * x0;
                zz[0] = (int) x0Squared;
                long x1 = x[1] & 4294967295L;
                long zz2 = zz[2] & 4294967295L;
                long sum1 = x1 * x0 + (x0Squared >>> 33 | c << 31 & 4294967295L);
                int word1 = (int) sum1;
                // Bit 32 of x0^2 was dropped by the >>> 33 in sum1, so it comes back here as the
                // lowest bit of zz[1].
                zz[1] = (int) (x0Squared >>> 32) & 1 | word1 << 1;
                long x2 = x[2] & 4294967295L;
                long zz3 = zz[3] & 4294967295L;
                int zz4Word = zz[4];
                long sum2 = x2 * x0 + (zz2 + (sum1 >>> 32));
                int word2 = (int) sum2;
                zz[2] = word2 << 1 | word1 >>> 31;
                long sum3 = TextFormatter.multiplyAccumulate(x2, x1, sum2 >>> 32, zz3);
                long zz4 = (zz4Word & 4294967295L) + (sum3 >>> 32);
                long x3 = x[3] & 4294967295L;
                long zz5 = (zz[5] & 4294967295L) + (zz4 >>> 32);
                long zz6 = (zz[6] & 4294967295L) + (zz5 >>> 32);
                long total3 = x3 * x0 + (sum3 & 4294967295L);
                int word3 = (int) total3;
                zz[3] = word2 >>> 31 | word3 << 1;
                long sum4 = TextFormatter.multiplyAccumulate(x3, x1, total3 >>> 32, zz4 & 4294967295L);
                long sum5 = TextFormatter.multiplyAccumulate(x3, x2, sum4 >>> 32, zz5 & 4294967295L);
                long sum6 = zz6 + (sum5 >>> 32);
                long x4 = x[4] & 4294967295L;
                long zz7 = (zz[7] & 4294967295L) + (sum6 >>> 32);
                long zz8 = (zz[8] & 4294967295L) + (zz7 >>> 32);
                long total4 = x4 * x0 + (sum4 & 4294967295L);
                int word4 = (int) total4;
                zz[4] = word3 >>> 31 | word4 << 1;
                long total5 = TextFormatter.multiplyAccumulate(x4, x1, total4 >>> 32, sum5 & 4294967295L);
                long total6 = TextFormatter.multiplyAccumulate(x4, x2, total5 >>> 32, sum6 & 4294967295L);
                long sum7 = TextFormatter.multiplyAccumulate(x4, x3, total6 >>> 32, zz7 & 4294967295L);
                long sum8 = zz8 + (sum7 >>> 32);
                long x5 = x[5] & 4294967295L;
                long zz9 = (zz[9] & 4294967295L) + (sum8 >>> 32);
                long zz10 = (zz[10] & 4294967295L) + (zz9 >>> 32);
                long final5 = x5 * x0 + (total5 & 4294967295L);
                int word5 = (int) final5;
                zz[5] = word4 >>> 31 | word5 << 1;
                long final6 = TextFormatter.multiplyAccumulate(x5, x1, final5 >>> 32, total6 & 4294967295L);
                long final7 = TextFormatter.multiplyAccumulate(x5, x2, final6 >>> 32, sum7 & 4294967295L);
                long final8 = TextFormatter.multiplyAccumulate(x5, x3, final7 >>> 32, sum8 & 4294967295L);
                long final9 = TextFormatter.multiplyAccumulate(x5, x4, final8 >>> 32, zz9 & 4294967295L);
                long final10 = zz10 + (final9 >>> 32);
                int word6 = (int) final6;
                zz[6] = word6 << 1 | word5 >>> 31;
                int word7 = (int) final7;
                zz[7] = word6 >>> 31 | word7 << 1;
                int word8 = (int) final8;
                zz[8] = word7 >>> 31 | word8 << 1;
                int word9 = (int) final9;
                zz[9] = word8 >>> 31 | word9 << 1;
                int word10 = (int) final10;
                zz[10] = word9 >>> 31 | word10 << 1;
                // The top word takes the last carry before its shift. The full square is below
                // 2^384, so the halved total is below 2^383 and the bit shifted out of zz[11] is
                // zero.
                zz[11] = (zz[11] + (int) (final10 >>> 32)) << 1 | word10 >>> 31;
                return;
            }
            i = next;
        }
    }

    // Adds six words of x (from xOffset) and a carry into zz (from zzOffset); returns the carry out.
    public static int addWithOffset(int xOffset, int zzOffset, int carryIn, int[] x, int[] zz) {
        // Each step adds two unsigned words and the running carry in a long, keeps the low 32 bits
        // and passes bits 32 and up to the next step. With carryIn 0 or 1 the result is 0 or 1.
        // Example: carryIn 1, x words all 0 and zz words all 0xFFFFFFFF leaves those six zz words
        // at 0 and returns 1. Both offsets need five more words after them.
        long sum0 = (x[xOffset] & 4294967295L) + (zz[zzOffset] & 4294967295L) + (carryIn & 4294967295L);
        zz[zzOffset] = (int) sum0;
        long sum1 = (x[xOffset + 1] & 4294967295L) + (zz[zzOffset + 1] & 4294967295L) + (sum0 >>> 32);
        zz[zzOffset + 1] = (int) sum1;
        long sum2 = (x[xOffset + 2] & 4294967295L) + (zz[zzOffset + 2] & 4294967295L) + (sum1 >>> 32);
        zz[zzOffset + 2] = (int) sum2;
        long sum3 = (x[xOffset + 3] & 4294967295L) + (zz[zzOffset + 3] & 4294967295L) + (sum2 >>> 32);
        zz[zzOffset + 3] = (int) sum3;
        long sum4 = (x[xOffset + 4] & 4294967295L) + (zz[zzOffset + 4] & 4294967295L) + (sum3 >>> 32);
        zz[zzOffset + 4] = (int) sum4;
        long sum5 = (x[xOffset + 5] & 4294967295L) + (zz[zzOffset + 5] & 4294967295L) + (sum4 >>> 32);
        zz[zzOffset + 5] = (int) sum5;
        return (int) (sum5 >>> 32);
    }

    // Adds the upper half of xx to words 12..17 of zz and stores the sum in both.
    public static int addUpperHalf(int[] xx, int[] zz) {
        // Both arrays get the same sum word by word, so xx[6..11] is overwritten as well as
        // zz[12..17]. xx needs 12 words and zz 18. The carry out of the sixth word, 0 or 1, is
        // returned and added nowhere here.
        long sum0 = (xx[6] & 4294967295L) + (zz[12] & 4294967295L);
        zz[12] = xx[6] = (int) sum0;
        long sum1 = (xx[7] & 4294967295L) + (zz[13] & 4294967295L) + (sum0 >>> 32);
        zz[13] = xx[7] = (int) sum1;
        long sum2 = (xx[8] & 4294967295L) + (zz[14] & 4294967295L) + (sum1 >>> 32);
        zz[14] = xx[8] = (int) sum2;
        long sum3 = (xx[9] & 4294967295L) + (zz[15] & 4294967295L) + (sum2 >>> 32);
        zz[15] = xx[9] = (int) sum3;
        long sum4 = (xx[10] & 4294967295L) + (zz[16] & 4294967295L) + (sum3 >>> 32);
        zz[16] = xx[10] = (int) sum4;
        long sum5 = (xx[11] & 4294967295L) + (zz[17] & 4294967295L) + (sum4 >>> 32);
        zz[17] = xx[11] = (int) sum5;
        return (int) (sum5 >>> 32);
    }

    public static String interleave(String first, String second) {
        // Accepts only a first string that is as long as the second or one character longer, and
        // alternates characters starting with first. Example: "ace" and "bd" give "abcde". Any
        // other length pair goes to ThrowHelper, and the null return is reached only if that call
        // returns.
        if (first.length() - second.length() >= 0 && first.length() - second.length() <= 1) {
            StringBuilder builder = new StringBuilder(second.length() + first.length());
            for (int i = 0; i < first.length(); i++) {
                builder.append(first.charAt(i));
                if (second.length() > i) {
                    builder.append(second.charAt(i));
                }
            }
            return builder.toString();
        }
        ThrowHelper.throwIllegalArgumentMessage("Invalid input received");
        return null;
    }

    public static BigInteger toBigIntegerLong(long[] values) {
        // values[0] is the least significant long, so values[i] is written big-endian at byte
        // offset (2 - i) * 8. Zero words are skipped because the new array already holds zeros.
        // Signum 1 keeps the result non-negative even when the top bit of values[2] is set.
        // Example: {1, 0, 0} puts 1 in bytes[23] and yields 1.
        byte[] bytes = new byte[24];
        for (int i = 0; i < 3; i++) {
            long value = values[i];
            if (value != 0) {
                writeLongBe((2 - i) << 3, value, bytes);
            }
        }
        return new BigInteger(1, bytes);
    }

    public static void flushTextToCommands(StringBuilder pending, ArrayList commands) {
        // Wraps the pending text in single quotes for the device shell and turns each embedded
        // quote into '"'"', which closes the quote, adds a double-quoted quote and reopens.
        // Example: it's becomes input text 'it'"'"'s'. The buffer is then cleared so the next
        // flush does not resend it; an empty buffer adds nothing.
        if (pending.length() > 0) {
            commands.add("input text '" + pending.toString().replace("'", "'\"'\"'") + "'");
            pending.setLength(0);
        }
    }

    public static int[] toLimbs(BigInteger value) {
        // Negative values and values over 192 bits are rejected. intValue takes the low 32 bits
        // and each shift drops them, so limbs[0] is least significant. Example: 2^32 + 5 gives {5,
        // 1, 0, 0, 0, 0}.
        if (value.signum() < 0 || value.bitLength() > 192) {
            throw new IllegalArgumentException();
        }
        int[] limbs = new int[6];
        for (int i = 0; i < 6; i++) {
            limbs[i] = value.intValue();
            value = value.shiftRight(32);
        }
        return limbs;
    }

    public static int isOdd(int[] x) {
        // Returns the lowest bit of limb 0 as 1 or 0, not as a boolean.
        return x[0] & 1;
    }

    public static boolean isGreaterOrEqual(int[] x, int[] y) {
        // Compares from the most significant word down. Adding Integer.MIN_VALUE flips the sign
        // bit, so a signed compare matches the unsigned order. Example: 0xFFFFFFFF against 1 is -1
        // < 1 signed, but after the flip 0x7FFFFFFF > 0x80000001. Equal numbers return true.
        for (int i = 5; i >= 0; i--) {
            int left = x[i] + Integer.MIN_VALUE;
            int right = y[i] + Integer.MIN_VALUE;
            if (left < right) {
                return false;
            }
            if (left > right) {
                return true;
            }
        }
        return true;
    }

    public static byte[] utf8Bytes(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    public static void checkElementsNotNull(int count, Object[] array) {
        // Checks only the first count entries. The builder is sized for "at index " (nine
        // characters) plus the digits of i, and the message names the first null slot.
        for (int i = 0; i < count; i++) {
            if (array[i] == null) {
                StringBuilder builder = new StringBuilder(String.valueOf(i).length() + 9);
                builder.append("at index ");
                builder.append(i);
                throw new NullPointerException(builder.toString());
            }
        }
    }

    public static Holder createDefaultHolder(Digest digest) {
        digest.getName();
        digest.getType();
        return new Holder(8);
    }

    public static final Bundle getRequiredBundle(Bundle bundle, String key) {
        // Bundle.getBundle returns null both when the key is missing and when its value is not a
        // Bundle, so both cases reach ThrowHelper with the key in the message.
        Bundle saved = bundle.getBundle(key);
        if (saved != null) {
            return saved;
        }
        ThrowHelper.throwIllegalArgumentValues("No valid saved state was found for the key '", key, "'. It may be missing, null, or not of the expected type. This can occur if the value was saved with a different type or if the saved state was modified unexpectedly.");
        return null;
    }

    public static void copyOfRangeObjects(int startIndex, int endIndex, int mask, Object[] source, Object[] destination) {
        // When bit 4 of mask is set, the given startIndex is replaced with 0. The range
        // [startIndex, endIndex) of source is copied to the start of destination.
        if ((mask & 4) != 0) {
            startIndex = 0;
        }
        copyRangeObjects(0, startIndex, endIndex, source, destination);
    }

    public static int readIntLe(int offset, byte[] bytes) {
        // The top byte is not masked, because shifting it left by 24 pushes any sign-extension
        // bits out of the int.
        return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16) | (bytes[offset + 3] << 24);
    }

    public static void writeIntBe(byte[] bytes, int value, int offset) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    public static void writeIntLe(byte[] bytes, int value, int offset) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    public static void writeLongBe(int offset, long value, byte[] bytes) {
        // Writes the high 32 bits first, so the eight bytes from offset are in big-endian order.
        writeIntBe(bytes, (int) (value >>> 32), offset);
        writeIntBe(bytes, (int) (value & 4294967295L), offset + 4);
    }

    public static void writeLongLe(int offset, long value, byte[] bytes) {
        writeIntLe(bytes, (int) (value & 4294967295L), offset);
        writeIntLe(bytes, (int) (value >>> 32), offset + 4);
    }

    public static int readIntBe(int offset, byte[] bytes) {
        return ((bytes[offset] & 255) << 24) | ((bytes[offset + 1] & 255) << 16) | ((bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255);
    }

    public static long readLongBe(int offset, byte[] bytes) {
        // Each half is masked to unsigned before combining; otherwise a negative low int would
        // sign-extend and overwrite the high half with ones.
        return ((readIntBe(offset, bytes) & 4294967295L) << 32) | (readIntBe(offset + 4, bytes) & 4294967295L);
    }

    public static long readLongLe(int offset, byte[] bytes) {
        return (readIntLe(offset, bytes) & 4294967295L) | ((readIntLe(offset + 4, bytes) & 4294967295L) << 32);
    }

    public static void readIntsLe(int offset, int count, byte[] bytes, int[] out) {
        // The offset applies only to out; bytes is always read from index 0. Example: count 2
        // reads bytes 0..7 into out[offset] and out[offset + 1].
        int position = 0;
        for (int i = 0; i < count; i++) {
            out[offset + i] = readIntLe(position, bytes);
            position += 4;
        }
    }

    // Writes the difference between the upper half of xx and y into z, larger minus smaller;
    // returns whether the upper half of xx was not smaller.
    public static boolean conditionalSubtract(int[] xx, int[] y, int[] z) {
        // Compares xx[6..11] with y from the top word down, using the same sign-flip trick as
        // isGreaterOrEqual. upperNotLess is set to true at the start of each pass, so equal
        // numbers leave the loop through i < 0 with true.
        int i = 5;
        boolean upperNotLess;
        while (true) {
            upperNotLess = true;
            if (i < 0) {
                break;
            }
            int upper = xx[6 + i] + Integer.MIN_VALUE;
            int lower = y[i] + Integer.MIN_VALUE;
            if (upper < lower) {
                upperNotLess = false;
                break;
            }
            if (upper > lower) {
                break;
            }
            i--;
        }
        // The smaller value is always subtracted from the larger, so z gets the absolute
        // difference and no borrow is left. Example: if xx[6..11] is 3 and y is 5, z gets 2 and
        // the result is false. z must not overlap the words still to be read.
        if (upperNotLess) {
            subtractOffset(xx, 6, y, 0, z);
            return upperNotLess;
        }
        subtractOffset(y, 0, xx, 6, z);
        return upperNotLess;
    }

    public static boolean isOne(int[] x) {
        // Tests the low word first, since most values other than one differ there.
        if (x[0] != 1) {
            return false;
        }
        for (int i = 1; i < 6; i++) {
            if (x[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isZero(int[] x) {
        for (int i = 0; i < 6; i++) {
            if (x[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean areLimbsEqual(int[] x, int[] y) {
        for (int i = 5; i >= 0; i--) {
            if (x[i] != y[i]) {
                return false;
            }
        }
        return true;
    }

    public static int subtract(int[] x, int[] y, int[] z) {
        // Borrows move through the arithmetic shift >> 32, which gives -1 when a step went
        // negative and 0 otherwise, so the result is 0 or -1. Example: x = 0, y = 1 sets every z
        // word to 0xFFFFFFFF and returns -1. z may be the same array as x or y, because each word
        // is read before its slot is written.
        long diff0 = (x[0] & 4294967295L) - (y[0] & 4294967295L);
        z[0] = (int) diff0;
        long diff1 = (x[1] & 4294967295L) - (y[1] & 4294967295L) + (diff0 >> 32);
        z[1] = (int) diff1;
        long diff2 = (x[2] & 4294967295L) - (y[2] & 4294967295L) + (diff1 >> 32);
        z[2] = (int) diff2;
        long diff3 = (x[3] & 4294967295L) - (y[3] & 4294967295L) + (diff2 >> 32);
        z[3] = (int) diff3;
        long diff4 = (x[4] & 4294967295L) - (y[4] & 4294967295L) + (diff3 >> 32);
        z[4] = (int) diff4;
        long diff5 = (x[5] & 4294967295L) - (y[5] & 4294967295L) + (diff4 >> 32);
        z[5] = (int) diff5;
        return (int) (diff5 >> 32);
    }

    public static void subtractOffset(int[] x, int xOffset, int[] y, int yOffset, int[] z) {
        // Works like subtract but reads x and y from their offsets, always writes z[0..5] and
        // drops the final borrow.
        long diff0 = (x[xOffset] & 4294967295L) - (y[yOffset] & 4294967295L);
        z[0] = (int) diff0;
        long diff1 = (x[xOffset + 1] & 4294967295L) - (y[yOffset + 1] & 4294967295L) + (diff0 >> 32);
        z[1] = (int) diff1;
        long diff2 = (x[xOffset + 2] & 4294967295L) - (y[yOffset + 2] & 4294967295L) + (diff1 >> 32);
        z[2] = (int) diff2;
        long diff3 = (x[xOffset + 3] & 4294967295L) - (y[yOffset + 3] & 4294967295L) + (diff2 >> 32);
        z[3] = (int) diff3;
        long diff4 = (x[xOffset + 4] & 4294967295L) - (y[yOffset + 4] & 4294967295L) + (diff3 >> 32);
        z[4] = (int) diff4;
        z[5] = (int) ((x[xOffset + 5] & 4294967295L) - (y[yOffset + 5] & 4294967295L) + (diff4 >> 32));
    }

    // Adds x * y into zz and returns the final carry.
    public static int multiplyAddCarry(int[] x, int[] y, int[] zz) {
        // Each row i adds x[i]*y into zz[i..i+5] and places its top carry, together with the carry
        // left by the previous row, in zz[i+6]. zz needs 12 words, and its old contents are part
        // of the sum.
        long y0 = y[0] & 4294967295L;
        long y1 = y[1] & 4294967295L;
        long y2 = y[2] & 4294967295L;
        long y3 = y[3] & 4294967295L;
        long y4 = y[4] & 4294967295L;
        long y5 = y[5] & 4294967295L;
        long carry = 0;
        int next;
        for (int i = 0; i < 6; i = next) {
            long xi = x[i] & 4294967295L;
            long t0 = (zz[i] & 4294967295L) + xi * y0;
            zz[i] = (int) t0;
            next = i + 1;
            long t1 = xi * y1 + (zz[next] & 4294967295L) + (t0 >>> 32);
            zz[next] = (int) t1;
            long t2 = xi * y2 + (zz[i + 2] & 4294967295L) + (t1 >>> 32);
            zz[i + 2] = (int) t2;
            long t3 = xi * y3 + (zz[i + 3] & 4294967295L) + (t2 >>> 32);
            zz[i + 3] = (int) t3;
            long t4 = xi * y4 + (zz[i + 4] & 4294967295L) + (t3 >>> 32);
            zz[i + 4] = (int) t4;
            long t5 = xi * y5 + (zz[i + 5] & 4294967295L) + (t4 >>> 32);
            zz[i + 5] = (int) t5;
            // zz[i+6] already holds earlier partial sums. The bit that overflows here moves on to
            // the next row's top word and, after the last row, becomes the return value.
            long t6 = (t5 >>> 32) + (zz[i + 6] & 4294967295L) + carry;
            zz[i + 6] = (int) t6;
            carry = t6 >>> 32;
        }
        return (int) carry;
    }

    public static ScopedModel instantiatePublicNoArg(Class cls) {
        // Only a declared no-argument constructor is used, and the new object is cast to
        // ScopedModel, so any other type fails with ClassCastException.
        try {
            Constructor declaredConstructor;
            try {
                declaredConstructor = cls.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                ThrowHelper.throwRuntime("Cannot create an instance of ", cls, e);
                return null;
            }
            // A non-public constructor is refused instead of being made accessible.
            if (!Modifier.isPublic(declaredConstructor.getModifiers())) {
                throw new RuntimeException("Cannot create an instance of " + cls);
            }
            try {
                Object newInstance = declaredConstructor.newInstance(new Object[0]);
                return (ScopedModel) newInstance;
            } catch (InstantiationException e) {
                ThrowHelper.throwRuntime("Cannot create an instance of ", cls, e);
                return null;
            } catch (IllegalAccessException e) {
                ThrowHelper.throwRuntime("Cannot create an instance of ", cls, e);
                return null;
            }
        } catch (Throwable thrown) {
            // Every failure, including InvocationTargetException from the constructor and the
            // RuntimeException above, is rethrown as is through sneakyThrow, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    public static String parseLegacyVerifiedVersion(String key) {
        // Maps a key such as "legacy_verified_basic_121" to "121". Only the three listed suffixes
        // are recognised; any other key gives an empty string.
        for (String version : List.of("101", "121", "141")) {
            if (key.equals("legacy_verified_basic_" + version)) {
                return version;
            }
        }
        return "";
    }

    // Decompresses a point on a binary curve from its encoded x coordinate and y bit.
    public static ECPoint decodePoint(ECCurve curve, byte[] encoded) {
        int length = encoded.length;
        // The lowest bit of the last byte is the expected trace of the solution chosen below and
        // decides between the two possible y values.
        ECFieldElement yTilde = curve.fromBigInteger(BigInteger.valueOf(encoded[length - 1] & 1));
        ECFieldElement x = curve.fromBigInteger(new BigInteger(1, encoded));
        ECFieldElement trace = x;
        // Squaring and adding x fieldSize - 1 times gives the field trace of x, the sum of x^(2^i)
        // over all i.
        for (int i = 1; i < x.getFieldSize(); i++) {
            trace = trace.square().add(x);
        }
        // If the trace of x differs from the curve coefficient A, addOne flips the lowest bit of
        // x.
        if (!trace.equals(curve.getA())) {
            x = x.addOne();
        }
        ECFieldElement y;
        // With x zero the curve equation reduces to y^2 = B, so y is the square root of B.
        if (x.isZero()) {
            y = curve.getB().sqrt();
        } else {
            // root of z^2 + z = beta, or null when there is none
            ECFieldElement root = x.square().invert().multiply(curve.getB()).add(curve.getA()).add(x);
            // A zero beta has the root 0 and skips the search. Otherwise each try picks a random t
            // and builds z from repeated squaring of beta and t.
            solve: {
                if (!root.isZero()) {
                    ECFieldElement zero = curve.fromBigInteger(ECConstants.ZERO);
                    Random random = new Random();
                    int fieldSize = root.getFieldSize();
                    ECFieldElement z;
                    do {
                        ECFieldElement t = curve.fromBigInteger(new BigInteger(fieldSize, random));
                        ECFieldElement w = root;
                        z = zero;
                        for (int i = 1; i <= fieldSize - 1; i++) {
                            ECFieldElement wSquared = w.square();
                            z = z.square().add(wSquared.multiply(t));
                            w = wSquared.add(root);
                        }
                        // After the inner loop w holds the trace of beta. A nonzero trace means
                        // z^2 + z = beta has no solution, so root becomes null and decoding fails.
                        if (!w.isZero()) {
                            root = null;
                            break solve;
                        }
                    } while (z.square().add(z).isZero());
                    root = z;
                }
            }
            if (root != null) {
                // Each root r has a partner r + 1. The one whose trace equals yTilde is chosen,
                // and y is x times it.
                ECFieldElement rootTrace = root;
                for (int i = 1; i < root.getFieldSize(); i++) {
                    rootTrace = rootTrace.square().add(root);
                }
                y = x.multiply(!rootTrace.equals(yTilde) ? root.addOne() : root);
            } else {
                y = null;
            }
        }
        // A missing root goes to ThrowHelper as an invalid compression, and the null return is
        // reached only if that call returns.
        if (y != null) {
            return curve.createPoint(x.toBigInteger(), y.toBigInteger());
        }
        ThrowHelper.throwIllegalArgumentMessage("Invalid point compression");
        return null;
    }

    public static AppProfile createConfig(String name, List packages) {
        // The id is the lowercased name prefixed with "v719_". Locale.ROOT keeps the lowercasing
        // the same on every device locale. The name fills two fields and the package list two
        // others, and the command is Command.DISABLE.
        return new AppProfile("v719_" + name.toLowerCase(Locale.ROOT), name, name, packages, packages, Command.DISABLE, "", "change_warning");
    }

    public static boolean matchesIdentity(String expectedName, int expectedCode, String expectedKey, String actualName, int actualCode, String actualKey) {
        // True only when the expected name and key are both non-blank and name, code and key all
        // match exactly; a blank expected value never matches.
        return (expectedName.isBlank() || expectedKey.isBlank() || !expectedName.equals(actualName) || expectedCode != actualCode || !expectedKey.equals(actualKey)) ? false : true;
    }

    public static int readFully(InputStream stream, byte[] buffer, int count) throws IOException {
        // Keeps reading until count bytes have arrived or read returns -1. The result is below
        // count only at end of stream, and bytes go into buffer from index 0.
        int read;
        int total = 0;
        while (total < count && (read = stream.read(buffer, total, count - total)) >= 0) {
            total += read;
        }
        return total;
    }

    // Multiplies the 192-bit values x and y into the 384-bit product zz.
    public static void multiplyByWord(int[] x, int[] y, int[] zz) {
        // The first row, x[0] times y, writes zz[0..6] without reading them, so earlier contents
        // of zz do not matter; zz needs 12 words.
        long y0 = y[0] & 4294967295L;
        long y1 = y[1] & 4294967295L;
        long y2 = y[2] & 4294967295L;
        long y3 = y[3] & 4294967295L;
        long y4 = y[4] & 4294967295L;
        long y5 = y[5] & 4294967295L;
        long x0 = x[0] & 4294967295L;
        long p0 = x0 * y0;
        zz[0] = (int) p0;
        long p1 = x0 * y1 + (p0 >>> 32);
        zz[1] = (int) p1;
        long p2 = x0 * y2 + (p1 >>> 32);
        zz[2] = (int) p2;
        long p3 = x0 * y3 + (p2 >>> 32);
        zz[3] = (int) p3;
        long p4 = x0 * y4 + (p3 >>> 32);
        zz[4] = (int) p4;
        long p5 = x0 * y5 + (p4 >>> 32);
        zz[5] = (int) p5;
        zz[6] = (int) (p5 >>> 32);
        // Each later row adds x[i]*y onto the words written before and sets zz[i+6], which no
        // earlier row has reached, to its top carry.
        for (int i = 1; i < 6; i++) {
            long xi = x[i] & 4294967295L;
            long t0 = xi * y0 + (zz[i] & 4294967295L);
            zz[i] = (int) t0;
            long t1 = xi * y1 + (zz[i + 1] & 4294967295L) + (t0 >>> 32);
            zz[i + 1] = (int) t1;
            long t2 = xi * y2 + (zz[i + 2] & 4294967295L) + (t1 >>> 32);
            zz[i + 2] = (int) t2;
            long t3 = xi * y3 + (zz[i + 3] & 4294967295L) + (t2 >>> 32);
            zz[i + 3] = (int) t3;
            long t4 = xi * y4 + (zz[i + 4] & 4294967295L) + (t3 >>> 32);
            zz[i + 4] = (int) t4;
            long t5 = xi * y5 + (zz[i + 5] & 4294967295L) + (t4 >>> 32);
            zz[i + 5] = (int) t5;
            zz[i + 6] = (int) (t5 >>> 32);
        }
    }

    public static int add(int[] x, int[] y, int[] z) {
        // z may alias x or y. The result is the carry out of the top word, 0 or 1.
        long sum0 = (x[0] & 4294967295L) + (y[0] & 4294967295L);
        z[0] = (int) sum0;
        long sum1 = (x[1] & 4294967295L) + (y[1] & 4294967295L) + (sum0 >>> 32);
        z[1] = (int) sum1;
        long sum2 = (x[2] & 4294967295L) + (y[2] & 4294967295L) + (sum1 >>> 32);
        z[2] = (int) sum2;
        long sum3 = (x[3] & 4294967295L) + (y[3] & 4294967295L) + (sum2 >>> 32);
        z[3] = (int) sum3;
        long sum4 = (x[4] & 4294967295L) + (y[4] & 4294967295L) + (sum3 >>> 32);
        z[4] = (int) sum4;
        long sum5 = (x[5] & 4294967295L) + (y[5] & 4294967295L) + (sum4 >>> 32);
        z[5] = (int) sum5;
        return (int) (sum5 >>> 32);
    }

    public static void subtractInPlace(int[] x, int[] z) {
        // Computes z minus x in place; a final borrow is dropped, so x greater than z wraps modulo
        // 2^192.
        long diff0 = (z[0] & 4294967295L) - (x[0] & 4294967295L);
        z[0] = (int) diff0;
        long diff1 = (z[1] & 4294967295L) - (x[1] & 4294967295L) + (diff0 >> 32);
        z[1] = (int) diff1;
        long diff2 = (z[2] & 4294967295L) - (x[2] & 4294967295L) + (diff1 >> 32);
        z[2] = (int) diff2;
        long diff3 = (z[3] & 4294967295L) - (x[3] & 4294967295L) + (diff2 >> 32);
        z[3] = (int) diff3;
        long diff4 = (z[4] & 4294967295L) - (x[4] & 4294967295L) + (diff3 >> 32);
        z[4] = (int) diff4;
        z[5] = (int) ((z[5] & 4294967295L) - (4294967295L & x[5]) + (diff4 >> 32));
    }

    public static int addThree(int[] x, int[] y, int[] z) {
        // Three words and a carry are added per step, so the carry can reach 2: three times (2^32
        // - 1) plus 2 is below 2^34.
        long sum0 = (x[0] & 4294967295L) + (y[0] & 4294967295L) + (z[0] & 4294967295L);
        z[0] = (int) sum0;
        long sum1 = (x[1] & 4294967295L) + (y[1] & 4294967295L) + (z[1] & 4294967295L) + (sum0 >>> 32);
        z[1] = (int) sum1;
        long sum2 = (x[2] & 4294967295L) + (y[2] & 4294967295L) + (z[2] & 4294967295L) + (sum1 >>> 32);
        z[2] = (int) sum2;
        long sum3 = (x[3] & 4294967295L) + (y[3] & 4294967295L) + (z[3] & 4294967295L) + (sum2 >>> 32);
        z[3] = (int) sum3;
        long sum4 = (x[4] & 4294967295L) + (y[4] & 4294967295L) + (z[4] & 4294967295L) + (sum3 >>> 32);
        z[4] = (int) sum4;
        long sum5 = (x[5] & 4294967295L) + (y[5] & 4294967295L) + (z[5] & 4294967295L) + (sum4 >>> 32);
        z[5] = (int) sum5;
        return (int) (sum5 >>> 32);
    }

    public static void copyLimbs(int offset, int[] source, int[] destination) {
        // Always reads source[0..5] and writes six words from offset in destination; copyLongs3
        // and copyLongs7 do the same for three and seven longs.
        destination[offset] = source[0];
        destination[offset + 1] = source[1];
        destination[offset + 2] = source[2];
        destination[offset + 3] = source[3];
        destination[offset + 4] = source[4];
        destination[offset + 5] = source[5];
    }

    public static void copyLongs3(int offset, long[] source, long[] destination) {
        destination[offset] = source[0];
        destination[offset + 1] = source[1];
        destination[offset + 2] = source[2];
    }

    public static void copyLongs7(int offset, long[] source, long[] destination) {
        destination[offset] = source[0];
        destination[offset + 1] = source[1];
        destination[offset + 2] = source[2];
        destination[offset + 3] = source[3];
        destination[offset + 4] = source[4];
        destination[offset + 5] = source[5];
        destination[offset + 6] = source[6];
    }

    public static void copyRange(int destinationOffset, int startIndex, int endIndex, int[] source, int[] destination) {
        // Copies the half-open range [startIndex, endIndex) to destination starting at
        // destinationOffset.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyRangeObjects(int destinationOffset, int startIndex, int endIndex, Object[] source, Object[] destination) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static boolean isZeroLong(long[] values) {
        for (int i = 0; i < 3; i++) {
            if (values[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static BigInteger toBigInteger(int[] limbs) {
        // The inverse of toLimbs: limb i is written big-endian at byte offset (5 - i) * 4.
        // Example: {5, 1, 0, 0, 0, 0} gives 2^32 + 5.
        byte[] bytes = new byte[24];
        for (int i = 0; i < 6; i++) {
            int limb = limbs[i];
            if (limb != 0) {
                writeIntBe(bytes, limb, (5 - i) << 2);
            }
        }
        return new BigInteger(1, bytes);
    }

    public static int bitPermuteStep(int x, int mask, int shift) {
        // For each set bit p of mask, swaps bit p of x with bit p + shift. Example: x = 0b10, mask
        // = 1, shift = 1 gives t = 1 and returns 0b01.
        int t = mask & (x >>> shift ^ x);
        return x ^ (t ^ t << shift);
    }

    public static long bitPermuteStepLong(long x, long mask, int shift) {
        long t = mask & (x >>> shift ^ x);
        return x ^ (t ^ t << shift);
    }

    // Turns text into shell "input" commands; whitespace, backspace and '%' are sent separately.
    public static ArrayList toInputCommands(String text) {
        // Text containing any character rejected by AsciiPrintableFilter goes to ThrowHelper with
        // REMOTE_IME_REQUIRED instead of being typed.
        if (!text.chars().allMatch(new AsciiPrintableFilter())) {
            ThrowHelper.throwIllegalArgumentMessage("REMOTE_IME_REQUIRED");
            return null;
        }
        ArrayList commands = new ArrayList();
        StringBuilder pending = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Ordinary characters collect in pending so that each run becomes one input text
            // command.
            if (ch != '%' && ch != ' ' && ch != '\n' && ch != '\r' && ch != '\t' && ch != '\b') {
                pending.append(ch);
            } else {
                // Pending text is flushed before the special character so the commands keep the
                // order of the original text.
                flushTextToCommands(pending, commands);
                String command;
                if (ch == '%') {
                    command = "input text '%'";
                } else {
                    if (ch == '\r') {
                        // A carriage return directly followed by a newline is skipped, so a CRLF
                        // pair gives one Enter; a lone \r still gives Enter.
                        int next = i + 1;
                        if (next < text.length() && text.charAt(next) == '\n') {
                            continue;
                        }
                    }
                    // These are the Android key codes for space (62), tab (61), delete (67) and
                    // enter (66); newline and any lone carriage return map to 66. Example: "a b"
                    // gives input text 'a', input keyevent 62, input text 'b'.
                    command = "input keyevent " + (ch == ' ' ? 62 : ch == '\t' ? 61 : ch == '\b' ? 67 : 66);
                }
                commands.add(command);
            }
        }
        // Sends any text left after the last special character.
        flushTextToCommands(pending, commands);
        return commands;
    }

    public static List findConfig(String version) {
        // Unknown versions give an empty list. A known version filters the rules from
        // ProcessParser.buildVendorRules with a ValueFilterPredicate set to that version.
        if (!List.of("101", "121", "141").contains(version)) {
            return Collections.EMPTY_LIST;
        }
        Stream stream = ProcessParser.buildVendorRules().stream();
        ValueFilterPredicate predicate = new ValueFilterPredicate(4);
        predicate.value = version;
        // If no rule matches, orElseThrow throws NoSuchElementException instead of returning an
        // empty list.
        return ((AppProfile) stream.filter(predicate).findFirst().orElseThrow()).packages;
    }

    public static final int indexOfKeyHashed(HashedArraySet set, Object key, int hash) {
        // hashes is searched by binary search, and an out-of-range index during the search is
        // reported as ConcurrentModificationException.
        int size = set.size;
        if (size == 0) {
            return -1;
        }
        int index;
        try {
            index = HashSearch.binarySearch(size, hash, set.hashes);
        } catch (IndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
        // A negative search result is returned as is; a hit whose key matches ends the search at
        // once.
        if (index < 0 || Equality.areEqual(key, set.keys[index])) {
            return index;
        }
        int end;
        // Entries with the same hash sit next to each other, so the scan runs forward and then
        // backward over that run, comparing keys.
        for (end = index + 1; end < size && set.hashes[end] == hash; end++) {
            if (Equality.areEqual(key, set.keys[end])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && set.hashes[i] == hash; i--) {
            if (Equality.areEqual(key, set.keys[i])) {
                return i;
            }
        }
        // When no key matches, end is one past the run of equal hashes, and its bitwise complement
        // is always negative. Example: hashes {3, 7, 7, 9} with an unmatched key of hash 7 stops
        // at end 3 and returns -4.
        return ~end;
    }

    public static List getVendorPackages(String brand) {
        List list;
        // Brands not listed start from an empty list, and a null brand throws NullPointerException
        // in the String switch.
        switch (brand) {
            case "Hisense":
                list = List.of("com.hisense.hitv.das", "com.hisense.platformreport", "com.hisense.logupload");
                break;
            case "Xiaomi":
                list = List.of("com.xiaomi.statistic", "com.xm.webcontent");
                break;
            case "Skyworth":
                list = List.of("com.tianci.ad", "com.skyworth.aisense");
                break;
            case "TCL":
                list = List.of("com.tcl.bi", "com.tcl.logkit", "com.tcl.esticker");
                break;
            case "Sony":
                list = List.of("com.sony.dtv.promos", "com.sony.dtv.demomode");
                break;
            case "Sharp":
                list = List.of("jp.co.sharp.av.android.analyticsservice", "jp.co.sharp.av.android.storedemoapplication");
                break;
            case "Philips":
                list = List.of("org.droidtv.candeebug", "org.droidtv.gel");
                break;
            case "Universal":
                list = List.of("fusion.android.tv.demo");
                break;
            default:
                list = Collections.EMPTY_LIST;
                break;
        }
        // The fixed list comes first and the entries from PackageLists.brandBloatware for the
        // brand follow, with duplicates removed by union.
        return union(list, (List) PackageLists.brandBloatware.getOrDefault(brand, Collections.EMPTY_LIST));
    }

    public static List union(List list, List other) {
        // LinkedHashSet keeps the first place of each element and drops repeats. List.copyOf
        // returns an unmodifiable list and throws on null elements.
        AbstractCollection collection = new LinkedHashSet<>(list);
        collection.addAll(other);
        return List.copyOf(collection);
    }

    // Loads the stored ADB key, generating and saving an encrypted one first when none exists.
    public static synchronized SigningCredentials loadOrCreateAdbKey(KeyFileStore store) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The lock on the class keeps two callers from both finding no key and each writing a
        // different one.
        byte[] keyBytes = store.readKey();
        if (keyBytes == null) {
            byte[] generated = TextFormatter.generateKeyBytes();
            try {
                // GCM is initialised without an IV, so the provider picks a fresh one, which is
                // read back with getIV.
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) store.key);
                byte[] encrypted = cipher.doFinal(generated);
                AtomicFile file = (AtomicFile) store.file;
                FileOutputStream stream = file.startWrite();
                try {
                    // The file holds the IV followed by the ciphertext with its tag; finishWrite
                    // replaces the file only after both are written.
                    stream.write(cipher.getIV());
                    stream.write(encrypted);
                    file.finishWrite(stream);
                } catch (IOException e) {
                    // On a write error failWrite discards the partial file, so the old state stays
                    // and the exception goes on.
                    file.failWrite(stream);
                    throw e;
                }
            } finally {
                // The plaintext key bytes are zeroed whether encryption and writing succeed or
                // fail.
                Arrays.fill(generated, (byte) 0);
            }
            // The key is read back through the store, and a null there raises ADB_KEY_SAVE_FAILED
            // instead of returning unsaved credentials.
            keyBytes = store.readKey();
            if (keyBytes == null) {
                throw new IOException("ADB_KEY_SAVE_FAILED");
            }
        }
        try {
            return TextFormatter.decodeCredentials(keyBytes);
        } finally {
            // The decrypted key bytes are zeroed after decoding, whether or not decodeCredentials
            // throws.
            Arrays.fill(keyBytes, (byte) 0);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns the cast to T into a no-op, so checked exceptions pass without being
        // declared. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
