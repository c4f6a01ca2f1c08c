/*
 * Encrypts a string with AES-CBC under a key derived from the package name and install time, and
 * stores the IV in a private app file. encryptToFile returns the Base64 ciphertext and writes only
 * the IV to the file; decryptFromFile needs that returned string plus the same file name. Both
 * swallow every exception and return null instead. A reinstall changes the install time, and with
 * it the key, so older values no longer decrypt.
 */
package playmusic.android.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class SecureStorage {
    private static final String TAG = SecureStorage.class.getSimpleName();

    private static final byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Returns Base64 ciphertext or null on any error; the caller must store the result, since the
     * file holds only the IV.
     */
    public static String encryptToFile(Context context, String filename, String plaintext) {
        String result = null;
        try {
            SecretKey key = deriveKey(context);
            Cipher cipher = createCipher();
            // No IV is passed, so the cipher creates a fresh random one, read back below with
            // getIV.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            result = Base64.encodeToString(cipher.doFinal(plaintext.getBytes("UTF-8")), Base64.DEFAULT);

            // Private mode makes the file readable only by this app, and each call overwrites the
            // IV from the last call.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            out.write(cipher.getIV());
            out.close();
        } catch (Exception e) {
        }

        return result;
    }

    private static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * The password is "<package>@<firstInstallTime>"; with package "a.b" installed at
     * 1500000000000 it is "a.b@1500000000000".
     */
    private static SecretKey deriveKey(Context context)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        String name = context.getPackageName();
        long time = 0;
        try {
            time = context.getPackageManager().getPackageInfo(name, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String secret = TextUtils.join("@", new String[]{name, String.valueOf(time)});
        char[] pass = secret.toCharArray();
        // 1024 iterations and a 256-bit key length for the PBE derivation.
        PBEKeySpec keyspec = new PBEKeySpec(pass, SALT, 1024, 256);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory
                .getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
        return secretKeyFactory.generateSecret(keyspec);
    }

    /**
     * Returns the plaintext, or null if the file is missing, the key differs or the ciphertext is
     * bad.
     */
    public static String decryptFromFile(Context context, String filename, String encrypted) {
        String result = null;
        try {
            SecretKey key = deriveKey(context);
            Cipher cipher = createCipher();

            FileInputStream in = context.openFileInput(filename);
            // The whole file is taken as the IV, so it must be exactly the 16 bytes that
            // encryptToFile wrote.
            byte[] iv = new byte[in.available()];
            in.read(iv);
            in.close();
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // Base64.DEFAULT matches the flag used in encryptToFile, so line breaks in the stored
            // text decode correctly.
            byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            result = new String(decrypted, "UTF-8");
        } catch (Exception e) {
        }

        return result;
    }
}
