/*
 * Packs several unrelated roles into one class: the int mode records which constructor ran, and
 * each method casts the shared untyped fields owner, level, coeffs and config to the types its own
 * role expects. One role writes package change results into a JSON journal and forwards errors and
 * premium checks to the activity. Another holds 256 int coefficients with LatticeParams for
 * polynomial work: rejection sampling from SHAKE output, two butterfly transforms, pointwise
 * Montgomery products, reduction, bound checks and 3- or 4-bit packing. Other methods clone a
 * curve with new settings, handle billing override failures, or read an id from a JSON array. A
 * method used on an instance built for another role finds fields of the wrong type.
 */
package app.crypto;

import dev.tvdebloater.adbprobe.MainActivity;

import app.adb.BillingListener;
import app.adb.ChangeResult;
import app.adb.ProgressPoster;
import app.adb.OfferEligibility;
import app.ThrowHelper;
import app.curve.Curve;
import app.curve.Multiplier;
import app.digest.ShakeHash;
import app.items.Marker;
import app.keys.KeyHolder;
import app.pqc.LatticeParams;
import app.pqc.NttMath;
import app.xof.XofProvider;

import com.android.billingclient.api.BillingResults;
import com.android.billingclient.api.PurchaseClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebloatAction implements BillingListener, Marker {
    // selects which role this instance serves; the fields below are reused per role
    public final int mode;
    /**
     * Its meaning depends on the role: operation type in role 4, coordinate system in createCurve,
     * premium level in close, and fixed at 5 in role 5.
     */
    public int level;

    /**
     * Holds the role's collaborator, cast by each method: activity, curve, KeyHolder, XofProvider
     * or PurchaseClient.
     */
    public Object owner;
    /**
     * An int[256] in role 5, the package list in role 0, the endomorphism in createCurve and a
     * JSONObject array in getName.
     */
    public Object coeffs;

    /**
     * Holds the journal JSONArray, LatticeParams, Multiplier or the Runnable run by handleError,
     * depending on the role.
     */
    public Object config;

    /**
     * Leaves every other field null or zero, so callers must assign the public fields directly
     * before use.
     */
    public DebloatAction(int mode) {
        this.mode = mode;
    }

    public DebloatAction(int level, String apkPath, ArrayList packages, ArrayList extras) {
        mode = 0;
        this.level = level;
        this.owner = apkPath;
        this.coeffs = packages;
        this.config = extras;
    }

    /**
     * Role 4 keeps the operation type in level and passes the byte data through
     * OfferEligibility.cloneOrNull into config. coeffs stays null.
     */
    public DebloatAction(KeyHolder owner, int opType, byte[] data) {
        mode = 4;
        this.owner = owner;
        this.config = OfferEligibility.cloneOrNull(data);
        this.level = opType;
        this.coeffs = null;
    }

    /**
     * The new array starts all zero; owner takes params.xof so expandMask can reach the shared
     * SHAKE instance through it.
     */
    public DebloatAction(LatticeParams params) {
        mode = 5;
        this.coeffs = new int[256];
        this.config = params;
        this.owner = params.xof;
        this.level = 5;
    }

    /**
     * Writes up to bound coefficients into poly.coeffs from startIdx, trying the low nibble and
     * then the high nibble of each byte, and returns how many it wrote. eta 2 accepts nibbles
     * below 15 and maps them to 2 minus (t mod 5), eta 4 accepts nibbles below 9 and maps them to
     * 4 minus t; any other eta accepts nothing and returns 0.
     */
    public static int sampleEta(DebloatAction poly, int startIdx, int bound, byte[] randBytes, int bufLen, int eta) {
        int j, t;
        int cnt = 0;
        for (j = 0; cnt < bound && j < bufLen; j++) {
            t = randBytes[j] & 0xF;
            // For nibbles 0 to 15, t*205 >> 10 equals t/5, so i is t mod 5; e.g. t=13 gives 2665
            // >> 10 = 2 and i = 3, which eta 2 turns into -1.
            int i = t - ((t * 205 >> 10) * 5);
            if (eta == 2) {
                i = 2 - i;
            } else if (eta == 4) {
                i = 4 - t;
            }
            if (eta == 2) {
                if (t < 15) {
                    ((int[]) poly.coeffs)[startIdx + cnt] = i;
                    // Returning here leaves the high nibble unused, so exactly bound coefficients
                    // are written.
                    if (++cnt == bound) {
                        return cnt;
                    }
                }
            } else if (eta == 4 && t < 9) {
                ((int[]) poly.coeffs)[startIdx + cnt] = i;
                if (++cnt == bound) {
                    return cnt;
                }
            }
            t = (randBytes[j] & 0xFF) >> 4;
            i = t - ((t * 205 >> 10) * 5);
            if (eta == 2) {
                i = 2 - i;
            } else if (eta == 4) {
                i = 4 - t;
            }
            if (eta == 2) {
                if (t < 15) {
                    ((int[]) poly.coeffs)[startIdx + cnt] = i;
                    cnt++;
                }
            } else if (eta == 4 && t < 9) {
                ((int[]) poly.coeffs)[startIdx + cnt] = i;
                cnt++;
            }
        }
        return cnt;
    }

    public static int sampleUniform(DebloatAction poly, int startIdx, int bound, byte[] buf, int bufLen) {
        int cnt = 0;
        int pos = 0;
        // Stops once bound values are accepted or fewer than 3 bytes remain; a trailing 1 or 2
        // bytes are ignored.
        while (cnt < bound && pos + 3 <= bufLen) {
            // 23-bit little-endian candidate, kept only if below q
            int t = (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8) | ((buf[pos + 2] & 0xFF) << 16);
            // Drops the top bit of the third byte; e.g. bytes 01 00 80 give 0x800001, masked to 1.
            t &= 0x7FFFFF;
            pos += 3;
            if (t < 8380417) {
                ((int[]) poly.coeffs)[startIdx + cnt] = t;
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Builds a before/after entry for the changed package, replaces the first journal entry with
     * the same package or appends when none matches, then flushes the activity's journal store.
     */
    @Override
    public void process(ChangeResult change) throws IOException, JSONException {
        MainActivity activity = (MainActivity) owner;
        JSONArray journal = (JSONArray) config;
        JSONObject entry = new JSONObject()
                .put("package", change.packageName)
                .put("action", change.action)
                .put("result", change.result)
                .put("detail", change.detail)
                .put("before", MainActivity.packageStateToJson(activity, change.before))
                .put("after", MainActivity.packageStateToJson(activity, change.after));

        // -1 marks that no entry for this package exists yet.
        int index = -1;
        for (int i = 0; i < journal.length(); i++) {
            if (journal.optJSONObject(i).optString("package").equals(change.packageName)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            journal.put(entry);
        } else {
            journal.put(index, entry);
        }
        // The store is saved only after the journal has changed.
        activity.journal.flush();
    }

    /**
     * Packs code, result and message into a ProgressPoster and hands it to runOnUiThread so the
     * update runs on the activity's main thread.
     */
    @Override
    public void onError(int code, int result, String msg) {
        MainActivity activity = (MainActivity) owner;
        ProgressPoster poster = new ProgressPoster(0);
        poster.owner = this;
        poster.current = code;
        poster.total = result;
        poster.message = msg;
        activity.runOnUiThread(poster);
    }

    @Override
    public void close() {
        MainActivity activity = (MainActivity) owner;
        activity.requirePremium(level);
    }

    public void expandSecret(int randLen, byte[] tmpXof) {
        // Sample a polynomial with tau coefficients set to +1 or -1 and the rest 0
        byte[] buf = new byte[136];

        int idx;
        long signs = 0;
        int startIdx;
        // Absorbs the first randLen bytes of tmpXof and squeezes one 136-byte block.
        ShakeHash digest = new ShakeHash(256);
        digest.update(tmpXof, 0, randLen);
        digest.output(buf, 0, buf.length);

        // Builds a 64-bit little-endian sign word from bytes 0 to 7; each placed coefficient uses
        // and shifts out one bit.
        for (int i = 0; i < 8; i++) {
            signs = signs | ((long) (buf[i] & 0xFF)) << (8 * i);
        }
        // the first 8 bytes hold the sign bits
        idx = 8;

        int[] coeffs = (int[]) this.coeffs;
        // All coefficients are cleared so only the tau placed positions end up nonzero.
        for (int i = 0; i < 256; i++) {
            coeffs[i] = 0;
        }
        // startIdx runs from 256 - tau up to 255, placing one nonzero coefficient per outer pass.
        startIdx = 256 - ((LatticeParams) this.config).tau;
        while (startIdx < 256) {
            while (true) {
                // When the block is used up, another 136 bytes are squeezed and reading restarts
                // at index 0.
                if (idx >= buf.length) {
                    digest.output(buf, 0, buf.length);
                    idx = 0;
                }
                int i = idx + 1;
                int t = buf[idx] & 0xFF;
                // Bytes above startIdx are rejected and skipped; an accepted byte t picks a
                // position in 0 to startIdx.
                if (t <= startIdx) {
                    // Swap
                    int tmp = coeffs[startIdx];
                    // The swap moves the value already at t up to startIdx; when t equals startIdx
                    // it changes nothing.
                    coeffs[startIdx] = coeffs[t];
                    coeffs[t] = tmp;

                    // Sign bit 0 gives +1 and 1 gives 1 - 2 = -1.
                    coeffs[t] = (int) (1 - 2 * (signs & 1));
                    signs = signs >> 1;

                    startIdx += 1;
                    idx = i;
                    break;
                }
                idx = i;
            }
        }
    }

    public boolean exceedsBound(int bound) {
        int t;
        int r;
        // A bound above 1047552 reports true without looking at the coefficients.
        if (bound > 1047552) {
            return true;
        }
        int[] coeffs = (int[]) this.coeffs;
        for (r = 0; r < 256; r++) {
            // For negative c, c >> 31 is all ones, so sign is 2c and t is -c; e.g. c=-5 gives sign
            // -10 and t 5. For c >= 0, sign is 0.
            int sign = (coeffs[r] >> 31) & coeffs[r] * 2;
            t = coeffs[r] - sign;
            if (t >= bound) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a clone of the owner curve with level as coordinate system, coeffs as endomorphism
     * and config as multiplier. An unsupported system, or a clone identical to the owner, goes to
     * ThrowHelper.throwIllegalStateMessage instead.
     */
    public Curve createCurve() {
        String s;
        if (((Curve) owner).supportsCoordinateSystem(level)) {
            Curve result = ((Curve) owner).cloneCurve();
            // Setting the fields on an object identical to the owner would change the owner
            // itself, so that case is rejected.
            if (result != (Curve) owner) {
                synchronized (result) {
                    result.coordinateSystem = level;
                    result.endomorphism = coeffs;
                    result.multiplier = (Multiplier) config;
                    return result;
                }
            }
            s = "implementation returned current curve";
        } else {
            s = "unsupported coordinate system";
        }
        ThrowHelper.throwIllegalStateMessage(s);
        return null;
    }

    /**
     * Runs butterflies over block lengths 1, 2, 4 up to 128, taking negated twiddles from
     * zetas[255] down to zetas[1], storing a+b and the reduced product of (a-b) with the twiddle,
     * then scales every coefficient.
     */
    public void forwardNtt() {
        // work on a copy of the coefficients
        int t = 0;
        int[] coeffs = (int[]) this.coeffs;
        int[] copy = Arrays.copyOf(coeffs, coeffs.length);
        int k = 256;
        for (int l = 1; l < 256; l <<= 1) {
            // After the inner loop t equals start + l, so t + l jumps over the block's upper half
            // to the next block of 2l.
            for (int start = 0; start < 256; start = t + l) {
                int c = -1 * NttMath.zetas[--k];
                int start2 = start;
                for (t = start2; t < start2 + l; t++) {
                    int a = copy[t];
                    int b2 = copy[t + l];
                    copy[t] = a + b2;
                    copy[t + l] = a - b2;
                    copy[t + l] = NttMath.montgomeryReduce((long) c * copy[t + l]);
                }
            }
        }

        // multiply every coefficient by 41978 and Montgomery-reduce the product
        for (k = 0; k < 256; k++) {
            copy[k] = NttMath.montgomeryReduce(copy[k] * 41978L);
        }
        // Installs a new array, so any other reference to the old one keeps the untransformed
        // values.
        this.coeffs = copy;
    }

    /**
     * Writes each product into this.coeffs; since index i is read before it is written, this may
     * alias left or right. The long cast keeps the product from overflowing int.
     */
    public void pointwiseMul(DebloatAction left, DebloatAction right) {
        // This function performs a Montgomery multiplication:
        // the result is t2^-32 mod q for coefficients t
        for (int i = 0; i < 256; i++) {
            ((int[]) this.coeffs)[i] = NttMath.montgomeryReduce((long) ((int[]) left.coeffs)[i] * ((int[]) right.coeffs)[i]);
        }
    }

    /**
     * eta 2 packs 8 coefficients into 3 bytes (96 bytes in all); eta 4 packs 2 per byte (128
     * bytes), both from startIdx in tmp.
     */
    public void packEta(int startIdx, byte[] tmp) {
        byte[] t = new byte[8];

        LatticeParams params = (LatticeParams) this.config;

        if (params.eta == 2) {
            int[] coeffs = (int[]) this.coeffs;

            for (int l = 0; l < 32; ++l) {
                // Storing eta - c maps -2..2 to 4..0, which fits in 3 bits.
                t[0] = (byte) (params.eta - coeffs[8 * l + 0]);
                t[1] = (byte) (params.eta - coeffs[8 * l + 1]);
                t[2] = (byte) (params.eta - coeffs[8 * l + 2]);
                t[3] = (byte) (params.eta - coeffs[8 * l + 3]);
                t[4] = (byte) (params.eta - coeffs[8 * l + 4]);
                t[5] = (byte) (params.eta - coeffs[8 * l + 5]);
                t[6] = (byte) (params.eta - coeffs[8 * l + 6]);
                t[7] = (byte) (params.eta - coeffs[8 * l + 7]);

                // t0 fills bits 0-2, t1 bits 3-5 and t2's low two bits 6-7; its top bit goes to
                // bit 0 of the next byte through t[2] >> 2. The byte cast drops anything above bit
                // 7.
                tmp[startIdx + 3 * l + 0] = (byte) ((t[0] | (t[1] << 3) | (t[2] << 6)));
                // t5's low bit lands in bit 7 here and its upper two bits in the next byte via
                // t[5] >> 1.
                tmp[startIdx + 3 * l + 1] = (byte) ((t[2] >> 2) | (t[3] << 1) | (t[4] << 4) | (t[5] << 7));
                tmp[startIdx + 3 * l + 2] = (byte) ((t[5] >> 1) | (t[6] << 2) | (t[7] << 5));
            }
        } else if (params.eta == 4) {
            int[] coeffs = (int[]) this.coeffs;
            for (int l = 0; l < 128; ++l) {
                t[0] = (byte) (params.eta - coeffs[2 * l + 0]);
                t[1] = (byte) (params.eta - coeffs[2 * l + 1]);

                tmp[startIdx + l] = (byte) (t[0] | (t[1] << 4));
            }
        } else {
            throw new RuntimeException("Eta needs to be 2 or 4!");
        }
    }

    /**
     * Reverses packEta from startIdx in buffer; for an eta other than 2 or 4 the coefficients are
     * left unchanged.
     */
    public void unpackEta(int startIdx, byte[] buffer) {
        if (((LatticeParams) this.config).eta == 2) {
            int[] coeffs = (int[]) this.coeffs;
            for (int l = 0; l < 32; ++l) {
                // Masking with 7 removes any sign-extension bits that the signed byte shift brings
                // in.
                coeffs[8 * l + 0] = ((buffer[startIdx + 3 * l + 0] >> 0) & 7);
                coeffs[8 * l + 1] = ((buffer[startIdx + 3 * l + 0] >> 3) & 7);
                // Field 2 straddles bytes 0 and 1; the & 0xFF keeps the shift free of sign bits.
                coeffs[8 * l + 2] = ((((buffer[startIdx + 3 * l + 0] & 0xFF) >> 6) | ((buffer[startIdx + 3 * l + 1] & 0xFF) << 2)) & 7);
                coeffs[8 * l + 3] = ((buffer[startIdx + 3 * l + 1] >> 1) & 7);
                coeffs[8 * l + 4] = ((buffer[startIdx + 3 * l + 1] >> 4) & 7);
                coeffs[8 * l + 5] = ((((buffer[startIdx + 3 * l + 1] & 0xFF) >> 7) | ((buffer[startIdx + 3 * l + 2] & 0xFF) << 1)) & 7);
                coeffs[8 * l + 6] = ((buffer[startIdx + 3 * l + 2] >> 2) & 7);
                coeffs[8 * l + 7] = ((buffer[startIdx + 3 * l + 2] >> 5) & 7);

                coeffs[8 * l + 0] = ((LatticeParams) this.config).eta - coeffs[8 * l + 0];
                coeffs[8 * l + 1] = ((LatticeParams) this.config).eta - coeffs[8 * l + 1];
                coeffs[8 * l + 2] = ((LatticeParams) this.config).eta - coeffs[8 * l + 2];
                coeffs[8 * l + 3] = ((LatticeParams) this.config).eta - coeffs[8 * l + 3];
                coeffs[8 * l + 4] = ((LatticeParams) this.config).eta - coeffs[8 * l + 4];
                coeffs[8 * l + 5] = ((LatticeParams) this.config).eta - coeffs[8 * l + 5];
                coeffs[8 * l + 6] = ((LatticeParams) this.config).eta - coeffs[8 * l + 6];
                coeffs[8 * l + 7] = ((LatticeParams) this.config).eta - coeffs[8 * l + 7];
            }
        } else if (((LatticeParams) this.config).eta == 4) {
            int[] coeffs = (int[]) this.coeffs;
            for (int l = 0; l < 128; ++l) {
                coeffs[2 * l + 0] = ((buffer[startIdx + l] >> 0) & 0xF);
                coeffs[2 * l + 1] = ((buffer[startIdx + l] & 255) >> 4);

                coeffs[2 * l + 0] = ((LatticeParams) this.config).eta - coeffs[2 * l + 0];
                coeffs[2 * l + 1] = ((LatticeParams) this.config).eta - coeffs[2 * l + 1];
            }
        }
    }

    /**
     * Runs butterflies over block lengths 128 down to 1 with twiddles zetas[1] to zetas[255] in
     * order: the upper value is multiplied by the twiddle and reduced, then replaced by a minus it
     * while the lower becomes a plus it. No final scaling follows.
     */
    public void inverseNtt() {
        // work on a copy of the coefficients
        int[] coeffs = (int[]) this.coeffs;
        int[] copy = Arrays.copyOf(coeffs, coeffs.length);

        int k = 0;
        int s = 0;
        for (int l = 128; l > 0; l >>>= 1) {
            // After the inner loop s equals start + l, so l + s skips the block's upper half.
            for (int start = 0; start < 256; start = l + s) {
                int z = NttMath.zetas[++k];
                for (s = start; s < start + l; s++) {
                    int b3 = NttMath.montgomeryReduce((long) z * copy[s + l]);
                    copy[s + l] = copy[s] - b3;
                    copy[s] = copy[s] + b3;
                }
            }
        }
        this.coeffs = copy;
    }

    public void reduce() {
        int[] coeffs = (int[]) this.coeffs;
        for (int j = 0; j < 256; j++) {
            // t is c / 2^23 rounded, and subtracting t*8380417 keeps c's residue while shrinking
            // it; e.g. 8380417 gives t = 1 and becomes 0.
            int t = (coeffs[j] + (1 << 22)) >> 23;
            coeffs[j] = coeffs[j] - t * 8380417;
        }
    }

    public void expandMask(short nonce, byte[] tmpXof) {
        // Sample a polynomial with coefficients in [-eta, eta] by rejection
        XofProvider provider = (XofProvider) owner;
        byte[] buf;
        int eta = ((LatticeParams) config).eta;
        int bufLen = 136; // SHAKE256 rate
        // eta 4 accepts 9 of 16 nibble values against 15 of 16 for eta 2, and starts with two
        // blocks (272 bytes) instead of one.
        if (eta == 2) {
            bufLen *= 1;
        } else if (eta == 4) {
            bufLen *= 2;
        } else {
            throw new RuntimeException("Wrong Dilithium Eta!");
        }

        buf = new byte[bufLen];

        // The provider's SHAKE instance is shared, so it is reset before absorbing the seed and
        // nonce.
        ShakeHash digest = (ShakeHash) provider.shake;
        digest.reset();
        digest.update(tmpXof, 0, tmpXof.length);
        // The nonce is appended little-endian; e.g. 0x0102 becomes bytes 02 01.
        byte[] nonceBytes = new byte[2];
        nonceBytes[0] = (byte) nonce;
        nonceBytes[1] = (byte) (nonce >> 8);
        digest.update(nonceBytes, 0, nonceBytes.length);
        digest.output(buf, 0, (bufLen));

        // Sample coefficients using the current buffer
        int sampled = sampleEta(this, 0, 256, buf, bufLen, eta);

        // Continue with additional squeezed blocks if needed
        while (sampled < 256) {
            // Later squeezes fill only the first 136 bytes, and sampleEta is told 136, so the
            // stale tail of a 272-byte buffer is never read.
            digest.output(buf, 0, 136);
            sampled += sampleEta(this, sampled, (256 - sampled), buf, 136, eta);
        }
    }

    /**
     * Logs a failure through the PurchaseClient with code 102 on a timeout or 95 otherwise, then
     * in both cases runs the Runnable in config.
     */
    public void handleError(Throwable throwable) {
        PurchaseClient props = (PurchaseClient) owner;
        String tag = "BillingClientTesting";
        String message;
        if (throwable instanceof TimeoutException) {
            props.logFailure(102, 28, BillingResults.ERROR);
            message = "Asynchronous call to Billing Override Service timed out.";
        } else {
            props.logFailure(95, 28, BillingResults.ERROR);
            message = "An error occurred while retrieving billing override.";
        }
        com.google.android.gms.internal.play_billing.s_2.i(tag, message, throwable);
        ((Runnable) config).run();
    }

    /**
     * Role 5 prints coefficients as "[a, b, ...]"; other roles use Object.toString.
     */
    @Override
    public String toString() {
        switch (mode) {
            case 5:
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                for (int j = 0; j < ((int[]) this.coeffs).length; j++) {
                    sb.append(((int[]) this.coeffs)[j]);
                    if (j != ((int[]) this.coeffs).length - 1) {
                        sb.append(", ");
                    }
                }
                sb.append("]");
                return sb.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Reads only element 0 of the coeffs array.
     */
    @Override
    public String getName() {
        return ((JSONObject[]) coeffs)[0].optString("id");
    }
}
