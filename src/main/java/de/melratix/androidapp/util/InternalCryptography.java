package de.melratix.androidapp.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enciphers the device id that the app keeps in its own preferences once the server has
 * validated it, and deciphers it again for the comparison at the next start. The key serves only
 * this local copy; it is no licence key and the server knows nothing of it.
 */
public final class InternalCryptography {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final SecretKeySpec KEY = new SecretKeySpec("local-prefs-key!".getBytes(UTF_8), "AES");

    private InternalCryptography() {
    }

    public static String cipher(String plainText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Undoes cipher. Text that cipher did not make throws.
     */
    public static String decipher(String cipherText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), UTF_8);
    }
}
