package com.beldetia.markush.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for working with files.
 */
public class ExtendedFileUtils {

    private ExtendedFileUtils() {
    }

    /**
     * Deletes a file or directory. If the deletion fails, the file or directory is
     * marked to be deleted on JVM shutdown.
     *
     * @param file the file or directory to delete
     * @return true if the file or directory was deleted, otherwise false
     * @throws IOException if marking for deletion on exit fails
     */
    public static boolean safeDelete(File file) throws IOException {
        // deleteQuietly does not throw. On failure the path is scheduled for deletion at JVM exit,
        // and false is still returned.
        boolean result = FileUtils.deleteQuietly(file);
        if (!result) {
            FileUtils.forceDeleteOnExit(file);
        }
        return result;
    }

    /**
     * Creates a temporary directory named after a freshly created and deleted temporary file.
     *
     * @param prefix the prefix string to be used in generating the file's name; must be
     * at least three characters long, uses "tmp" by default
     *
     * @return the created directory
     *
     * @throws IOException if an I/O error occurs.
     */
    public static File createTempDirectory(String prefix) throws IOException {
        // The temporary file only reserves a unique name. It is deleted before this point, so a
        // directory with that name can be created.
        File tempDir = createAndDeleteTempFile(prefix);
        if (!tempDir.mkdir()) {
            throw new IOException("Unable to create temporary directory " + tempDir);
        }

        return tempDir;
    }

    /**
     * Creates a temporary directory named after a freshly created and deleted temporary file,
     * inside a directory with the given name in the temporary file's location.
     *
     * @param parentDirName the name of the parent directory to create
     * @param prefix the prefix string to be used in generating the file's name; must be
     * at least three characters long, uses "tmp" by default
     *
     * @return the created directory
     *
     * @throws IOException if an I/O error occurs.
     */
    public static File createTempDirectory(String parentDirName, String prefix) throws IOException {
        File tempFile = createAndDeleteTempFile(prefix);
        // The directory gets the reserved file name inside parentDirName, under the temp location.
        // forceMkdir creates parentDirName if it is missing.
        File parentDir = new File(tempFile.getParentFile(), parentDirName);
        File tempDir = new File(parentDir, tempFile.getName());
        FileUtils.forceMkdir(parentDir);
        if (!tempDir.mkdir()) {
            throw new IOException("Unable to create temporary directory " + tempDir);
        }

        return tempDir;
    }

    private static File createAndDeleteTempFile(String prefix) throws IOException {
        // File.createTempFile rejects prefixes shorter than three characters, so blank or short
        // prefixes fall back to "tmp".
        String tmpPrefix = StringUtils.isBlank(prefix) || prefix.length() < 3 ? "tmp" : prefix;
        // An empty suffix gives a name with no extension, whereas a null suffix would add ".tmp".
        File tempFile = File.createTempFile(tmpPrefix, "");
        FileUtils.forceDelete(tempFile);

        return tempFile;
    }

}
