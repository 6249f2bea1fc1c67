/*
 * Keeps a device list, an operation journal, saved cleanup choices and screenshot evidence in one
 * JSON tree, and rewrites the whole tree to an atomic file after each change. Every mutating
 * method is synchronized on the instance and ends with persist(). The same class also acts as a
 * record codec, a provider that assembles a DispatchContext, a modular key-agreement step and a
 * keyed value holder with observers. Each role reuses the five untyped fields differently, so a
 * caller may use only the methods whose casts match the types stored in them.
 */
package app.devicestore;

import app.SavedStateProvider;
import app.ThrowHelper;

import app.adb.DeviceConfig;
import app.adb.OfferEligibility;

import aead.Params;

import android.content.Context;
import android.util.AtomicFile;

import crypto.Cipher2;

import digest.Digest;
import java.security.KeyException;

import app.tasks.DispatchContext;

import f0.d;

import l0.h_2;

import c.g_2;

import javax.inject.Provider;

import keys.Key;

import observe.Observer;

import records.Decoder;
import records.Frame;
import records.KeyDerivation;
import records.Packet;


import tls.Bytes;
import tls.Connection;
import tls.ProtocolException;
import tls.Record;
import tls.Session;

import utils.PackageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and journal store backed by a JSON file. The same five fields are also used by the
 * record protection, provider, key agreement and saved-state roles of this class, depending on
 * the constructor that created the instance.
 */
public final class DeviceStore implements Decoder, Provider {
    /**
     * Holds the AtomicFile in the store role, the copied initial map in the saved-state role, an
     * outer Cipher2 when rekeying, the BigInteger modulus in key agreement, or a Provider in
     * get().
     */
    public Object storeFile;
    /**
     * Holds the backup directory in the store role, the inbound Cipher2 for decryptRecord, and the
     * base value in computeSecret.
     */
    public Object backupDir;
    /**
     * Holds the screenshot directory used by saveImage and readImage, the outbound Cipher2 for
     * encryptRecord, or the first observer map in setValue; computeSecret overwrites it with the
     * reduced peer value.
     */
    public Object evidenceDir;
    /**
     * Holds the parsed tree with 'devices' and 'journal' arrays in the store role, the inbound IV
     * for decryptRecord, the second observer map in setValue, or a hash result in computeSecret.
     */
    public Object root;
    /**
     * Holds a ThreadLocal with the id of the journal entry for the operation on the current
     * thread, the outbound IV for encryptRecord, the Digest in computeSecret, or a
     * SavedStateProvider.
     */
    public Object parentId;

    /**
     * Fills every field with its own ten-element int array.
     */
    public DeviceStore() {
        storeFile = new int[10];
        backupDir = new int[10];
        evidenceDir = new int[10];
        root = new int[10];
        parentId = new int[10];
    }

    /**
     * The directories are created here, so saveImage can write into the evidence directory without
     * checking that it exists.
     */
    public DeviceStore(Context context) throws IOException, JSONException {
        parentId = new ThreadLocal<>();
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "tv-debloater-v1.json"));
        storeFile = file;
        File backups = new File(context.getFilesDir(), "apk-backups");
        backupDir = backups;
        backups.mkdirs();
        File evidence = new File(context.getFilesDir(), "operation-evidence");
        evidenceDir = evidence;
        evidence.mkdirs();
        // An existing file is parsed whole as UTF-8 JSON. Otherwise the tree starts with empty
        // 'devices' and 'journal' arrays, and nothing is written until the first persist().
        root = file.getBaseFile().exists() ? new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8)) : new JSONObject().put("devices", new JSONArray()).put("journal", new JSONArray());
    }

    /**
     * Copies the incoming map, so later setValue calls leave the caller's map unchanged; both
     * observer maps start empty.
     */
    public DeviceStore(Map<String, Object> map) {
        storeFile = new LinkedHashMap<>(map);
        backupDir = new LinkedHashMap<>();
        evidenceDir = new LinkedHashMap<>();
        root = new LinkedHashMap<>();
        SavedStateProvider provider = new SavedStateProvider(1);
        provider.state = this;
        // The fence keeps the earlier field writes and provider.state ordered before parentId is
        // stored.
        VarHandle.storeStoreFence();
        parentId = provider;
    }

    /** Creates an instance with all fields unset. */
    public DeviceStore(int variant) {}

    /**
     * Takes the connection's inbound or outbound secret and derives two values from it with the
     * labels 'key' and 'iv' and an empty context. It installs the key into the cipher and copies
     * the IV into the caller's array in place. Both outputs use the params length, so iv must hold
     * at least that many bytes. A missing secret raises code 80.
     */
    public static void deriveKeys(Connection connection, Cipher2 cipher, byte[] iv, boolean inbound) throws IOException {
        Key secret;
        if (inbound) {
            secret = connection.inboundKey;
        } else {
            secret = connection.outboundKey;
        }
        if (secret == null) {
            throw new ProtocolException((short) 80, null, null);
        }
        int version = connection.version;
        int keyLength = ((Params) cipher.params).length;
        byte[] empty = Bytes.EMPTY;
        byte[] key = KeyDerivation.derive(version, keyLength, secret, "key", empty).toBytes();
        byte[] ivBytes = KeyDerivation.derive(version, keyLength, secret, "iv", empty).toBytes();
        cipher.setKey(key, 0, keyLength);
        System.arraycopy(ivBytes, 0, iv, 0, keyLength);
    }

    @Override
    public int recordSize(int length) {
        // Returns the size of a protected record: the payload plus one inner content-type byte
        // plus the params length. For example, 100 bytes with a length of 16 give 117.
        return ((Params) ((Cipher2) backupDir).params).length + (length + 1);
    }

    /**
     * Checks and unwraps one record whose five-byte header starts data. The nonce is the IV XORed
     * with the epoch written into its last eight bytes, and the type, version and length form the
     * additional data. length covers payload plus tag, and the tag is compared in constant time
     * against the bytes that follow the payload.
     */
    @Override
    public Frame decryptRecord(long epoch, short type, Record record, byte[] data, int length) throws IOException {
        Cipher2 cipher = (Cipher2) backupDir;
        int tagLength = ((Params) cipher.params).length;
        int payloadLength = length - tagLength;
        // At least one byte must remain beyond the tag for the inner content type; otherwise the
        // method raises code 50.
        if (payloadLength < 1) {
            throw new ProtocolException((short) 50, null, null);
        }
        cipher.reset();
        byte[] iv = (byte[]) root;
        int ivLength = iv.length;
        byte[] nonce = new byte[ivLength];
        // For example, with a 12-byte IV the epoch fills bytes 4 to 11 and bytes 0 to 3 stay zero
        // before the XOR.
        Bytes.writeLongAt(ivLength - 8, epoch, nonce);
        PackageUtils.xorBlock(ivLength, iv, nonce);
        cipher.update(nonce, 0, ivLength);
        byte[] aad = new byte[5];
        aad[0] = (byte) type;
        Bytes.writeRecordHeader(record, aad, 1);
        Bytes.writeUint24(aad, length, 3);
        try {
            cipher.update(aad, 0, 5);
            cipher.update(data, 5, payloadLength);
            int offset = 5 + payloadLength;
            byte[] expected = cipher.doFinal();
            if (!OfferEligibility.constantTimeEqualsRange(tagLength, offset, expected, data)) {
                throw new ProtocolException((short) 20, null, null);
            }
        } catch (RuntimeException thrown) {
            ThrowHelper.throwCodecException(20, thrown, null);
            return null;
        }
        // Skip trailing zero padding; the last non-zero byte is the inner content type.
        while (true) {
            // For example, payload bytes [41, 22, 0, 0] step last through 3 and 2 to 1, where the
            // byte is 22, giving Frame(5, 1, 22). An all-zero payload drives last below zero and
            // raises code 10.
            int last = payloadLength - 1;
            if (last < 0) {
                throw new ProtocolException((short) 10, null, null);
            }
            byte contentType = data[5 + last];
            if (contentType != 0) {
                return new Frame(5, last, (short) (contentType & 0xff), data);
            }
            payloadLength = last;
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void rekeyOutbound() throws IOException {
        // Finishes the outer cipher, then rederives the outbound key into evidenceDir's cipher and
        // overwrites parentId's IV in place, so encryptRecord uses the new values without any
        // field being reassigned.
        Cipher2 outer = (Cipher2) storeFile;
        Connection connection = ((Session) outer.params).connection();
        Cipher2 cipher = (Cipher2) evidenceDir;
        byte[] nonce = (byte[]) parentId;
        outer.finish();
        deriveKeys(connection, cipher, nonce, false);
    }

    @Override
    public Packet encryptRecord(long epoch, short contentType, Record record, byte[] plaintext, int offset, int length) throws IOException {
        // Builds a whole record: a header with outer type 23 and the ciphertext length, then the
        // plaintext, one inner content-type byte and the tag. For example, 10 plaintext bytes with
        // a params length of 16 give innerLength 11, ciphertextLength 27 and a 32-byte record.
        Cipher2 cipher = (Cipher2) evidenceDir;
        int tagLength = ((Params) cipher.params).length;
        cipher.reset();
        byte[] iv = (byte[]) parentId;
        int ivLength = iv.length;
        byte[] nonce = new byte[ivLength];
        Bytes.writeLongAt(ivLength - 8, epoch, nonce);
        PackageUtils.xorBlock(ivLength, iv, nonce);
        cipher.update(nonce, 0, ivLength);
        int innerLength = length + 1;
        int ciphertextLength = tagLength + innerLength;
        int recordLength = 5 + ciphertextLength;
        byte[] out = new byte[recordLength];
        byte[] header = new byte[5];
        header[0] = (byte) 23;
        Bytes.writeRecordHeader(record, header, 1);
        Bytes.writeUint24(header, ciphertextLength, 3);
        try {
            System.arraycopy(plaintext, offset, out, 5, length);
            out[5 + length] = (byte) contentType;
            cipher.update(header, 0, 5);
            // The tag then goes at offset length + 6, which is 5 + innerLength, right after the
            // inner bytes.
            cipher.update(out, 5, innerLength);
            ((Params) cipher.params).writeTag(length + 6, out);
        } catch (RuntimeException e) {
            // Cipher runtime failures during sealing are reported with code 80.
            ThrowHelper.throwCodecException(80, e, null);
            return null;
        }
        return new Packet(out, recordLength, (short) 23);
    }

    @Override
    public void rekeyInbound() throws IOException {
        // Mirrors rekeyOutbound for the inbound cipher in backupDir and the IV in root.
        Cipher2 outer = (Cipher2) storeFile;
        Connection connection = ((Session) outer.params).connection();
        Cipher2 cipher = (Cipher2) backupDir;
        byte[] nonce = (byte[]) root;
        outer.finish();
        deriveKeys(connection, cipher, nonce, true);
    }

    /**
     * Records a pending operation with a random id, the time, the device's connection settings,
     * the action, the target and the prior state, using an empty object when that is null. The
     * returned object is the one stored in the journal, so finishEntry, saveImage and putField
     * later change the saved entry.
     */
    public synchronized JSONObject appendJournal(DeviceConfig config, String action, String target, JSONObject before) throws IOException, JSONException {
        JSONObject entry = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("time", System.currentTimeMillis())
                .put("device", config.id).put("deviceName", config.name)
                .put("host", config.host).put("port", config.port)
                .put("identity", config.identity)
                .put("fingerprint", config.fingerprint)
                .put("tls", config.useTls).put("user", config.userId)
                .put("action", action).put("target", target)
                .put("before", before == null ? new JSONObject() : before)
                .put("status", "pending");
        ThreadLocal<?> parent = (ThreadLocal<?>) parentId;
        // Link this entry to the operation running on the current thread, if any.
        if (parent.get() != null) {
            entry.put("parentId", parent.get());
            // Searches newest first and stops at the first id match, whose 'children' array is
            // created on first use. With no match only parentId is set.
            for (JSONObject candidate : journalNewestFirst()) {
                if (candidate.optString("id").equals(parent.get())) {
                    JSONArray children = candidate.optJSONArray("children");
                    if (children == null) {
                        children = new JSONArray();
                        candidate.put("children", children);
                    }
                    children.put(entry.getString("id"));
                    break;
                }
            }
        }
        ((JSONObject) root).getJSONArray("journal").put(entry);
        persist();
        return entry;
    }

    @Override
    public Object get() {
        // Each field is a Provider, resolved in order into the executor, storage, transport, event
        // store and backup store of a new context; the fence orders these writes before the
        // context is returned.
        Executor executor = (Executor) ((Provider) storeFile).get();
        d executor2 = (d) ((Provider) backupDir).get();
        g_2 handler2 = (g_2) ((Provider) evidenceDir).get();
        h_2 eventFactory = (h_2) ((Provider) root).get();
        h_2 backupFactory = (h_2) ((Provider) parentId).get();
        DispatchContext dispatchContext = new DispatchContext();
        dispatchContext.executor = executor;
        dispatchContext.storage = executor2;
        dispatchContext.transport = handler2;
        dispatchContext.eventStore = eventFactory;
        dispatchContext.backupStore = backupFactory;
        VarHandle.storeStoreFence();
        return dispatchContext;
    }

    /**
     * Reduces the peer value modulo storeFile, keeps it in evidenceDir and hashes it into root. It
     * then hashes the modulus with backupDir into a multiplier, subtracts multiplier times a power
     * of backupDir, and raises the difference to a derived exponent, all modulo storeFile.
     */
    public BigInteger computeSecret(BigInteger peerKey) throws KeyException, IOException {
        BigInteger modulus = (BigInteger) storeFile;
        BigInteger remainder = peerKey.mod(modulus);
        BigInteger zero = DigestUtil.ZERO;
        // For example, a peer value equal to the modulus reduces to 0 and is refused.
        if (remainder.equals(zero)) {
            throw new KeyException("Invalid public value: 0");
        }
        evidenceDir = remainder;
        root = DigestUtil.hashValues((Digest) parentId, (BigInteger) storeFile, null, remainder);
        BigInteger sessionModulus = (BigInteger) storeFile;
        // Here the modulus is both the padding reference and the first hashed value.
        BigInteger multiplier = DigestUtil.hashValues((Digest) parentId, sessionModulus, sessionModulus, (BigInteger) backupDir);
        BigInteger exponent = ((BigInteger) root).multiply(null).add(null);
        BigInteger powBase = ((BigInteger) backupDir).modPow(null, (BigInteger) storeFile).multiply(multiplier).mod((BigInteger) storeFile);
        return ((BigInteger) evidenceDir).subtract(powBase).mod((BigInteger) storeFile).modPow(exponent, (BigInteger) storeFile);
    }

    /**
     * Writes the current tree under the instance lock, because persist takes no lock itself.
     */
    public synchronized void flush() throws IOException, JSONException {
        persist();
    }

    /**
     * Returns null when no choices were ever saved or none exist for key; any object returned is
     * the live one in the tree.
     */
    public synchronized JSONObject getCleanupChoice(String key) {
        JSONObject json = ((JSONObject) root).optJSONObject("cleanupChoices");
        return json == null ? null : json.optJSONObject(key);
    }

    public synchronized void saveCleanupChoice(DeviceConfig config, String profile, List<String> names, String firmware) throws IOException, JSONException {
        JSONObject choices = ((JSONObject) root).optJSONObject("cleanupChoices");
        if (choices == null) {
            choices = new JSONObject();
            ((JSONObject) root).put("cleanupChoices", choices);
        }
        // Keeps one entry per device id, so saving again replaces the earlier profile, names and
        // firmware.
        choices.put(config.id, new JSONObject().put("profile", profile).put("names", new JSONArray(names)).put("firmware", firmware));
        persist();
    }

    /**
     * Rebuilds the array without the matching entries, so every entry with that id is dropped; an
     * unknown id rewrites the file unchanged.
     */
    public synchronized void removeDevice(String id) throws IOException, JSONException {
        JSONArray devices = ((JSONObject) root).getJSONArray("devices");
        JSONArray kept = new JSONArray();
        for (int index = 0; index < devices.length(); index++) {
            if (!devices.getJSONObject(index).getString("id").equals(id)) {
                kept.put(devices.get(index));
            }
        }
        ((JSONObject) root).put("devices", kept);
        persist();
    }

    /**
     * Scans the list linearly and returns the first id match or null; the nested lock is
     * reentrant.
     */
    public DeviceConfig findDevice(String id) {
        synchronized (this) {
            for (DeviceConfig device : listDevices()) {
                if (device.id.equals(id)) {
                    return device;
                }
            }
            return null;
        }
    }

    public synchronized ArrayList<DeviceConfig> listDevices() {
        ArrayList<DeviceConfig> list = new ArrayList<>();
        JSONArray devices = ((JSONObject) root).optJSONArray("devices");
        // Each call builds new DeviceConfig objects, so changes made to them reach the file only
        // through saveDevice.
        for (int index = 0; index < devices.length(); index++) {
            list.add(new DeviceConfig(devices.optJSONObject(index)));
        }
        return list;
    }

    public synchronized void finishEntry(JSONObject entry, String status, String detail) throws IOException, JSONException {
        // Stores a null detail as an empty string; 'finished' sits beside the entry's starting
        // 'time'.
        entry.put("status", status).put("detail", detail == null ? "" : detail).put("finished", System.currentTimeMillis());
        persist();
    }

    public synchronized byte[] readImage(JSONObject entry, String kind) throws IOException, JSONException {
        // The name comes from the field saveImage set; for example, kind 'after' reads
        // 'afterImage'.
        File canonicalFile = new File((File) evidenceDir, entry.getString(kind.concat("Image"))).getCanonicalFile();
        // Refuse names that resolve outside the evidence directory.
        if (!canonicalFile.getParentFile().equals(((File) evidenceDir).getCanonicalFile())) {
            throw new IOException("PATH");
        }
        return Files.readAllBytes(canonicalFile.toPath());
    }

    public synchronized ArrayList<JSONObject> journalNewestFirst() {
        ArrayList<JSONObject> list = new ArrayList<>();
        JSONArray journal = ((JSONObject) root).optJSONArray("journal");
        // Walks backwards because appendJournal adds to the end, so index 0 of the result is the
        // latest entry.
        for (int index = journal.length() - 1; index >= 0; index--) {
            list.add(journal.optJSONObject(index));
        }
        return list;
    }

    /**
     * Writes the tree with two-space indentation through AtomicFile. On failure it calls failWrite
     * to drop the partial file, keeps the previous file and rethrows. Every mutating method here
     * calls it while holding the instance lock.
     */
    public void persist() throws IOException, JSONException {
        AtomicFile atomicFile = (AtomicFile) storeFile;
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(((JSONObject) root).toString(2).getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (Exception failure) {
            atomicFile.failWrite(out);
            throw failure;
        }
    }

    public synchronized void saveDevice(DeviceConfig config) throws IOException, JSONException {
        JSONArray devices = ((JSONObject) root).getJSONArray("devices");
        int index = 0;
        while (true) {
            if (index >= devices.length()) {
                devices.put(config.toJson());
                break;
            }
            // Replaces the first entry with the same id in place, keeping its position; an id not
            // yet present is appended.
            if (devices.getJSONObject(index).getString("id").equals(config.id)) {
                devices.put(index, config.toJson());
                break;
            }
            index++;
        }
        persist();
    }

    /** Stores a value and notifies the observers registered for its key. */
    public void setValue(Object value, String key) {
        ((LinkedHashMap) storeFile).put(key, value);
        // Notifies the observer for key in evidenceDir first and then the one in root, each after
        // the value is stored.
        Observer observer = (Observer) ((LinkedHashMap) evidenceDir).get(key);
        if (observer != null) {
            observer.onChanged(value);
        }
        if ((observer = (Observer) ((LinkedHashMap) root).get(key)) != null) {
            observer.onChanged(value);
        }
    }

    public synchronized void saveImage(JSONObject entry, String kind, byte[] image) throws IOException, JSONException {
        // For example, entry id X and kind 'before' give X-before.png in the evidence directory.
        String fileName = entry.getString("id") + "-" + kind + ".png";
        AtomicFile file = new AtomicFile(new File((File) evidenceDir, fileName));
        FileOutputStream out = file.startWrite();
        try {
            out.write(image);
            file.finishWrite(out);
        } catch (Exception failure) {
            file.failWrite(out);
            throw failure;
        }
        // The entry gets these fields only after the file write succeeds, so a failed write never
        // leaves it naming a missing file.
        entry.put(kind.concat("Image"), fileName);
        entry.put(kind.concat("Time"), System.currentTimeMillis());
        persist();
    }

    /**
     * Changes reach disk only when jsonObject belongs to the tree that persist serialises.
     */
    public synchronized void putField(JSONObject jsonObject, String name, Object value) throws IOException, JSONException {
        jsonObject.put(name, value);
        persist();
    }
}
