/*
 * Checks that fragment dictionaries live under the user's settings folder. The user dictionary is
 * written with set, addAll and add and read back, system dictionaries come from a bundled copy and
 * reject writes, and a legacy user file is moved into place on install. Before each test the
 * "user.home" property is pointed at a JUnit temporary folder, and afterwards it is restored, so
 * every installed file is created in a fresh, empty folder.
 */
package com.beldetia.markush.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fragment dictionaries installed in the user's settings folder (here a temporary home). */
class DictionaryTest {

    @TempDir
    Path home;

    private String userHome;

    @BeforeEach
    void useTemporaryHome() {
        // Keeps the real home so restoreHome can put it back; otherwise later tests in the same
        // JVM would resolve files inside a deleted temporary folder.
        userHome = System.getProperty("user.home");
        // This must run before any dictionary call, since the installed path is resolved from this
        // property (as the assertion on getInstalledFile shows).
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    private static Molecule mol(String cxsmiles) throws Exception {
        return MolImporter.importMol(cxsmiles);
    }

    private static List<String> names(List<Molecule> molecules) {
        return molecules.stream().map(Molecule::getName).collect(Collectors.toList());
    }

    @Test
    void userDictionaryIsWrittenAndReadBack() throws Exception {
        Dictionary dictionary = Dictionary.EXPORT_USER_FRAGMENT;
        // With a fresh home, the user dictionary loads as an empty list rather than failing.
        assertEquals(List.of(), dictionary.loadMolecules());
        assertEquals(home.resolve(".beldetia/MarkushEditor/user_fragment_dictionary.cxsmiles").toFile(),
                dictionary.getInstalledFile());

        // Leading and trailing blanks are dropped and the inner run of tabs becomes one space, so
        // this is read back as "trifluoro methyl".
        dictionary.set(List.of(" trifluoro\t\tmethyl "), List.of(mol("*C(F)(F)F |$_AP1;;;;$|")));
        dictionary.addAll(List.of("cyclopropyl", "IMAGE"), List.of(mol("*C1CC1 |$_AP1;;;$|"), mol("*C1CCCCC1 |$_AP1;;;;;;$|")));
        dictionary.add("ethyl", mol("*CC |$_AP1;;$|"));
        List<Molecule> read = dictionary.loadMolecules();
        assertEquals(List.of("trifluoro methyl", "cyclopropyl", "IMAGE", "ethyl"), names(read));
        // Five atoms: the attachment point, the carbon and three fluorines.
        assertEquals(5, read.get(0).getAtomCount());
        assertEquals(138, read.get(3).getAtom(0).getAtno());
        // "IMAGE" is a forced image name only in capitals; the lowercase check below is false.
        assertTrue(Dictionary.isForcedImageName(read.get(2).getName()));
        assertFalse(Dictionary.isForcedImageName("image"));

        // set replaces the content; names and molecules pair by index.
        dictionary.set(List.of("methyl"), List.of(mol("*C |$_AP1;$|")));
        assertEquals(List.of("methyl"), names(dictionary.loadMolecules()));
        // A names list and a molecules list of different lengths are rejected, not paired as far
        // as they go.
        assertThrows(IllegalArgumentException.class, () -> dictionary.addAll(List.of("a", "b"), List.of(mol("C"))));
    }

    @Test
    void systemDictionaryIsCopiedFromTheBundleAndCannotBeWritten() throws Exception {
        List<Molecule> fragments = Dictionary.EXPORT_FRAGMENT.loadMolecules();
        assertEquals(List.of("methyl", "ethyl"), names(fragments.subList(0, 2)));
        assertTrue(Dictionary.EXPORT_FRAGMENT.getInstalledFile().isFile());
        assertFalse(Dictionary.COMPOUND.loadMolecules().isEmpty());

        // A change to the installed copy of a system dictionary is undone by the next install.
        Files.writeString(Dictionary.EXPORT_FRAGMENT.getInstalledFile().toPath(), "C*\tchanged\n");
        // Loading reinstalls the bundled copy over the one-line edit, so the count returns to what
        // it was.
        assertEquals(fragments.size(), Dictionary.EXPORT_FRAGMENT.loadMolecules().size());

        assertThrows(UnsupportedOperationException.class, () -> Dictionary.FRAGMENT.add("x", mol("C")));
        // FRAGMENT was never loaded here, and the failed add left no installed file behind.
        assertFalse(Dictionary.FRAGMENT.getInstalledFile().exists());
    }

    @Test
    void legacyUserDictionaryIsRenamedOnInstall() throws Exception {
        File dir = home.resolve(".beldetia/ChemCurator").toFile();
        assertTrue(dir.mkdirs());
        File legacy = new File(dir, "UserFragmentDictionary.smi");
        // A legacy line holds the CXSMILES, a tab and then the name.
        Files.writeString(legacy.toPath(), "*CC |$_AP1;;$|\tethyl\n", StandardCharsets.UTF_8);

        assertEquals(List.of("ethyl"), names(Dictionary.USER_FRAGMENT.loadMolecules()));
        // Loading USER_FRAGMENT moves the legacy content into the current file and deletes the old
        // file.
        assertFalse(legacy.exists());

        // With both present, the current file wins and the legacy one is dropped.
        Files.writeString(legacy.toPath(), "*C |$_AP1;$|\tmethyl\n", StandardCharsets.UTF_8);
        // The current file already exists, so install keeps it and only removes the legacy file.
        Dictionary.USER_FRAGMENT.install();
        assertFalse(legacy.exists());
        assertEquals(List.of("ethyl"), names(Dictionary.USER_FRAGMENT.loadMolecules()));
    }
}
