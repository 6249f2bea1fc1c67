/*
 * Gathers static helpers for an ADB client on TV devices: loading an ADB identity whose stored
 * form is wrapped by an Android Keystore AES-GCM key, a cached TLS 1.3 context, readers for framed
 * input and shell-protocol results, parsing of ps output into app process rows, vendor package
 * profiles and default entries, escaping and normalising of RDN attribute values, and fixed-width
 * arithmetic on 32-bit limbs and in GF(2^128). The only shared state is the static tuning fields
 * and the cached sslContext, which the first getSslContext call fills and every later call
 * returns. The limb helpers store the least significant limb at index 0, work on 5-limb (160-bit)
 * or 12-limb values and write into caller-supplied arrays, so callers own sizing and must keep
 * outputs apart from inputs where noted. The DN helpers chain together: parseAttribute uses
 * parseDirectoryString and unescapeValue, while appendAttribute and normalizeName both go through
 * encodeValue.
 */
package app.adb;

import android.content.Context;
import android.os.Trace;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Log;

import app.ThrowHelper;
import app.adb2.BigNumUtil;
import app.crypto.AppHelpers;
import app.crypto.KeyFileStore;
import app.crypto.HelperFrame;
import app.crypto.ProductResponse;
import app.asn1.Asn1Object;
import asn1.Asn1Set;
import asn1.AttributeParseException;
import app.asn1.Asn1ObjectIdentifier;
import asn1.AttributeValue;
import asn1.RawValue;
import asn1.StringValue;
import bignum.PackageUtils;
import core.Component;
import dn.AttributeAssertion;
import dn.RdnEntry;
import hex.HexCodec;
import parsing.ParseContext;
import reflect.TypeHolder;
import strings.StringEscapes;
import textutil.SchemaRegistry;
import app.text.TextFormatter;
import textutil.TextTokenizer;
import tls.AcceptingTrustManager;
import tls.ClientKeyManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Static helpers: ADB identity and TLS setup, shell and process output parsing, vendor package profiles,
 * RDN value escaping and fixed-width limb arithmetic.
 */
public abstract class ProcessParser implements Component {
	/**
	 * Mutable static value in milliseconds, 3 seconds unless reassigned.
	 */
	public static long retryDelayMs = 3000L;

	/**
	 * Mutable static value in milliseconds, 30 seconds unless reassigned.
	 */
	public static long timeoutMs = 30000L;

	public static int maxRetries = 3;

	/**
	 * Volatile, so a write made on one thread is seen by other threads that read the flag.
	 */
	public static volatile boolean active = true;

	/**
	 * Cached SSLContext (expensive to create)
	 */
	public static SSLContext sslContext;

	/**
	 * Creates or returns cached SSLContext configured for mutual TLS.
	 */
	public static SSLContext getSslContext(final KeyFileStore wrapper) throws KeyManagementException, NoSuchAlgorithmException {
		// The first successful call decides the key material; every later call returns this same
		// context and ignores the wrapper it is passed.
		if (sslContext != null) {
			return sslContext;
		}

		sslContext = SSLContext.getInstance("TLSv1.3");
		// The client certificate and key presented during the handshake come from the wrapper,
		// through ClientKeyManager.
		final KeyManager[] km = { new ClientKeyManager(wrapper) };
		final X509TrustManager[] tm = { new AcceptingTrustManager() };
		// init must run before the context is handed out; the assignment above already happened,
		// so an exception thrown by init leaves the static field set to an uninitialised context.
		sslContext.init(km, tm, new SecureRandom());
		return sslContext;
	}

	/**
	 * Unsigned x >= y over 5 limbs; each limb is offset by Integer.MIN_VALUE so signed comparison gives unsigned order.
	 * High limb at index 4; compare limb-by-limb from most significant to least.
	 */
	public static boolean isAtLeast(final int[] x, final int[] y) {
		// Index 4 is the most significant limb, so the first limb that differs decides the result;
		// when all five limbs are equal the loop runs to its end and x >= y holds. Example: x[4] =
		// -1 (0xFFFFFFFF) becomes 0x7FFFFFFF after the bias, and y[4] = 1 becomes
		// Integer.MIN_VALUE + 1, so x is larger.
		for (int i = 4; i >= 0; --i) {
			final int xi = x[i] + Integer.MIN_VALUE;
			final int yi = y[i] + Integer.MIN_VALUE;
			if (xi < yi) {
				return false;
			}
			if (xi > yi) {
				break;
			}
		}
		return true;
	}

	/**
	 * Carry-less multiplication of two 64-bit values (low 64 bits of the product),
	 * using the bit-masking technique.
	 */
	public static long multiplyGf64(final long a, final long b) {
		// Each mask keeps every fourth bit. In an ordinary integer product of two such sparse
		// operands, the bits that belong to the carry-less product sit at positions with a fixed
		// remainder modulo 4, and the final masks below keep only those positions.
		final long mask = 0x1111111111111111L;

		final long a0 = a & mask;
		final long a1 = a & (mask << 1);
		final long a2 = a & (mask << 2);
		final long a3 = a & (mask << 3);

		final long b0 = b & mask;
		final long b1 = b & (mask << 1);
		final long b2 = b & (mask << 2);
		final long b3 = b & (mask << 3);

		// Part i holds bit positions equal to i modulo 4, so a_i * b_j lands on positions equal to
		// (i + j) modulo 4. r0 therefore collects the pairs (0,0), (1,3), (2,2) and (3,1), and r1,
		// r2 and r3 follow the same rule for remainders 1, 2 and 3.
		long r0 = (a0 * b0) ^ (a1 * b3) ^ (a2 * b2) ^ (a3 * b1);
		long r1 = (a0 * b1) ^ (a1 * b0) ^ (a2 * b3) ^ (a3 * b2);
		long r2 = (a0 * b2) ^ (a1 * b1) ^ (a2 * b0) ^ (a3 * b3);
		long r3 = (a0 * b3) ^ (a1 * b2) ^ (a2 * b1) ^ (a3 * b0);

		// Masking drops the carries that integer multiplication spread into neighbouring bit
		// positions; XOR has already cancelled them in the positions that are kept.
		r0 &= mask;
		r1 &= (mask << 1);
		r2 &= (mask << 2);
		r3 &= (mask << 3);

		return r0 | r1 | r2 | r3;
	}

	/** Check if x == 1 (multiplicative identity). */
	public static boolean isOne(final int[] x) {
		// A limb value of 1 at index 0 with all higher limbs zero is exactly the number 1; x must
		// have at least 5 elements.
		if (x[0] != 1) {
			return false;
		}
		for (int i = 1; i < 5; ++i) {
			if (x[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/** Return true if v is all zeros. */
	public static boolean isZero(final int[] v) {
		for (int i = 0; i < 5; ++i) {
			if (v[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/** Key of a process entry: user id, pid and command line joined by ':'. */
	public static String processKey(final ProcessRow item) {
		// Example: a row with user id 10057, pid 1234 and command line com.example.app gives the
		// key "10057:1234:com.example.app".
		return item.userId() + ":" + item.pid() + ":" + item.commandLine();
	}

	/** Whether any default entry matches {@code target}. */
	public static boolean anyEntryMatches(final String target) {
		// The default entries are rebuilt on every call; the comparison applied to each entry is
		// defined in ValueFilterPredicate.
		final Stream<ProductInfo> stream = buildDefaultEntries().stream();
		final ValueFilterPredicate predicate = new ValueFilterPredicate(28);
		predicate.value = target;
		return stream.anyMatch(predicate);
	}

	/**
	 * Load or generate the ADB identity key.
	 * Uses Android Keystore for key wrapping to protect the private key at rest.
	 */
	public static synchronized SigningCredentials loadAdbIdentity(final Context context)
		throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
		NoSuchPaddingException {
		
		// The Android Keystore must be loaded with a null parameter before aliases can be queried
		// or keys fetched.
		final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);

		// The no-backup directory keeps the encrypted identity out of automatic backups, so it
		// never reaches a device where the wrapping key does not exist. AtomicFile makes readers
		// see either the old or the new file, never a half-written one.
		final AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "adb-identity.gcm"));

		byte[] ciphertext = null;
		try {
			// A missing file is the first-run case and leaves ciphertext null; other read errors
			// propagate as IOException.
			ciphertext = file.readFully();
		} catch (final FileNotFoundException e) {}

		if (!ks.containsAlias("tv-adb-probe-wrap-v1")) {
			// Creating a new wrapping key here would not recover the old one, so the stored
			// identity could never be decrypted again; failing keeps the file untouched.
			if (ciphertext != null) {
				// Key was deleted but ciphertext exists - this is a fatal error
				// Cannot decrypt the existing identity without the wrapping key
				throw new IOException("ADB_KEY_WRAPPING_MISSING");
			}
			// No stored identity and no wrapping key: a fresh AES key is generated inside the
			// Keystore, usable only for GCM with no padding.
			final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		
			final KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder("tv-adb-probe-wrap-v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build();
		
				generator.init(parameterSpec);
				generator.generateKey();
		}

		// Null is passed as the password because Keystore-held keys have none; the key material
		// stays inside the Keystore and only a handle is returned.
		final SecretKey wrapKey = (SecretKey)ks.getKey("tv-adb-probe-wrap-v1", null);

		final KeyFileStore wrapper = new KeyFileStore();
		wrapper.file = file;
		wrapper.key = wrapKey;
	
		// The wrapper pairs the atomic file with the wrapping key; BigNumUtil.loadOrCreateAdbKey
		// receives both and produces the credentials.
		return BigNumUtil.loadOrCreateAdbKey(wrapper);
	}

	/**
	 * Pack a 3-bit code and three values clamped to [-127, 127] into four bytes.
	 */
	public static byte[] packBytes(final int channelCode, final int a, final int b, final int c) {
		// Only the low three bits of channelCode survive, and each value is clamped to -127..127,
		// so -128 is never produced. Example: packBytes(9, 200, -200, 5) gives {1, 127, -127, 5}.
		return new byte[] { (byte)(channelCode & 0x07), (byte)Math.max(-0x7F, Math.min(0x7F, a)), (byte)Math.max(-0x7F, Math.min(0x7F, b)), (byte)Math.max(-0x7F, Math.min(0x7F, c)) };
	}

	/** Multiply two 160-bit values: out = x * y (10 limbs). */
	public static void multiply160(final int[] x, final int[] y, final int[] out) {
		// Limbs are widened with the 0xFFFFFFFF mask so they are treated as unsigned; a plain
		// int-to-long widening would sign-extend limbs that have their top bit set.
		final long y0 = 0xFFFFFFFFL & y[0];
		final long y1 = 0xFFFFFFFFL & y[1];
		final long y2 = 0xFFFFFFFFL & y[2];
		final long y3 = 0xFFFFFFFFL & y[3];
		final long y4 = 0xFFFFFFFFL & y[4];

		// The first row, x[0] * y, writes out[0..5] outright and never reads them, so whatever out
		// held before the call does not matter.
		long z = 0xFFFFFFFFL & x[0];
		z = z * y0;
		out[0] = (int)z;

		z = (z >>> 32) + (0xFFFFFFFFL & x[0]) * y1;
		out[1] = (int)z;

		z = (z >>> 32) + (0xFFFFFFFFL & x[0]) * y2;
		out[2] = (int)z;

		z = (z >>> 32) + (0xFFFFFFFFL & x[0]) * y3;
		out[3] = (int)z;

		z = (z >>> 32) + (0xFFFFFFFFL & x[0]) * y4;
		out[4] = (int)z;

		z >>>= 32;
		out[5] = (int)z;

		// Each further row i adds x[i] * y into out[i..i+5]. Each step fits in 64 bits because
		// (2^32-1)^2 + 2 * (2^32-1) = 2^64 - 1. out needs at least 10 elements and must not share
		// storage with x or y, because limbs of out are overwritten before the same positions
		// would be read as inputs.
		for (int i = 1; i < 5; ++i) {
			long u = 0xFFFFFFFFL & x[i];
			long vv = u * y0 + (0xFFFFFFFFL & out[i]);

			out[i] = (int)vv;
			vv >>>= 32;
			vv = vv + u * y1 + (0xFFFFFFFFL & out[i + 1]);

			out[i + 1] = (int)vv;
			vv >>>= 32;
			vv = vv + u * y2 + (0xFFFFFFFFL & out[i + 2]);

			out[i + 2] = (int)vv;
			vv >>>= 32;
			vv = vv + u * y3 + (0xFFFFFFFFL & out[i + 3]);

			out[i + 3] = (int)vv;
			vv >>>= 32;
			vv = vv + u * y4 + (0xFFFFFFFFL & out[i + 4]);

			out[i + 4] = (int)vv;
			vv >>>= 32;

			// The top limb of this row is written outright; the next row will read it back as its
			// second-highest input.
			out[i + 5] = (int)vv;
		}
	}

	/** Multiply two 12-limb values into 24 limbs (Karatsuba on 6-limb halves). */
	public static void multiplyField(final int[] x, final int[] y, final int[] out) {
		// BigNumUtil.multiplyByWord receives the whole of x, y and out; the code below then fills
		// out[12..23] on its own from the upper six limbs of each operand.
		BigNumUtil.multiplyByWord(x, y, out);

		// Despite their names these hold y[6..11], the upper half of y; xSlice and xi below walk
		// x[6..11].
		final long xWord0 = 0xFFFFFFFFL & y[6];
		final long xWord1 = 0xFFFFFFFFL & y[7];
		final long xWord2 = 0xFFFFFFFFL & y[8];
		final long xWord3 = 0xFFFFFFFFL & y[9];
		final long xWord4 = 0xFFFFFFFFL & y[10];
		final long xWord5 = 0xFFFFFFFFL & y[11];

		final long xSlice = 0xFFFFFFFFL & x[6];
		// Row for x[6] alone: it writes out[12..18] without reading them, so earlier contents of
		// those limbs are discarded.
		long accum = xSlice * xWord0;

		out[12] = (int)accum;
		accum = xSlice * xWord1 + (accum >>> 32);

		out[13] = (int)accum;
		accum = xSlice * xWord2 + (accum >>> 32);

		out[14] = (int)accum;
		accum = xSlice * xWord3 + (accum >>> 32);

		out[15] = (int)accum;
		accum = xSlice * xWord4 + (accum >>> 32);

		out[16] = (int)accum;
		accum = xSlice * xWord5 + (accum >>> 32);

		out[17] = (int)accum;
		out[18] = (int)(accum >>> 32);

		// each further row of the high halves starts one limb higher
		for (int count = 1, pos = 12; count < 6; ++count, ++pos) {
			// For count = 1, pos = 12, so the x[7] row adds into out[13..19] and writes out[20]
			// outright; the last row, x[11], ends at out[23].
			final long xi = 0xFFFFFFFFL & x[6 + count];
			long sum = xi * xWord0 + (0xFFFFFFFFL & out[pos + 1]);
			out[pos + 1] = (int)sum;

			sum = xi * xWord1 + (0xFFFFFFFFL & out[pos + 2]) + (sum >>> 32);
			out[pos + 2] = (int)sum;

			sum = xi * xWord2 + (0xFFFFFFFFL & out[pos + 3]) + (sum >>> 32);
			out[pos + 3] = (int)sum;

			sum = xi * xWord3 + (0xFFFFFFFFL & out[pos + 4]) + (sum >>> 32);
			out[pos + 4] = (int)sum;

			sum = xi * xWord4 + (0xFFFFFFFFL & out[pos + 5]) + (sum >>> 32);
			out[pos + 5] = (int)sum;

			sum = xi * xWord5 + (0xFFFFFFFFL & out[pos + 6]) + (sum >>> 32);
			out[pos + 6] = (int)sum;

			out[pos + 7] = (int)(sum >>> 32);
		}

		// The helpers from BigNumUtil fold the half-products together and return carries; both
		// carries are summed into the value finally passed to PackageUtils.reduce.
		final int carryIn = BigNumUtil.addUpperHalf(out, out);
		final int carry = BigNumUtil.addWithOffset(18, 12, BigNumUtil.addWithOffset(0, 6, 0, out, out) + carryIn, out, out) + carryIn;

		int[] low = new int[6];
		int[] high = new int[6];
		// The two flags returned by conditionalSubtract are compared; when they differ the product
		// of the two six-limb results is added to out, otherwise it is subtracted, and that choice
		// is the only use of the flag.
		boolean bothLargeOrSmall = BigNumUtil.conditionalSubtract(x, x, low) != BigNumUtil.conditionalSubtract(y, y, high);

		int[] prods = new int[12];
		BigNumUtil.multiplyByWord(low, high, prods);

		// The carry accumulated from all combining steps, plus the carry of the add or subtract,
		// goes to PackageUtils.reduce together with the 24-limb length and offset 18.
		PackageUtils.reduce(24, carry + (bothLargeOrSmall ? PackageUtils.multiplyAdd(12, 6, prods, out) : PackageUtils.multiplySubtract(12, 6, prods, out)), 18, out);
	}

	/**
	 * Multiply-accumulate a 160-bit value: out += x * y over 10 limbs. Returns the carry out of the top limb.
	 * Uses 64-bit intermediates for carry propagation.
	 */
	public static int multiplyAddCarry(final int[] x, final int[] y, final int[] out) {
		final long y0 = 0xFFFFFFFFL & y[0];
		final long y1 = 0xFFFFFFFFL & y[1];
		final long y2 = 0xFFFFFFFFL & y[2];
		final long y3 = 0xFFFFFFFFL & y[3];
		final long y4 = 0xFFFFFFFFL & y[4];

		// Unlike multiply160, each row here adds into the existing contents of out, and carry
		// holds the overflow of out[i + 5] from the previous row.
		long carry = 0;
		for (int i = 0; i < 5; ++i) {
			final long xi = 0xFFFFFFFFL & x[i];

			long sum = xi * y0 + (0xFFFFFFFFL & out[i]);
			out[i] = (int)sum;

			sum = xi * y1 + (0xFFFFFFFFL & out[i + 1]) + (sum >>> 32);
			out[i + 1] = (int)sum;

			sum = xi * y2 + (0xFFFFFFFFL & out[i + 2]) + (sum >>> 32);
			out[i + 2] = (int)sum;

			sum = xi * y3 + (0xFFFFFFFFL & out[i + 3]) + (sum >>> 32);
			out[i + 3] = (int)sum;

			sum = xi * y4 + (0xFFFFFFFFL & out[i + 4]) + (sum >>> 32);
			out[i + 4] = (int)sum;

			// the previous row's carry belongs at the top limb of this row
			sum = (sum >>> 32) + (0xFFFFFFFFL & out[i + 5]) + carry;
			out[i + 5] = (int)sum;
			carry = sum >>> 32;
		}
		// Each row's final carry is at most 1, so the returned value is 0 or 1.
		return (int)carry;
	}

	/**
	 * GF(2^128) multiplication in bit-reflected form. Updates a in place.
	 */
	public static void multiplyGf128(final long[] a, final long[] b) {
		// a and b hold a 128-bit element as two longs in bit-reflected order; the reduction shifts
		// below by 1, 2 and 7 (and 63, 62, 57) match the GCM polynomial x^128 + x^7 + x^2 + x + 1.
		final long a0 = a[0];
		final long a1 = a[1];
		final long b0 = b[0];
		final long b1 = b[1];

		// Apply reverse() to handle bit-order reflection
		final long r0 = Long.reverse(a0);
		final long r1 = Long.reverse(a1);
		final long r2 = Long.reverse(b0);
		final long r3 = Long.reverse(b1);

		// multiplyGf64 returns only the low 64 bits of a carry-less product; reversing both inputs
		// and then the output yields the high half instead, so w1, w3 and t4 are the high halves
		// of the three products.
		final long w1 = Long.reverse(multiplyGf64(r0, r2));
		// Results are shifted left by one because in reflected order the 127-bit product needs one
		// extra shift to line up with the 128-bit representation.
		final long result = multiplyGf64(a0, b0) << 1;
		final long w3 = Long.reverse(multiplyGf64(r1, r3));
		final long t2 = multiplyGf64(a1, b1);
		final long t2shift = t2 << 1;
		// Karatsuba: the product of the XORed halves supplies the middle term, so three 64-bit
		// products stand in for four.
		final long t4 = Long.reverse(multiplyGf64(r0 ^ r1, r2 ^ r3));
		final long t1 = multiplyGf64(a0 ^ a1, b0 ^ b1) << 1 ^ (w3 ^ result ^ t2shift) ^ (t2 << 63 ^ t2 << 58);
		// Both words of a are computed only from the local copies taken at the start, so a and b
		// may be the same array.
		a[0] = w1 ^ (t1 >>> 7 ^ (t1 >>> 1 ^ t1 ^ t1 >>> 2));
		a[1] = t1 << 57 ^ (t1 << 63 ^ t1 << 62) ^ (t4 ^ (result ^ w1 ^ w3) ^ (t2shift ^ t2shift >>> 1 ^ t2shift >>> 2 ^ t2shift >>> 7));
	}

	/**
	 * Read the next token; {@code decode} tells whether more text must follow it.
	 */
	public static String parseDirectoryString(TextTokenizer textTokenizer, boolean decode)
	{
		String text = textTokenizer.nextToken();
		// decode = true needs text to remain after the token, as after the type before '='; decode
		// = false needs the token to end the input, as for the value. A missing token fails in
		// both cases.
		if (text != null && ((textTokenizer.position < textTokenizer.text.length()) == decode))
		{
			return text;
		}
		ThrowHelper.throwIllegalArgumentMessage("badly formatted directory string");
		return null;
	}

	/** Build a ProductInfo for uninstalling bloatware. */
	public static ProductInfo uninstallEntry(final String productId, final String tag) {
		// Packages listed under the configuration tag are merged with the vendor's packages, and
		// PackageLists.filterAndSort then produces the final list for the product.
		final List<String> packages = BigNumUtil.union(BigNumUtil.findConfig(tag), BigNumUtil.getVendorPackages(productId));
		return new ProductInfo(productId, tag, "UNINSTALL", PackageLists.filterAndSort(productId, packages));
	}

	/**
	 * Parse {@code ps} output into entries for app processes (an app UID and a package-like name).
	 */
	public static ArrayList parseProcessList(final String output) {
		// \R matches any line break. Input made only of line breaks splits to no lines and fails
		// here; an empty string splits to one empty header and fails the column check below.
		final String[] lines = output.split("\\R");
		if (lines.length == 0) {
			ThrowHelper.throwIoUnchecked("PROCESS_FORMAT");
			return null;
		}
		final String header = lines[0].trim();
		final String[] fields = header.split("\\s+");

		// scan for well-known column names (POSIX ps style)
		int userIdx = -1;
		int pidIdx = -1;
		int cmdIdx = -1;

		// If several headers match one role, the last one wins. Example: the header "USER PID PPID
		// VSZ RSS WCHAN ADDR S NAME" gives userIdx 0, pidIdx 1 and cmdIdx 8.
		for (int i = 0; i < fields.length; ++i) {
			if (fields[i].equals("USER") || fields[i].equals("UID")) {
				userIdx = i;
			}
			if (fields[i].equals("PID")) {
				pidIdx = i;
			}
			if (Set.of("ARGS", "NAME", "CMD", "COMMAND", "CMDLINE").contains(fields[i])) {
				cmdIdx = i;
			}
		}

		// All three columns are required; any other header layout is reported as PROCESS_FORMAT.
		if (userIdx < 0 || pidIdx < 0 || cmdIdx < 0) {
			ThrowHelper.throwIoUnchecked("PROCESS_FORMAT");
			return null;
		}

		final ArrayList result = new ArrayList<>();

		// skip header row
		for (int row = 1; row < lines.length; ++row) {
			final String trimmed = lines[row].trim();
			final String[] tokens = trimmed.split("\\s+");

			// Rows too short to reach every needed column, blank lines included, are skipped
			// rather than failing the parse.
			if (tokens.length <= Math.max(cmdIdx, Math.max(userIdx, pidIdx))) {
				continue;
			}

			try {
				final String userToken = tokens[userIdx];
				int resolvedProfile = -1;

				// Android ps shortens per-profile app users to "u<profile>_aNN".
				final Matcher profileMatcher = Pattern.compile("u(\\d+)_a\\d+").matcher(userToken);
				// Example: "u10_a123" gives profile 10. The pattern is compiled anew for each row.
				if (profileMatcher.matches()) {
					resolvedProfile = Integer.parseInt(profileMatcher.group(1));
				} else {
					try {
						long uid = Long.parseLong(userToken);
						// AOSP splits UIDs by per-profile ranges.
						if (uid % 100000 >= 10000) {
							// Inside an app's UID range -> this is an app process for profile N.
							resolvedProfile = (int)(uid / 100000);
						}
					} catch (Exception nfe) {
						// Not a numeric UID (e.g. "system", "radio", "media") -> ignore.
						resolvedProfile = -1;
					}
				}

				final String rawName = tokens[cmdIdx];
				// Example: "com.example.app:remote" is matched as "com.example.app", while the
				// full token is kept as the raw name.
				final String nameToken = rawName.split(":", 2)[0]; // drop any ":" suffix

				// Rows without an app profile or whose name lacks at least one dot, such as
				// "zygote", are left out.
				if (resolvedProfile < 0 || !nameToken.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) {
					continue;
				}

				final int pidValue = Integer.parseInt(tokens[pidIdx]);

				// A pid that is not an integer throws NumberFormatException, which the catch below
				// turns into silently skipping the row.
				result.add(new ProcessRow(pidValue, resolvedProfile, nameToken, rawName, -1001));
			} catch (Exception ignore) {}
		}
		return result;
	}

	/**
	 * Read an input frame: 4-byte magic, 1-byte type, 4-byte payload length (big-endian), payload.
	 * Length is bounded to 64 KiB so a corrupt stream can't force an unbounded allocation.
	 */
	public static HelperFrame readAdbFrame(final InputStream in) throws IOException {
		final DataInputStream dis = new DataInputStream(in);
		// The stream is read as big-endian fields; a wrong four-byte marker fails before anything
		// else is read.
		if (dis.readInt() != 0x54444931) {
			ThrowHelper.throwIoUnchecked("ADB_INPUT_MAGIC");
			return null;
		}
		final int type = dis.readUnsignedByte();
		final int length = dis.readInt();
		// Type and length are checked before allocating, so the payload buffer never exceeds 65536
		// bytes.
		if (type < 1 || type > 9 || length < 0 || length > 65536) {
			ThrowHelper.throwIoUnchecked("ADB_INPUT_FRAME");
			return null;
		}
		final byte[] payload = new byte[length];
		// readFully throws EOFException if the stream ends before the declared length.
		dis.readFully(payload);
		// Type 4 payloads must be non-empty and of even length; a 3-byte payload, for example, is
		// rejected. This check runs only after the payload has been consumed.
		if (type == 4 && (length == 0 || (length & 1) != 0)) {
			ThrowHelper.throwIoUnchecked("ADB_INPUT_PCM");
			return null;
		}
		final HelperFrame frame = new HelperFrame(4);
		frame.type = type;
		frame.payload = payload;
		return frame;
	}

	/**
	 * Read and parse an Android shell-protocol result: frames of a 1-byte channel, a 4-byte little-endian length
	 * and the payload. Captured output is capped at 64 KiB.
	 */
	public static CommandResult readShellResult(final InputStream input) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			int capturedBytes = 0;
			Integer exitCode = null;

			// Frames are read until end of stream, which is the only normal exit; the breaks below
			// go to the output-limit error.
			for (;;) {
				final int channel = input.read();
				if (channel == -1) {
					if (exitCode == null) {
						throw new EOFException("Shell ended without exit status");
					}

					final Charset utf8 = StandardCharsets.UTF_8;

					return new CommandResult(exitCode, out.toString(utf8), err.toString(utf8));
				}

				byte[] lengthBytes = input.readNBytes(4);

				if (lengthBytes.length != 4) {
					throw new EOFException("Truncated shell frame");
				}

				// The length is little-endian: bytes 10 00 00 00 give 16. Building it in a long
				// keeps lengths with the top bit set positive.
				long length = 0L;

				for (int i = 0; i < 4; i++) {
					length |= (long)(lengthBytes[i] & 0xff) << (i * 8);
				}

				// A single frame longer than 64 KiB ends the read with "Shell output limit
				// exceeded" before its payload is read.
				if (length > 65536L) {
					break;
				}

				// The running total counts every frame, the exit-status frame included, and stays
				// within int range because each added length is at most 65536.
				capturedBytes += (int)length;

				if (capturedBytes > 65536) {
					break;
				}

				// The exit status must be the last frame; this check runs before any later frame's
				// payload is read.
				if (exitCode != null) {
					ThrowHelper.throwIoUnchecked("Data after exit status");
					return null;
				}

				byte[] data = input.readNBytes((int)length);

				if (data.length != (int)length) {
					throw new EOFException("Truncated shell frame");
				}

				switch (channel) {
					case 1 -> {
						out.write(data);
					}
					case 2 -> {
						err.write(data);
					}
					case 3 -> {
						// The exit-status frame must carry exactly one byte, read as unsigned, so
						// the code is 0..255.
						if (length != 1L) {
							ThrowHelper.throwIoUnchecked("Invalid exit-status frame");
							return null;
						}
						exitCode = data[0] & 0xff;
					}
					default -> {
						ThrowHelper.throwIoUnchecked(AppHelpers.appendIndex("Unexpected shell channel: ", channel));
						return null;
					}
				}
			}

			ThrowHelper.throwIoUnchecked("Shell output limit exceeded");
			return null;
		} catch (Throwable thrown) {
			// Checked exceptions such as EOFException leave this method unchanged and undeclared;
			// sneakyThrow never returns, and the throw keyword only tells the compiler this path
			// ends.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Sets a[fromIndex..toIndex-1] to null. A null array throws even for an empty range, fromIndex
	 * >= toIndex does nothing, and no bounds are checked beyond the array's own.
	 */
	public static final void clearRange(Object[] a, int fromIndex, int toIndex) {
		if (a == null) {
			throw new NullPointerException();
		}
		for (int i = fromIndex; i < toIndex; i++) {
			a[i] = null;
		}
	}

	/** Square a 160-bit value: out = x^2 (10 limbs). Cross products are doubled by shifting. */
	public static void square160(final int[] x, final int[] out) {
		final long x0 = 0xFFFFFFFFL & x[0];
		// Squares of x[4] down to x[1] are first stored shifted right one bit into out[2..9]; the
		// cross products are then added once, and the whole sum is shifted left one bit, which
		// doubles the cross products and restores the squares.
		int k = 10;
		int c = 0;

		// squares of limbs 4..1, stored halved (shifted right by one)
		for (int i = 4;;) {
			final long v = 0xFFFFFFFFL & x[i];
			final long pp = v * v;

			// c holds the low bit of the previous, higher square; it becomes the top bit of the
			// limb just below, as halving the joined squares requires. For i = 4, k = 10 this
			// writes out[9] and out[8].
			out[k - 1] = c << 31 | (int)(pp >>> 33);
			k -= 2;
			out[k] = (int)(pp >>> 1);
			c = (int)pp;

			if (--i <= 0) {
				break;
			}
		}

		final long zz = x0 * x0;
		// The low limb of x[0]^2 is final, and its bit 32 is kept apart for out[1] because the
		// doubling shift must not move it.
		out[0] = (int)zz;

		final long x1 = 0xFFFFFFFFL & x[1];
		final long z2 = 0xFFFFFFFFL & out[2];
		// Cross products x[j] * x[0] and x[j] * x[i] are added to the halved squares; each
		// TextFormatter.multiplyAccumulate call combines a product, a carry and a stored limb, and
		// the code uses its upper 32 bits as the next carry.
		final long uu1 = x1 * x0 + (zz >>> 33 | ((c << 31) & 0xFFFFFFFFL));
		final int w1 = (int)uu1;
		// From here each out[k] is set to the partial word shifted left one with the top bit of
		// the previous word, carrying out the doubling shift one limb at a time.
		out[1] = ((int)(zz >>> 32) & 1) | w1 << 1;

		final long x2 = 0xFFFFFFFFL & x[2];
		final long z3 = 0xFFFFFFFFL & out[3];
		final int z4 = out[4];
		final long uu2 = x2 * x0 + (z2 + (uu1 >>> 32));
		final int w2 = (int)uu2;
		out[2] = w2 << 1 | w1 >>> 31;
		final long m21 = TextFormatter.multiplyAccumulate(x2, x1, uu2 >>> 32, z3);
		final long t4 = (0xFFFFFFFFL & z4) + (m21 >>> 32);

		final long x3 = 0xFFFFFFFFL & x[3];
		final long t5 = (0xFFFFFFFFL & out[5]) + (t4 >>> 32);
		final long t6 = (0xFFFFFFFFL & out[6]) + (t5 >>> 32);
		final long uu3 = x3 * x0 + (m21 & 0xFFFFFFFFL);
		final int w3 = (int)uu3;
		out[3] = w2 >>> 31 | w3 << 1;
		final long m31 = TextFormatter.multiplyAccumulate(x3, x1, uu3 >>> 32, t4 & 0xFFFFFFFFL);
		final long m32 = TextFormatter.multiplyAccumulate(x3, x2, m31 >>> 32, t5 & 0xFFFFFFFFL);
		final long t7 = t6 + (m32 >>> 32);

		final long x4 = 0xFFFFFFFFL & x[4];
		final long t8 = (0xFFFFFFFFL & out[7]) + (t7 >>> 32);
		final long t9 = (0xFFFFFFFFL & out[8]) + (t8 >>> 32);
		final long uu4 = x4 * x0 + (m31 & 0xFFFFFFFFL);
		final int w4 = (int)uu4;
		out[4] = w3 >>> 31 | w4 << 1;
		final long m41 = TextFormatter.multiplyAccumulate(x4, x1, uu4 >>> 32, m32 & 0xFFFFFFFFL);
		final long m42 = TextFormatter.multiplyAccumulate(x4, x2, m41 >>> 32, t7 & 0xFFFFFFFFL);
		final long m43 = TextFormatter.multiplyAccumulate(x4, x3, m42 >>> 32, t8 & 0xFFFFFFFFL);
		final long t10 = t9 + (m43 >>> 32);

		final int w5 = (int)m41;
		out[5] = w5 << 1 | w4 >>> 31;
		final int w6 = (int)m42;
		out[6] = w5 >>> 31 | w6 << 1;
		final int w7 = (int)m43;
		out[7] = w6 >>> 31 | w7 << 1;
		final int w8 = (int)t10;
		out[8] = w7 >>> 31 | w8 << 1;
		// The last carry is added into out[9] before the shift, so out[0..9] holds the full
		// 320-bit square; out must not share storage with x.
		out[9] = (out[9] + (int)(t10 >>> 32)) << 1 | w8 >>> 31;
	}

	/**
	 * Square a 12-limb value into 24 limbs (Karatsuba on 6-limb halves).
	 */
	public static void squareField(final int[] x, final int[] out) {
		// BigNumUtil.square receives all of x and out; the code below builds the square of the
		// upper limbs x[6..11] into out[12..23] using the same halve, add cross products, double
		// scheme as square160.
		BigNumUtil.square(x, out);

		final long x6 = 0xFFFFFFFFL & x[6];

		// squares of limbs 11..7, stored halved (shifted right by one)
		int carry = 0;
		// Starting with i = 5, z = 12, the square of x[11] goes to out[23] and out[22]; z falls by
		// two each round, so the last round, for x[7], fills out[15] and out[14].
		for (int i = 5, z = 12;;) {
			final long v = 0xFFFFFFFFL & x[i + 6];
			final long pp = v * v;

			out[z + 11] = (int)(pp >>> 33) | carry << 31;
			out[z + 10] = (int)(pp >>> 1);
			carry = (int)pp;

			if (--i <= 0) {
				break;
			}
			z -= 2;
		}

		final long prod = x6 * x6;
		// The low limb of x[6]^2 is final; bit 32 of it is restored into out[13] outside the
		// doubling shift.
		out[12] = (int)prod;

		final long x7 = 0xFFFFFFFFL & x[7];
		final long z14 = 0xFFFFFFFFL & out[14];
		final long uv13 = x7 * x6 + (((carry << 31) & 0xFFFFFFFFL) | prod >>> 33);
		final int w13 = (int)uv13;
		out[13] = w13 << 1 | ((int)(prod >>> 32) & 1);

		final long x8 = 0xFFFFFFFFL & x[8];
		final long z15 = 0xFFFFFFFFL & out[15];
		final long z16 = 0xFFFFFFFFL & out[16];
		final long uv14 = x8 * x6 + (z14 + (uv13 >>> 32));
		final int w14 = (int)uv14;
		out[14] = w14 << 1 | w13 >>> 31;
		final long m87 = TextFormatter.multiplyAccumulate(x8, x7, uv14 >>> 32, z15);
		final long t16 = z16 + (m87 >>> 32);

		final long x9 = 0xFFFFFFFFL & x[9];
		final long t17 = (0xFFFFFFFFL & out[17]) + (t16 >>> 32);
		final int z18 = out[18];
		final long uv15 = x9 * x6 + (m87 & 0xFFFFFFFFL);
		final int w15 = (int)uv15;
		out[15] = w14 >>> 31 | w15 << 1;
		final long m97 = TextFormatter.multiplyAccumulate(x9, x7, uv15 >>> 32, t16 & 0xFFFFFFFFL);
		final long m98 = TextFormatter.multiplyAccumulate(x9, x8, m97 >>> 32, t17 & 0xFFFFFFFFL);
		final long t18 = (0xFFFFFFFFL & z18) + (t17 >>> 32) + (m98 >>> 32);

		final long x10 = 0xFFFFFFFFL & x[10];
		final long t19 = (0xFFFFFFFFL & out[19]) + (t18 >>> 32);
		final long t20 = (0xFFFFFFFFL & out[20]) + (t19 >>> 32);
		final long uv16 = x10 * x6 + (m97 & 0xFFFFFFFFL);
		final int w16 = (int)uv16;
		out[16] = w16 << 1 | w15 >>> 31;
		final long m107 = TextFormatter.multiplyAccumulate(x10, x7, uv16 >>> 32, m98 & 0xFFFFFFFFL);
		final long m108 = TextFormatter.multiplyAccumulate(x10, x8, m107 >>> 32, t18 & 0xFFFFFFFFL);
		final long m109 = TextFormatter.multiplyAccumulate(x10, x9, m108 >>> 32, t19 & 0xFFFFFFFFL);
		final long t21 = t20 + (m109 >>> 32);

		final long x11 = 0xFFFFFFFFL & x[11];
		final long t22 = (0xFFFFFFFFL & out[21]) + (t21 >>> 32);
		final long t23 = (0xFFFFFFFFL & out[22]) + (t22 >>> 32);
		final long uv17 = x11 * x6 + (m107 & 0xFFFFFFFFL);
		final int w17 = (int)uv17;
		out[17] = w16 >>> 31 | w17 << 1;
		final long m117 = TextFormatter.multiplyAccumulate(x11, x7, uv17 >>> 32, m108 & 0xFFFFFFFFL);
		final long m118 = TextFormatter.multiplyAccumulate(x11, x8, m117 >>> 32, m109 & 0xFFFFFFFFL);
		final long m119 = TextFormatter.multiplyAccumulate(x11, x9, m118 >>> 32, t21 & 0xFFFFFFFFL);
		final long m1110 = TextFormatter.multiplyAccumulate(x11, x10, m119 >>> 32, t22 & 0xFFFFFFFFL);
		final long t24 = t23 + (m1110 >>> 32);

		final int w18 = (int)m117;
		out[18] = w17 >>> 31 | w18 << 1;
		final int w19 = (int)m118;
		out[19] = w18 >>> 31 | w19 << 1;
		final int w20 = (int)m119;
		out[20] = w19 >>> 31 | w20 << 1;
		final int w21 = (int)m1110;
		out[21] = w20 >>> 31 | w21 << 1;
		final int w22 = (int)t24;
		out[22] = w21 >>> 31 | w22 << 1;
		// The final carry is added into out[23] before the doubling shift, completing the upper
		// square in out[12..23].
		out[23] = (out[23] + (int)(t24 >>> 32)) << 1 | w22 >>> 31;

		// The halves are then combined with the same BigNumUtil carry steps as multiplyField.
		final int carryIn = BigNumUtil.addUpperHalf(out, out);
		final int tcCarry = BigNumUtil.addWithOffset(18, 12, BigNumUtil.addWithOffset(0, 6, 0, out, out) + carryIn, out, out) + carryIn;

		int[] dy = new int[6];
		// Only one difference is needed because both operands are x; its square is never negative,
		// so the middle correction is always subtracted and no sign flag is kept, unlike
		// multiplyField.
		BigNumUtil.conditionalSubtract(x, x, dy);
		int[] dp2 = new int[12];
		BigNumUtil.square(dy, dp2);

		PackageUtils.reduce(24, PackageUtils.multiplySubtract(12, 6, dp2, out) + tcCarry, 18, out);
	}

	/** result = a - b over 5 limbs. Returns the borrow (0 or -1). */
	public static int subtract160(final int[] a, final int[] b, final int[] result) {
		// An arithmetic shift right by 32 carries the borrow as 0 or -1 into the next limb.
		// Example: a = 0, b = 1 leaves every result limb 0xFFFFFFFF and returns -1.
		long diff = 0xFFFFFFFFL & a[0];
		diff -= 0xFFFFFFFFL & b[0];
		result[0] = (int)diff;

		diff >>= 32;
		diff += 0xFFFFFFFFL & a[1];
		diff -= 0xFFFFFFFFL & b[1];
		result[1] = (int)diff;

		diff >>= 32;
		diff += 0xFFFFFFFFL & a[2];
		diff -= 0xFFFFFFFFL & b[2];
		result[2] = (int)diff;

		diff >>= 32;
		diff += 0xFFFFFFFFL & a[3];
		diff -= 0xFFFFFFFFL & b[3];
		result[3] = (int)diff;

		diff >>= 32;
		diff += 0xFFFFFFFFL & a[4];
		diff -= 0xFFFFFFFFL & b[4];
		result[4] = (int)diff;

		diff >>= 32;
		return (int)diff;
	}

	/**
	 * Subtract in place: y -= x over 5 limbs.
	 */
	public static void subtractInPlace(final int[] x, final int[] y) {
		// No borrow is returned, so when x is larger than y the result wraps modulo 2^160.
		long diff = (0xFFFFFFFFL & y[0]) - (0xFFFFFFFFL & x[0]);
		y[0] = (int)diff;
		diff >>= 32;

		diff += (0xFFFFFFFFL & y[1]) - (0xFFFFFFFFL & x[1]);
		y[1] = (int)diff;
		diff >>= 32;

		diff += (0xFFFFFFFFL & y[2]) - (0xFFFFFFFFL & x[2]);
		y[2] = (int)diff;
		diff >>= 32;

		diff += (0xFFFFFFFFL & y[3]) - (0xFFFFFFFFL & x[3]);
		y[3] = (int)diff;
		diff >>= 32;

		diff += (0xFFFFFFFFL & y[4]) - (0xFFFFFFFFL & x[4]);
		y[4] = (int)diff;
	}

	/** Convert least-significant-first 32-bit limb array to BigInteger. */
	public static BigInteger toBigInteger(int[] lsfBytes) {
		byte[] octets = new byte[20];
		for (int i = 0; i < 5; ++i) {
			int nextLimb = lsfBytes[i];
			if (nextLimb != 0) {
				// Shift binds looser than minus, so the offset is (4 - i) * 4: limb 0 fills bytes
				// 16..19 and limb 4 bytes 0..3, giving big-endian order. Zero limbs are skipped
				// because a new array is already zero.
				int octetPos = 4 - i << 2;
				BigNumUtil.writeIntBe(octets, nextLimb, octetPos);
			}
		}
		// Signum 1 makes the 20 bytes an unsigned magnitude, so a top limb with its high bit set
		// still gives a positive number.
		return new BigInteger(1, octets);
	}

	/**
	 * Unescape an RDN attribute value string. A leading \# (hex-encoded value) is kept as is.
	 */
	public static String unescapeValue(final String valueField) {
		final int len = valueField.length();
		if (len == 0) {
			return valueField; // fast path: empty -> empty
		}

		// fast path: no backslash or quote -> only strip leading/trailing spaces
		if (valueField.indexOf('\\') < 0 && valueField.indexOf('"') < 0) {
			return valueField.trim();
		}

		final StringBuilder buf = new StringBuilder(len);
		int i = 0;

		// keep a leading \# (hex-encoded value)
		if (valueField.charAt(0) == '\\' && valueField.charAt(1) == '#') {
			buf.append("\\#");
			i = 2;
		}

		boolean escaped = false;
		boolean quoted = false;
		boolean nonWhiteSpaceEncountered = false;
		int lastEscaped = 0;
		char hex = 0;

		for (; i != len; i++) {
			char c = valueField.charAt(i);
			
			if (c != ' ') {
				nonWhiteSpaceEncountered = true;
			}

			if (c == '"') {
				// An unescaped quote only toggles quoted mode and is dropped; an escaped quote is
				// kept as a character.
				if (!escaped) {
					quoted = !quoted;
				} else {
					buf.append(c);
					escaped = false;
				}
				continue;
			}

			// Inside quotes a backslash is an ordinary character. lastEscaped records the buffer
			// position of the character the escape will produce, so the trailing-space trim can
			// keep it.
			if (c == '\\' && !escaped && !quoted) {
				lastEscaped = buf.length();
				escaped = true;
				continue;
			}

			// Spaces before the first non-space character are dropped; an escaped space is kept.
			if (c == ' ' && !escaped && !nonWhiteSpaceEncountered) {
				continue;
			}

			// An escaped hex digit waits for a second one and the pair becomes one char; hex == 0
			// means no digit is pending, which works because even '0' has a non-zero code.
			// Example: "a\2Cb" becomes "a,b".
			if (escaped && ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
				if (hex != 0) {
					final char d1 = (char)(hexDigitValue(hex) * 16 + hexDigitValue(c));
					buf.append(d1);
					escaped = false;
					hex = 0;
				} else {
					hex = c;
				}
			} else {
				buf.append(c);
				escaped = false;
			}
		}

		if (buf.length() > 0) {
			int end = buf.length() - 1;

			// Trailing spaces are trimmed until one is reached that an escape produced. Example:
			// "a\ " keeps its final space and gives "a ".
			while (end >= 0 && buf.charAt(end) == ' ' && lastEscaped != end) {
				buf.setLength(end);
				end = end - 1;
			}
		}

		return buf.toString();
	}

	/**
	 * Encode an attribute value for an RDN string: string values are escaped, other values become '#' and
	 * their hex-encoded encoding.
	 */
	public static String encodeValue(final AttributeValue value) {
		final StringBuilder buf = new StringBuilder();
		int start = 0;

		// RawValue is a StringValue but still takes the hex path, so its bytes are written as
		// encoded rather than as text.
		if (value instanceof StringValue && !(value instanceof RawValue)) {
			final String str = ((StringValue)value).getString();
			// A string that starts with '#' gets a backslash so it is not read back as the hex
			// form; the escape loop below then skips those two chars so the backslash is not
			// doubled.
			if (str.length() > 0 && str.charAt(0) == '#') {
				buf.append('\\');
			}
			buf.append(str);
		} else {
			try {
				buf.append('#');
				final byte[] encoded = value.toAsn1Primitive().getEncoded();
				// The '#' form is the hex encoding of the value's ASN.1 encoding; its characters
				// contain none of the special characters, so the loop below leaves it unchanged.
				buf.append(StringEscapes.fromByteArray(HexCodec.encode(encoded.length, encoded)));
			} catch (final IOException e) {
				ThrowHelper.throwIllegalArgumentMessage("Other value has no encoded form");
				return null;
			}
		}

		int end = buf.length();
		int index = (buf.length() >= 2 && buf.charAt(0) == '\\' && buf.charAt(1) == '#') ? 2 : 0;

		while (index != end) {
			switch (buf.charAt(index)) {
				case '"':
				case '\\':
				case '+':
				case ',':
				case ';':
				case '<':
				case '=':
				case '>':
					// The inserted backslash shifts the string right; index jumps past both chars
					// and end grows by one so the scan still reaches the real end. Example: "a,b"
					// becomes "a\,b".
					buf.insert(index, "\\");
					index += 2;
					++end;
					break;
				default:
					++index;
					break;
			}
		}

		// escape leading spaces
		if (buf.length() > 0) {
			// Each leading space gets a backslash and start moves past both chars. Example: "  x"
			// becomes "\ \ x".
			while (buf.length() > start && buf.charAt(start) == ' ') {
				buf.insert(start, "\\");
				start += 2;
			}
		}

		// escape trailing spaces
		for (int i = buf.length() - 1; i >= start && buf.charAt(i) == ' '; i--) {
			buf.insert(i, '\\');
		}

		return buf.toString();
	}

	/** XOR 16 bytes of {@code source}, starting at {@code offset}, into {@code block}. */
	public static void xorBlockAt(final int offset, final byte[] block, final byte[] source) {
		int i = 0;
		// Exactly 16 bytes are XORed, four per loop step; block needs 16 elements and source needs
		// offset + 16.
		do {
			block[i] ^= source[offset + i];
			block[i + 1] ^= source[offset + i + 1];
			block[i + 2] ^= source[offset + i + 2];
			block[i + 3] ^= source[offset + i + 3];
			i += 4;
		} while (i < 16);
	}

	/** XOR the first 16 bytes of {@code source} into {@code block}. */
	public static void xorBlock(final byte[] block, final byte[] source) {
		int i = 0;
		// Same fixed 16-byte XOR as xorBlockAt with the offset fixed at 0.
		do {
			block[i] ^= source[i];
			block[i + 1] ^= source[i + 1];
			block[i + 2] ^= source[i + 2];
			block[i + 3] ^= source[i + 3];
			i += 4;
		} while (i < 16);
	}

	/** out = x + y over 5 limbs. Returns carry. */
	public static int add160(final int[] x, final int[] y, final int[] out) {
		// Each step adds two unsigned limbs and the previous carry, so the carry out is 0 or 1.
		long sum = (0xFFFFFFFFL & x[0]) + (0xFFFFFFFFL & y[0]);
		out[0] = (int)sum;
		sum = (sum >>> 32) + (0xFFFFFFFFL & x[1]) + (0xFFFFFFFFL & y[1]);
		out[1] = (int)sum;
		sum = (sum >>> 32) + (0xFFFFFFFFL & x[2]) + (0xFFFFFFFFL & y[2]);
		out[2] = (int)sum;
		sum = (sum >>> 32) + (0xFFFFFFFFL & x[3]) + (0xFFFFFFFFL & y[3]);
		out[3] = (int)sum;
		sum = (sum >>> 32) + (0xFFFFFFFFL & x[4]) + (0xFFFFFFFFL & y[4]);
		out[4] = (int)sum;
		return (int)(sum >>> 32);
	}

	/** out += x + y over 5 limbs. Returns carry. */
	public static int addAll160(final int[] x, final int[] y, final int[] out) {
		// Three unsigned limbs plus a carry of at most 2 stay below 3 * 2^32, so every carry,
		// including the returned one, is 0, 1 or 2.
		long sum = (0xFFFFFFFFL & x[0]) + (0xFFFFFFFFL & y[0]) + (0xFFFFFFFFL & out[0]);
		out[0] = (int)sum;
		sum = (sum >>> 32) + (0xFFFFFFFFL & x[1]) + (0xFFFFFFFFL & y[1]) + (0xFFFFFFFFL & out[1]);
		out[1] = (int)sum;
		sum = (sum >>> 32) + (0xFFFFFFFFL & x[2]) + (0xFFFFFFFFL & y[2]) + (0xFFFFFFFFL & out[2]);
		out[2] = (int)sum;
		sum = (sum >>> 32) + (0xFFFFFFFFL & x[3]) + (0xFFFFFFFFL & y[3]) + (0xFFFFFFFFL & out[3]);
		out[3] = (int)sum;
		sum = (sum >>> 32) + (0xFFFFFFFFL & x[4]) + (0xFFFFFFFFL & y[4]) + (0xFFFFFFFFL & out[4]);
		out[4] = (int)sum;
		return (int)(sum >>> 32);
	}

	/**
	 * Parse one "type=value" part and add it as a single-valued RDN to the context's attribute list.
	 */
	public static void parseAttribute(ParseContext ctx, String part)
    {
        TextTokenizer tz = new TextTokenizer(part, '=');

        // The type must be followed by more text and the value must end the part, so a part
        // without '=' or with a second '=' is rejected by parseDirectoryString.
        String type = parseDirectoryString(tz, true);
        String name = parseDirectoryString(tz, false);

        SchemaRegistry registry = (SchemaRegistry)ctx.schema;

        // Surrounding spaces are trimmed from the type before lookup; the value's spaces are
        // handled by unescapeValue.
        Asn1ObjectIdentifier attributeType = registry.lookupAttributeType(type.trim());

        String unescaped = unescapeValue(name);

        // The unescaped text is turned into an ASN.1 value by AppHelpers.toAsn1Value, given the
        // looked-up attribute type.
        Asn1Object value = AppHelpers.toAsn1Value(attributeType, unescaped);

        Vector attributes = (Vector)ctx.attributes;
        AttributeAssertion assertion = new AttributeAssertion(attributeType, value);

        RdnEntry rdn = new RdnEntry();
        Asn1Set single = new Asn1Set(0);
        // Each call builds a set holding exactly one assertion; both element fields point at the
        // same one-element array.
        single.sortedElements = single.elements = new AttributeValue[] { assertion };
        single.cachedLength = -1;
        rdn.values = single;

		// RDNs are appended in the order the parts are parsed.
		attributes.addElement(rdn);
	}

	/**
	 * Build a ProductInfo for disabling bloatware (leaves it installed but inactive).
	 * Uses BigNumUtil.union to merge the shared list with any vendor-specific packages.
	 */
	public static ProductInfo disableEntry(final String productId) {
		// Example: productId "Sony" gives the tag "v719_basic_sony"; Locale.ROOT keeps the
		// lowercasing the same under every device locale.
		final String tag = "v719_basic_" + productId.toLowerCase(Locale.ROOT);
		return new ProductInfo(productId, tag, "DISABLE", BigNumUtil.union(List.of("com.google.android.feedback", "com.google.android.tv.bugreportsender", "com.android.egg"), BigNumUtil.getVendorPackages(productId)));
	}

	/**
	 * The vendor rules: one row per id, with its brand, device, the packages it covers, the packages acted on,
	 * the command, an optional package and an optional warning key.
	 */
	public static List<AppProfile> buildVendorRules() {
		// Both lists hold the same three packages: the packages covered and the packages acted on
		// are identical for profile 100.
		final List<String> mstarVendor = List.of("com.tcl.versionUpdateApp", "com.tcl.rc.ota", "com.tcl.ttvs");
		final List<String> compatV719Cci = List.of("com.tcl.versionUpdateApp", "com.tcl.rc.ota", "com.tcl.ttvs");

		final AppProfile p100 = new AppProfile("100", "TCL", "TCL", mstarVendor, compatV719Cci, Command.DISABLE, "", "warning_100");
		final AppProfile p101 = new AppProfile(
			"101",
			"TCL",
			"TCL",
			List.of("tv.wuaki.apptv", "au.com.stan.and", "com.eros.now", "com.graymatrix.did", "com.linecorp.linetv", "com.tcl.smartalexa", "com.tcl.gallery", "com.tcl.messagebox", "com.tcl.ttvs.messagebox", "com.tcl.notereminder", "com.iqiyi.i18n.tv", "com.android.printspooler", "com.google.android.feedback", "com.google.android.tv.bugreportsender", "com.android.providers.calendar", "com.android.providers.contacts", "com.google.android.syncadapters.calendar", "com.google.android.syncadapters.contacts", "com.tcl.exhibit"),
			List.of("com.tcl.smartalexa", "com.tcl.gallery", "com.tcl.messagebox", "com.tcl.ttvs.messagebox", "com.tcl.notereminder", "com.android.printspooler", "com.google.android.feedback", "com.google.android.tv.bugreportsender", "com.android.providers.calendar", "com.android.providers.contacts", "com.google.android.syncadapters.calendar", "com.google.android.syncadapters.contacts", "com.tcl.exhibit"),
			Command.UNINSTALL,
			"uk.co.freeview",
			""
		);
		final AppProfile p102 = new AppProfile("102", "TCL", "TCL", List.of("com.tcl.tvweishi", "com.tcl.guard"), List.of("com.tcl.tvweishi", "com.tcl.guard"), Command.UNINSTALL, "", "");
		final AppProfile p103 = new AppProfile("103", "TCL", "TCL", List.of("com.tcl.MultiScreenInteraction_TV"), List.of("com.tcl.MultiScreenInteraction_TV"), Command.UNINSTALL, "", "");
		final AppProfile p104 = new AppProfile("104", "TCL", "TCL", List.of("com.tcl.partnercustomizer", "com.tcl.partnercustomizer.resource", "com.tcl.waterfall.overseas"), List.of("com.tcl.partnercustomizer", "com.tcl.partnercustomizer.resource", "com.tcl.waterfall.overseas"), Command.UNINSTALL, "", "warning_104");
		final AppProfile p105 = new AppProfile("105", "TCL", "TCL", List.of("com.tcl.usercenter"), List.of("com.tcl.usercenter"), Command.UNINSTALL, "", "");
		final AppProfile p106 = new AppProfile("106", "TCL", "TCL", List.of("com.tcl.dashboard", "com.tcl.tv.tclhome_passive", "com.tcl.tv.tclhome_master"), List.of("com.tcl.dashboard", "com.tcl.tv.tclhome_passive", "com.tcl.tv.tclhome_master"), Command.UNINSTALL, "", "");
		final AppProfile p107 = new AppProfile("107", "TCL", "TCL", List.of("com.tcl.browser"), List.of("com.tcl.browser"), Command.UNINSTALL, "", "");
		final AppProfile p108 = new AppProfile("108", "TCL", "TCL", List.of("com.tcl.t_solo"), List.of("com.tcl.t_solo"), Command.UNINSTALL, "", "");
		final AppProfile p109 = new AppProfile("109", "TCL", "TCL", List.of("com.tcl.ui_mediaCenter"), List.of("com.tcl.ui_mediaCenter"), Command.UNINSTALL, "", "");
		final AppProfile p110 = new AppProfile("110", "TCL", "TCL", List.of("com.tcl.ocean.instructions"), List.of("com.tcl.ocean.instructions"), Command.UNINSTALL, "", "");
		final List<String> vendor121 = List.of(
			"org.droidtv.nettvrecommender",
			"com.google.android.leanbacklauncher.recommendations",
			"com.ted.android.tv",
			"ru.start.androidmobile",
			"ru.start.bamper",
			"com.android.inputmethod.pinyin",
			"org.droidtv.twittershare",
			"com.google.android.feedback",
			"io.mimi.tvapp",
			"com.tpv.nftgallery",
			"com.iqiyi.i18n.tv",
			"com.android.printspooler",
			"com.google.android.tv.bugreportsender",
			"com.android.providers.calendar",
			"com.android.providers.contacts",
			"com.google.android.syncadapters.calendar",
			"com.google.android.syncadapters.contacts"
		);
		final AppProfile p121 = new AppProfile(
			"121",
			"Philips",
			"Philips",
			vendor121,
			List.of("org.droidtv.nettvapps", "org.droidtv.nettvrecommender", "com.google.android.leanbacklauncher.recommendations", "com.google.android.feedback", "org.droidtv.twittershare", "com.android.inputmethod.pinyin", "io.mimi.tvapp", "com.tpv.nftgallery", "com.android.printspooler", "com.google.android.tv.bugreportsender", "com.android.providers.calendar", "com.android.providers.contacts", "com.google.android.syncadapters.calendar", "com.google.android.syncadapters.contacts"),
			Command.UNINSTALL,
			"org.droidtv.nettvapp",
			""
		);
		final AppProfile p122 = new AppProfile("122", "Philips", "Philips", List.of("org.droidtv.android.fitness"), List.of("org.droidtv.android.fitness"), Command.UNINSTALL, "", "");
		final AppProfile p123 = new AppProfile("123", "Philips", "Philips", List.of("org.droidtv.amazonalexa"), List.of("org.droidtv.amazonalexa"), Command.UNINSTALL, "", "");
		// This profile lists a package it covers but acts on no packages.
		final AppProfile p124 = new AppProfile("124", "Philips", "Philips", List.of("com.gameloft.android.HEP.GloftANHP"), Collections.emptyList(), Command.UNINSTALL, "", "");
		final AppProfile p125 = new AppProfile("125", "Philips", "Philips", List.of("org.droidtv.nettv.market"), List.of("org.droidtv.nettv.market"), Command.UNINSTALL, "", "");
		final AppProfile p126 = new AppProfile("126", "Philips", "Philips", List.of("org.droidtv.demome"), List.of("org.droidtv.demome"), Command.UNINSTALL, "", "");
		final AppProfile p127 = new AppProfile(
			"127",
			"Philips",
			"Philips",
			List.of("com.vewd.core.browser", "com.vewd.core.browserui", "com.opera.sdk.example"),
			List.of("com.vewd.core.browser", "com.vewd.core.browserui", "com.opera.sdk.example"),
			Command.UNINSTALL,
			"",
			""
		);
		final AppProfile p128 = new AppProfile("128", "Philips", "Philips", List.of("com.phorus.playfi.tv", "com.phorus.playfi.softap"), List.of("com.phorus.playfi.tv", "com.phorus.playfi.softap"), Command.UNINSTALL, "", "");
		final AppProfile p129 = new AppProfile("129", "Philips", "Philips", List.of("org.droidtv.aurora"), List.of("org.droidtv.aurora"), Command.UNINSTALL, "", "");
		final AppProfile p140 = new AppProfile("140", "Xiaomi", "Xiaomi", List.of("com.xiaomi.android.tvsetup.partnercustomizer"), List.of("com.xiaomi.android.tvsetup.partnercustomizer"), Command.UNINSTALL, "", "warning_140");
		final AppProfile p141 = new AppProfile(
			"141",
			"Xiaomi",
			"Xiaomi",
			List.of("com.miui.tv.analytics", "tv.alphonso.alphonso_eula", "com.google.android.feedback", "com.google.android.tv.bugreportsender", "com.android.providers.calendar", "com.android.providers.contacts", "com.google.android.syncadapters.calendar", "com.google.android.syncadapters.contacts", "com.iqiyi.i18n.tv", "com.android.printspooler"),
			List.of("com.miui.tv.analytics", "tv.alphonso.alphonso_eula", "com.google.android.feedback", "com.google.android.tv.bugreportsender", "com.android.providers.calendar", "com.android.providers.contacts", "com.google.android.syncadapters.calendar", "com.google.android.syncadapters.contacts", "com.android.printspooler"),
			Command.UNINSTALL,
			"",
			""
		);
		final AppProfile p142 = new AppProfile("142", "Xiaomi", "Xiaomi", List.of("com.mitv.tvhome.michannel"), List.of("com.mitv.tvhome.michannel"), Command.UNINSTALL, "", "");
		final AppProfile p143 = new AppProfile("143", "Xiaomi", "Xiaomi", List.of("com.mitv.tvhome.atv", "com.xiaomi.mitv.updateservice", "com.mitv.videoplayer"), List.of("com.mitv.tvhome.atv", "com.xiaomi.mitv.updateservice", "com.mitv.videoplayer"), Command.UNINSTALL, "", "");
		final AppProfile p144 = new AppProfile("144", "Xiaomi", "Xiaomi", List.of("com.google.android.tv"), List.of("com.google.android.tv"), Command.UNINSTALL, "", "");
		final AppProfile p145 = new AppProfile("145", "Xiaomi", "Xiaomi", List.of("com.mediatek.wwtv.tvcenter"), List.of("com.mediatek.wwtv.tvcenter"), Command.UNINSTALL, "", "warning_145");
		final AppProfile p146 = new AppProfile("146", "Xiaomi", "Xiaomi", List.of("com.mitv.tvhome.mitvplus"), List.of("com.mitv.tvhome.mitvplus"), Command.UNINSTALL, "", "");
		// Generic Android apps, ids 21-38.
		final AppProfile p021 = new AppProfile("21", "Android", "Android", List.of("com.google.android.youtube.tv", "com.google.android.youtube"), List.of("com.google.android.youtube.tv", "com.google.android.youtube"), Command.UNINSTALL, "", "");
		final AppProfile p022 = new AppProfile("22", "Android", "Android", List.of("com.google.android.youtube.tvmusic", "com.google.android.apps.youtube.music"), List.of("com.google.android.youtube.tvmusic", "com.google.android.apps.youtube.music"), Command.UNINSTALL, "", "");
		final AppProfile p023 = new AppProfile("23", "Android", "Android", List.of("com.google.android.youtube.tvkids", "com.google.android.apps.youtube.kids"), List.of("com.google.android.youtube.tvkids", "com.google.android.apps.youtube.kids"), Command.UNINSTALL, "", "");
		final AppProfile p024 = new AppProfile("24", "Android", "Android", List.of("com.google.android.play.games"), List.of("com.google.android.play.games"), Command.UNINSTALL, "", "");
		final AppProfile p025 = new AppProfile("25", "Android", "Android", List.of("com.google.android.videos"), List.of("com.google.android.videos"), Command.UNINSTALL, "", "");
		final AppProfile p026 = new AppProfile("26", "Android", "Android", List.of("com.google.android.music"), List.of("com.google.android.music"), Command.UNINSTALL, "", "");
		final AppProfile p027 = new AppProfile("27", "Android", "Android", List.of("com.netflix.ninja", "com.netflix.mediaclient"), List.of("com.netflix.ninja", "com.netflix.mediaclient"), Command.UNINSTALL, "", "");
		final AppProfile p028 = new AppProfile("28", "Android", "Android", List.of("com.apple.atve.androidtv.appletv"), List.of("com.apple.atve.androidtv.appletv"), Command.UNINSTALL, "", "");
		final AppProfile p029 = new AppProfile("29", "Android", "Android", List.of("com.amazon.amazonvideo.livingroom"), List.of("com.amazon.amazonvideo.livingroom"), Command.UNINSTALL, "", "");
		final AppProfile p030 = new AppProfile("30", "Android", "Android", List.of("com.disney.disneyplus"), List.of("com.disney.disneyplus"), Command.UNINSTALL, "", "");
		final AppProfile p031 = new AppProfile("31", "Android", "Android", List.of("ru.ivi.client"), List.of("ru.ivi.client"), Command.UNINSTALL, "", "");
		final AppProfile p032 = new AppProfile("32", "Android", "Android", List.of("ru.more.play", "tv.okko.androidtv"), List.of("ru.more.play", "tv.okko.androidtv"), Command.UNINSTALL, "", "");
		final AppProfile p033 = new AppProfile("33", "Android", "Android", List.of("ru.kinopoisk.tv", "ru.kinopoisk", "ru.kinopoisk.zeasn.tv", "ru.kinopoisk.yandex.tv"), List.of("ru.kinopoisk.tv", "ru.kinopoisk", "ru.kinopoisk.zeasn.tv", "ru.kinopoisk.yandex.tv"), Command.UNINSTALL, "", "");
		final AppProfile p034 = new AppProfile("34", "Android", "Android", List.of("ru.start.androidmobile"), List.of("ru.start.androidmobile"), Command.UNINSTALL, "", "");
		final AppProfile p035 = new AppProfile("35", "Android", "Android", List.of("com.vgtrk.smotrim"), List.of("com.vgtrk.smotrim"), Command.UNINSTALL, "", "");
		final AppProfile p036 = new AppProfile("36", "Android", "Android", List.of("com.ctcmediagroup.videomore"), List.of("com.ctcmediagroup.videomore"), Command.UNINSTALL, "", "");
		final AppProfile p037 = new AppProfile("37", "Android", "Android", List.of("gpm.tnt_premier"), List.of("gpm.tnt_premier"), Command.UNINSTALL, "", "");
		final AppProfile p038 = new AppProfile("38", "Android", "Android", List.of("ru.rt.video.app.tv", "ru.rt.video.app.mobile"), List.of("ru.rt.video.app.tv", "ru.rt.video.app.mobile"), Command.UNINSTALL, "", "");

		// Profiles are returned in order TCL, Philips, Xiaomi, then the generic ids 21-38; List.of
		// makes the result immutable, and each call builds new profile objects.
		return List.of(p100, p101, p102, p103, p104, p105, p106, p107, p108, p109, p110, p121, p122, p123, p124, p125, p126, p127, p128, p129, p140, p141, p142, p143, p144, p145, p146, p021, p022, p023, p024, p025, p026, p027, p028, p029, p030, p031, p032, p033, p034, p035, p036, p037, p038);
	}

	/**
	 * The default entries: uninstall entries for TCL, Philips and Xiaomi, disable entries for other brands,
	 * a minimal universal entry and device-specific disable lists.
	 */
	public static List<ProductInfo> buildDefaultEntries() {
		// Devices missing from SafetyRules.DEVICE_PACKAGES fall back to an empty list instead of
		// null.
		final Map devicePackages = SafetyRules.DEVICE_PACKAGES;
		final List none = Collections.EMPTY_LIST;
		// The list is rebuilt on every call, including the BigNumUtil and PackageLists work inside
		// uninstallEntry and disableEntry, and both anyEntryMatches and findEntry pay this cost.
		return List.of(
			uninstallEntry("TCL", "101"),
			uninstallEntry("Philips", "121"),
			uninstallEntry("Xiaomi", "141"),
			disableEntry("Sony"),
			disableEntry("Hisense"),
			disableEntry("Sharp"),
			disableEntry("Skyworth"),
			new ProductInfo("Universal", "minimal", "DISABLE", BigNumUtil.union(List.of("com.google.android.feedback", "com.google.android.tv.bugreportsender", "com.android.egg"), BigNumUtil.getVendorPackages("Universal"))),
			new ProductInfo("Google TV", "v719_cp3_basic", "DISABLE", (List)devicePackages.getOrDefault("Google TV", none)),
			new ProductInfo("NVIDIA Shield", "v719_cp3_basic", "DISABLE", (List)devicePackages.getOrDefault("NVIDIA Shield", none)),
			new ProductInfo("onn.", "v719_cp3_basic", "DISABLE", (List)devicePackages.getOrDefault("onn.", none))
		);
	}

	/**
	 * Append one RDN attribute to the distinguished-name string.
	 */
	public static void appendAttribute(StringBuilder buf, AttributeAssertion atv, Hashtable oidSymbols)
	{
		// A known short name such as a symbol from oidSymbols is preferred; otherwise the type is
		// written as its dotted object identifier.
		String sym = (String)oidSymbols.get(atv.type);

		if (sym != null)
		{
			buf.append(sym);
		}
		else
		{
			buf.append(atv.type.getId());
		}

		buf.append('=');

		// The value goes through encodeValue, so special characters are escaped and non-string
		// values appear as '#' and hex.
		buf.append(encodeValue(atv.value));
	}

	/** Begin a trace section; names longer than 127 characters are cut. */
	public static final void beginTrace(String sectionName) { Trace.beginSection(sectionName.length() > 127 ? sectionName.substring(0, 127) : sectionName); }

	/**
	 * Returns the number of significant bits in v.
	 */
	public static int bitLength(int v) {
		// Example: 5 gives 3, 0 gives 0 and any negative value gives 32.
		return 32 - Integer.numberOfLeadingZeros(v);
	}

	/**
	 * Canonical form of an attribute value: hex-encoded strings are decoded, then the value is passed through
	 * StringEscapes.unescape, escaped leading and trailing spaces are dropped and runs of spaces collapsed.
	 */
	public static String normalizeName(AttributeValue name) {
        // Starting from encodeValue means both string and non-string values are compared in the
        // same escaped textual form.
        String str = encodeValue(name);

        // a hex-encoded (#...) value is replaced by its string form if it has one
        if (str.length() > 0 && str.charAt(0) == '#')
        {
            try    {
                final byte[] encoded;
                try {
                    // Decoding starts at index 1 to skip the '#'; failures are rewrapped with a
                    // message in AttributeParseException.
                    encoded = HexCodec.INSTANCE.decode(1, str.length() - 1, str);
                } catch (Exception e) {
                    throw new AttributeParseException(1, e, "exception decoding Hex string: " + e.getMessage());
                }

                Asn1Object unprocessed = Asn1Object.fromBytes(encoded);

                // A value whose decoded form is not a string keeps its '#' hex text.
                if (unprocessed instanceof StringValue)
                {
                    str = ((StringValue)unprocessed).getString();
                }
            }
            catch (IOException e)
            {
                ThrowHelper.throwIllegalState(e, "unknown encoding in name: ");
                return null;
            }
        }

        str = StringEscapes.unescape(str);

        // Strings of 0 or 1 char cannot hold an escaped space pair, so they are returned as they
        // are.
        if (str.length() < 2)
        {
            return str;
        }

        // Skip a character when it is '\\' and next is ' ' for head and tail segments.
        int start = 0;
        int end = str.length() - 1;

		while (start < end && str.charAt(start) == '\\' && str.charAt(start + 1) == ' ') start += 2;
		while (end > start + 1 && str.charAt(end - 1) == '\\' && str.charAt(end) == ' ') end -= 2;

        if (start > 0 || end < str.length() - 1)
        {
            str = str.substring(start, end + 1);
        }

        // Runs of spaces of any length shrink to one, because p0 only moves forward when a char is
        // kept: "a   b" becomes "a b".
        if (str.indexOf("  ") < 0)
        {
            return str;
        }
        StringBuilder buf = new StringBuilder();
        char p0 = str.charAt(0);
        buf.append(p0);
		for (int i = 1; i < str.length(); ++i) {
			char c0 = str.charAt(i);
            if (!(p0 == ' ' && c0 == ' '))
            {
                buf.append(c0);
                p0 = c0;
            }
        }

		return buf.toString();
	}

	/** Validate fromIndex/toIndex/size bounds for bulk array operations. */
	public static void checkRange(int fromIndex, int toIndex, int length) {
		// Bounds are checked first, so fromIndex -1 gives IndexOutOfBoundsException even when
		// fromIndex is also greater than toIndex.
		if (fromIndex < 0 || toIndex > length) {
			throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + length);
		}
		// An empty range, fromIndex equal to toIndex, passes.
		if (fromIndex <= toIndex) {
			return;
		}
		ThrowHelper.throwIllegalArgumentMessage(TextFormatter.concatIntPair("fromIndex: ", fromIndex, " > toIndex: ", toIndex));
	}

	/**
	 * Compare two ints as unsigned via the Integer.MIN_VALUE bias.
	 */
	public static int compareUnsigned(int x, int y) {
		// Adding Integer.MIN_VALUE flips the sign bit, so signed comparison gives unsigned order.
		// Example: compareUnsigned(-1, 1) returns 1, since -1 is 0xFFFFFFFF.
		x += Integer.MIN_VALUE;
		y += Integer.MIN_VALUE;
		return x < y ? -1 : x == y ? 0 : 1;
	}

	/**
	 * Is the entry for this specific product (or is it 'Universal' and thus applies to all)?
	 */
	public static boolean appliesTo(final ProductInfo entry, final String productId) {
		// The comparison is exact and case-sensitive, so "tcl" does not match "TCL".
		return entry.id.equals("Universal") || entry.id.equals(productId);
	}

	/** Map a hex digit character to its numeric value (case-insensitive). */
	public static int hexDigitValue(final char c) {
		// Characters are not validated; unescapeValue calls this only after checking the char is a
		// hex digit.
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		return c - 'A' + 10;
	}

	/** Copy 5 ints from source to dest starting at destPos. */
	public static void copyWordsAt(int destPos, final int[] source, final int[] dest) {
		// dest must have at least destPos + 5 elements; exactly five limbs are copied and the rest
		// of source is ignored.
		dest[destPos] = source[0];
		dest[destPos + 1] = source[1];
		dest[destPos + 2] = source[2];
		dest[destPos + 3] = source[3];
		dest[destPos + 4] = source[4];
	}

	/**
	 * Log a formatted debug message under the tag "TRuntime." + {@code message}.
	 */
	public static void logDebug(final String message, final String errorMsg, final Object data) {
		// The tag is built before the check; when debug logging is off for it, String.format is
		// never called.
		final String tag = "TRuntime.".concat(message);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, String.format(errorMsg, data));
		}
	}

	/**
	 * Log an error with its exception under the tag "TRuntime." + {@code message}.
	 */
	public static void logError(final String message, final String errorMsg, final Exception e) {
		final String tag = "TRuntime.".concat(message);
		// Log.isLoggable is checked first, so nothing is logged when the error level is disabled
		// for this tag.
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, errorMsg, e);
		}
	}

	/** Check if two 160-bit values are equal (all 5 limbs). */
	public static boolean isEqual160(final int[] x, final int[] y) {
		// Comparing from the high limb down does not change the result; any single differing limb
		// makes the values unequal.
		for (int i = 4; i >= 0; --i) {
			if (x[i] != y[i]) {
				return false;
			}
		}
		return true;
	}

	/** Convert BigInteger to least-significant-first 32-bit limb array. */
	public static int[] toLimbs(BigInteger x) {
		// Negative values and values wider than 160 bits are rejected, so every accepted value
		// fits the five limbs exactly.
		if (x.signum() < 0 || x.bitLength() > 160) {
			throw new IllegalArgumentException();
		}
		int[] limbs = new int[5];
		for (int i = 0; i < 5; ++i) {
			// intValue keeps the low 32 bits. Example: 2^32 + 5 gives [5, 1, 0, 0, 0].
			limbs[i] = x.intValue();
			x = x.shiftRight(32);
		}
		return limbs;
	}

	/**
	 * Pack to 11 bytes: a 16-bit little-endian mode, a count (8 if outside 0..7), and four values clamped to
	 * [-1, 1] as little-endian 16-bit fixed point (non-finite values count as 0).
	 */
	public static byte[] packParams(int mode, int count, float value0, float value1, float value2, float value3) {
		final byte[] out = new byte[11];
		// The mode is written low byte first: 0x0102 gives out[0] = 0x02 and out[1] = 0x01.
		out[0] = (byte)mode;
		out[1] = (byte)(mode >>> 8);
		// Counts outside 0..7, such as 9 or -1, become 8.
		out[2] = (byte)((count >= 0 && count < 8) ? count : 8);
		final float[] coefs = { value0, value1, value2, value3 };
		for (int i = 0; i < 4; i++) {
			float c = coefs[i];
			// NaN and infinities become 0 before clamping, so the Math.max and Math.min calls only
			// ever see finite values.
			if (!Float.isFinite(c)) {
				c = 0f;
			}
			c = Math.max(-1.0f, Math.min(1.0f, c));
			// Scaled by 32767 and rounded: 0.5 gives 16384, stored as 0x00, 0x40; -1 gives -32767,
			// stored as 0x01, 0x80.
			final int v = Math.round(c * 32767.0f);
			out[3 + i * 2] = (byte)v;
			out[4 + i * 2] = (byte)(v >>> 8);
		}
		return out;
	}

	/**
	 * Find the default entry matching {@code id}; throws if none does.
	 */
	@SneakyThrows
	public static ProductInfo findEntry(final String id) {
		final Stream<ProductInfo> stream = buildDefaultEntries().stream();
		final ValueFilterPredicate predicate = new ValueFilterPredicate(29);
		predicate.value = id;
		// When no entry matches, ProfileChangedSupplier supplies the exception to throw;
		// @SneakyThrows lets a checked exception pass without being declared.
		return (ProductInfo) stream.filter(predicate).findFirst().orElseThrow(new ProfileChangedSupplier(2));
	}

	/** Return the lowest bit of the lowest limb. */
	public static int isOdd(final int[] x) {
		// Returns 0 or 1 rather than a boolean, so callers can use it directly in arithmetic.
		return x[0] & 1;
	}

	/** Get wrapper version of a primitive type class. */
	public static final Class<?> toWrapperClass(final TypeHolder holder) {
		final Class<?> cls = holder.javaClass;
		// Non-primitive classes are returned unchanged; a primitive maps to its wrapper, so
		// int.class gives Integer.class and void.class gives Void.class.
		if (cls.isPrimitive()) {
			switch (cls.getName()) {
				case "byte" -> {
					return Byte.class;
				}
				case "boolean" -> {
					return Boolean.class;
				}
				case "char" -> {
					return Character.class;
				}
				case "short" -> {
					return Short.class;
				}
				case "int" -> {
					return Integer.class;
				}
				case "long" -> {
					return Long.class;
				}
				case "float" -> {
					return Float.class;
				}
				case "double" -> {
					return Double.class;
				}
				case "void" -> {
					return Void.class;
				}
			}
		}
		return cls;
	}

	/** Rethrow any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// Generic erasure makes the cast unchecked, so the original throwable is rethrown as it is
		// even when it is a checked exception; the declared return type lets callers write throw
		// sneakyThrow(t).
		throw (T)thrown;
	}
}
