package app.crypto;

import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The app's ADB identity at rest: file (an AtomicFile, adb-identity.gcm) holds the 12-byte GCM IV
 * and then the AES-GCM ciphertext with its tag, sealed by key, the AndroidKeyStore wrapping key.
 * Set by ProcessParser.loadAdbIdentity; BigNumUtil.loadOrCreateAdbKey writes the file.
 */
public final class KeyFileStore {
    public Object file;
    public Object key;

    /** The unwrapped identity bytes, or null while no file exists; a file the key can't open throws. */
    public byte[] readKey() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] stored;
        try {
            stored = ((AtomicFile) file).readFully();
        } catch (FileNotFoundException e) {
            return null;
        }
        // 12 bytes of IV and a 16-byte tag at the least.
        if (stored.length < 28) throw new IOException("ADB_KEY_CORRUPT");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, (SecretKey) key, new GCMParameterSpec(128, stored, 0, 12));
        return cipher.doFinal(stored, 12, stored.length - 12);
    }
}
