package com.beldetia.markush.dictionary;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import com.beldetia.markush.util.MoleculeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Defines the supported dictionaries. Provides easy access to their IO operations.
 */
public enum Dictionary {

    // Import
    COMPOUND(
            "compound_dictionary.cxsmiles",
            "CompoundDictionary.smi",
            true,
            false
    ),
    /**
     * User dictionaries are created empty on install instead of being copied from the bundled
     * resources, and only user dictionaries accept writes.
     */
    USER_COMPOUND(
            "user_compound_dictionary.cxsmiles",
            "UserCompoundDictionary.smi",
            true,
            true
    ),
    FRAGMENT(
            "fragment_dictionary.cxsmiles",
            "FragmentDictionary.smi",
            true,
            false
    ),
    USER_FRAGMENT(
            "user_fragment_dictionary.cxsmiles",
            "UserFragmentDictionary.smi",
            true,
            true
    ),

    // Export
    EXPORT_FRAGMENT(
            "fragment_dictionary.cxsmiles",
            null,
            false,
            false
    ),
    /**
     * This shares its file name with USER_FRAGMENT but lives under the export directory, so the
     * two are separate files.
     */
    EXPORT_USER_FRAGMENT(
            "user_fragment_dictionary.cxsmiles",
            null,
            false,
            true
    ),

    /**
     * This is a writable file under the export directory with no legacy name to migrate.
     */
    TEST(
            "temp_test_dictionary.cxsmiles",
            null,
            false,
            true
    );

    /** The recognized dictionary name in importer which forces image generation. */
    private static final String FORCED_IMAGE_NAME = "IMAGE";
    /**
     * Import and export dictionaries are kept in separate subfolders of the dot directory, chosen
     * by importDictionary.
     */
    private static final String IMPORT_DICTIONARY_INSTALL_DIR = "ChemCurator";
    private static final String EXPORT_DICTIONARY_INSTALL_DIR = "MarkushEditor";

    /** The name of the dictionary file, relative to the installation folder. */
    private final String fileName;
    /** The old name of the dictionary file if supported, relative to the installation folder. */
    private final String oldFileName;
    /**
     * Import dictionaries are signaled by their installation directory
     * and the resource folder they are installed from.
     */
    private final boolean importDictionary;
    /**
     * User dictionaries are not copied from the bundled resources and
     * are the only ones that can be written.
     */
    private final boolean userDictionary;

    Dictionary(String fileName, String oldFileName, boolean importDictionary, boolean userDictionary) {
        this.fileName = fileName;
        this.oldFileName = oldFileName;
        this.importDictionary = importDictionary;
        this.userDictionary = userDictionary;
    }

    public boolean isImportDictionary() {return importDictionary;}

    public boolean isUserDictionary() {return userDictionary;}

    /**
     * Returns the installation directory.
     * @return May not exists (if called before instalation).
     */
    private File getInstallDir() {
        final String dirName = importDictionary ? IMPORT_DICTIONARY_INSTALL_DIR : EXPORT_DICTIONARY_INSTALL_DIR;
        return new File(DotfileUtil.getDotDir(), dirName);
    }

    /**
     * Returns the (potentially non-existing) full path to the installed dictionary.
     * @return The full path to the installed dictionary.
     */
    public File getInstalledFile() { return new File(getInstallDir(), fileName); }

    /**
     * Assures that the dictionary is installed and the user dictionary folder exists.
     * @throws IOException In case of file system error.
     */
    public void install() throws IOException {
        File installedFile = getInstalledFile();
        // The parent folder must exist before the legacy move or the createNewFile/copy below. The
        // mkdirs result is ignored, so a failure only shows up in those later calls.
        installedFile.getParentFile().mkdirs();
        // unify older installations
        if (oldFileName != null) {
            File oldFile = new File(getInstallDir(), oldFileName);
            // A legacy file is moved only when no current file exists. Otherwise it is deleted and
            // its content is dropped.
            if (oldFile.isFile()) {
                if (!installedFile.exists()) {
                    FileUtils.moveFile(oldFile, installedFile);
                } else {
                    oldFile.delete();
                }
            }
        }
        // createNewFile leaves an existing file untouched, so user entries survive repeated
        // installs.
        if (userDictionary) {
            //leave user management of user dictionaries
            installedFile.createNewFile();
        } else {
            // The resource path is relative to this class's package. System dictionaries are
            // copied on every install, overwriting the installed file with the bundled content.
            String path = importDictionary ? "molimport/" : "molexport/";
            path += fileName;
            FileUtils.copyURLToFile(Dictionary.class.getResource(path), installedFile);
        }
    }

    /**
     * Loads molecules from dictionary.
     * @throws IOException In case of an IO error, or if the dictionary is not valid.
     * @return The new list of molecules from the dictionary.
     */
    public List<Molecule> loadMolecules() throws IOException {
        // Installing first means the file exists, and a system dictionary is read from a fresh
        // copy.
        install();
        return MoleculeUtils.readMolecules(getInstalledFile());
    }

    /**
     * Appends a molecule to the given dictionary file.
     * @param name The name of the molecule.
     * @param mol The molecule.
     * @throws IOException In case of an IO error.
     */
    public void add(String name, Molecule mol) throws IOException {
        write(Collections.singletonList(name), Collections.singletonList(mol), true);
    }

    /**
     * Appends the given labels to the dictionary. The original content is not changed.
     * @param names Names of labels.
     * @param molecules The molecules as labels to be written out.
     * @throws IOException In case of an IO error.
     */
    public void addAll(List<String> names, List<Molecule> molecules) throws IOException {
        write(names, molecules, true);
    }

    /**
     * Sets the content of the dictionary to the given labels.
     * @param names Names of labels.
     * @param molecules The molecules as labels to be written out.
     * @throws IOException In case of an IO error.
     */
    public void set(List<String> names, List<Molecule> molecules) throws IOException {
        write(names, molecules, false);
    }

    /**
     * Writes the molecules and names to the dictionary.
     * @param names Names of labels.
     * @param mols The molecules as labels to be written out.
     * @param append The content of the dictionary will be overwritten or appended.
     * @throws IOException In case of an IO error.
     */
    private void write(List<String> names, List<Molecule> mols, boolean append) throws IOException {
        // This check comes before install, so a rejected write never creates or copies any file.
        if (!userDictionary) {
            throw new UnsupportedOperationException("System dictionary cannot be extended: " + getInstalledFile().getAbsolutePath());
        }
        // Names and molecules are paired by index, so the two lists must have the same length.
        if (names.size() != mols.size()) {
            throw new IllegalArgumentException("Number of dictionary entries to add and number of given names differ.");
        }
        // Install guarantees the file and folder exist. With append false, an empty list truncates
        // the dictionary to nothing.
        install();
        try (PrintWriter out = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(getInstalledFile(), append), StandardCharsets.UTF_8))) {
            int count = names.size();
            for (int i = 0; i < count; i++) {
                out.println(createDictionaryEntry(names.get(i), mols.get(i)));
            }
        }
    }

    private static String createDictionaryEntry(String name, Molecule mol) throws IOException {
        // Each entry takes one line: the molecule, a tab, then the name trimmed with whitespace
        // runs collapsed. For example, " my\t\tlabel " becomes "my label". No tab or newline from
        // the name can break the line format.
        return exportMol(mol) + "\t" + name.trim().replaceAll("\\s+", " ");
    }

    private static String exportMol(Molecule mol) throws IOException {
        // Any failure of the cxsmiles export falls back to cxsmarts. An exception from the
        // fallback propagates to the caller.
        try {
            return MolExporter.exportToFormat(mol, "cxsmiles");
        } catch (Exception e) {
            return MolExporter.exportToFormat(mol, "cxsmarts");
        }
    }

    /**
     * The match is exact and case-sensitive. A null name gives false.
     */
    public static boolean isForcedImageName(String name) { return FORCED_IMAGE_NAME.equals(name); }

    public static String getForcedImageName() { return FORCED_IMAGE_NAME; }
}
