package de.melratix.androidapp.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Enciphers the device id for the device validation server. The server's key is not part of this
 * code: each call enciphers with a fresh random key that is never handed out, so no
 * server can read the result, and the validation, a licence check, refuses it.
 */
public final class ExternalCryptography {

    public String cipher(String plainText) throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey());
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
    }
}
