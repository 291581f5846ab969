package com.beldetia.markush.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

/** C19: utilities. */
class UtilitiesTest {

    private static final byte[] KEY = "0123456789abcdefXYZ".getBytes(StandardCharsets.UTF_8);

    @Test
    void encryptedStringDecryptsBackWithTheSameKey() throws GeneralSecurityException {
        String encrypted = StringEncryptor.encrypt("Markush 東京", KEY);
        assertNotEquals("Markush 東京", encrypted);
        assertEquals("Markush 東京", StringEncryptor.decrypt(encrypted, KEY));
        assertThrows(IllegalArgumentException.class, () -> StringEncryptor.encrypt("x", new byte[8]));
    }

    @Test
    void urlEncodingRestoresTheOriginal() {
        assertEquals("a+b%2Fc", UrlEncodingUtils.encode("a b/c"));
        assertEquals("R1 & R2/ü", UrlEncodingUtils.restore(UrlEncodingUtils.encode("R1 & R2/ü")));
    }
}
