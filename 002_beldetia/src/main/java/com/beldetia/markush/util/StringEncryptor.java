/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, turning UTF-8 text into
 * Base64 text and back. Both directions build their cipher through initChiper from the same key
 * array, so a value decrypts only with a key whose first and last 16 bytes match the ones used to
 * encrypt it.
 */
package com.beldetia.markush.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.ArrayUtils;

public final class StringEncryptor {

    private static final String CHIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int CHIPHER_KEY_LENGTH = 16;
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    private StringEncryptor() {
    }

    public static String encrypt(String value, byte[] key) throws GeneralSecurityException {
        Cipher cipher = initChiper(key, Cipher.ENCRYPT_MODE);
        byte[] original = value.getBytes(CHARSET);
        byte[] encrypted = cipher.doFinal(original);
        return DatatypeConverter.printBase64Binary(encrypted);
    }

    public static String decrypt(String value, byte[] key) throws GeneralSecurityException {
        Cipher cipher = initChiper(key, Cipher.DECRYPT_MODE);
        byte[] encrypted = DatatypeConverter.parseBase64Binary(value);
        // A wrong key or altered ciphertext usually fails the padding check here with a
        // BadPaddingException.
        byte[] original = cipher.doFinal(encrypted);
        return new String(original, CHARSET);
    }

    /**
     * Longer keys are accepted. The AES key is the first 16 bytes, and the IV is the last 16 bytes
     * in reverse order. For example, with a 20-byte key the IV is bytes 19 down to 4.
     */
    private static Cipher initChiper(byte[] key, int mode) throws GeneralSecurityException {
        if(key.length < CHIPHER_KEY_LENGTH) {
            throw new IllegalArgumentException("Key array to short.");
        }
        SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key, CHIPHER_KEY_LENGTH), "AES");
        byte[] ivArray = key.clone();
        ArrayUtils.reverse(ivArray);
        IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOf(ivArray, CHIPHER_KEY_LENGTH));
        Cipher cipher = Cipher.getInstance(CHIPHER_TRANSFORMATION);
        cipher.init(mode, keySpec, ivSpec);
        return cipher;
    }

}
