/*
 * Round-trip tests for three small helpers: StringEncryptor with a byte key, UrlEncodingUtils, and
 * ExtendedFileUtils temporary directories, including deleting directories that still have files in
 * them.
 */
package com.beldetia.markush.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

/** Utilities. */
class UtilitiesTest {

    /**
     * One key serves both encrypt and decrypt; its bytes come from a fixed ASCII string encoded as
     * UTF-8.
     */
    private static final byte[] KEY = "0123456789abcdefXYZ".getBytes(StandardCharsets.UTF_8);

    @Test
    void encryptedStringDecryptsBackWithTheSameKey() throws GeneralSecurityException {
        // Non-ASCII text is used to check that the round trip keeps it intact.
        String encrypted = StringEncryptor.encrypt("Markush 東京", KEY);
        assertNotEquals("Markush 東京", encrypted);
        assertEquals("Markush 東京", StringEncryptor.decrypt(encrypted, KEY));
        // An eight-byte key makes encrypt throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> StringEncryptor.encrypt("x", new byte[8]));
    }

    @Test
    void urlEncodingRestoresTheOriginal() {
        // Form-style encoding: the space becomes + and the slash %2F.
        assertEquals("a+b%2Fc", UrlEncodingUtils.encode("a b/c"));
        // restore undoes encode, also for & and non-ASCII letters.
        assertEquals("R1 & R2/ü", UrlEncodingUtils.restore(UrlEncodingUtils.encode("R1 & R2/ü")));
    }

    @Test
    void temporaryDirectoriesAreCreatedAndDeletedWithTheirContent() throws IOException {
        // A prefix shorter than three characters falls back to "tmp".
        File dir = ExtendedFileUtils.createTempDirectory("R");
        assertTrue(dir.isDirectory());
        assertTrue(dir.getName().startsWith("tmp"));
        // A file is put inside so safeDelete has to remove contents, not just an empty folder.
        Files.writeString(new File(dir, "a.mrv").toPath(), "x");
        // safeDelete reports true once the folder and its file are gone.
        assertTrue(ExtendedFileUtils.safeDelete(dir));
        assertFalse(dir.exists());

        // The two-argument form makes a folder named by the first argument and, inside it, a
        // directory whose name starts with the second.
        File nested = ExtendedFileUtils.createTempDirectory("markush-test", "export");
        assertEquals("markush-test", nested.getParentFile().getName());
        assertTrue(nested.getName().startsWith("export"));
        // Deleting the parent removes the nested directory too.
        assertTrue(ExtendedFileUtils.safeDelete(nested.getParentFile()));
    }
}
