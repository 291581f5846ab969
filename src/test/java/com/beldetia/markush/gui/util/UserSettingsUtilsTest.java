/*
 * Checks the checker configurations that UserSettingsUtils builds under its global modes, and the
 * save and open dialogs of FileSelector. Checkers are compared by simple class name. The modes are
 * static settings, so the test that turns them on resets them in finally and later tests see them
 * off. The file dialogs are answered by whenWindowShows handlers, registered before the call that
 * shows the dialog, which pick a file in the JFileChooser and approve it.
 */
package com.beldetia.markush.gui.util;

import static com.beldetia.markush.gui.SwingTestSupport.whenWindowShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.checkers.StructureChecker;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.SwingTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Checker configurations and modes, the common printer options, and the file selector. */
class UserSettingsUtilsTest {

    private static List<String> checkers(Iterable<StructureChecker> configuration) {
        List<String> names = new ArrayList<>();
        configuration.forEach(c -> names.add(c.getClass().getSimpleName()));
        return names;
    }

    @Test
    void checkerConfigurationsFollowTheModes() throws Exception {
        // The plain Markush configuration must include NowhereIncludedFragmentChecker. With both
        // modes on, the configuration must keep every plain checker and add at least one more.
        List<String> plain = checkers(UserSettingsUtils.getMarkushCheckerConfiguration().getCheckerList());
        assertTrue(plain.contains("NowhereIncludedFragmentChecker"));
        try {
            UserSettingsUtils.setVmnMode(true);
            UserSettingsUtils.setClaimCheckersEnabled(true);
            List<String> all = checkers(UserSettingsUtils.getMarkushCheckerConfiguration().getCheckerList());
            assertTrue(all.containsAll(plain));
            assertTrue(all.size() > plain.size());
        } finally {
            UserSettingsUtils.setVmnMode(false);
            UserSettingsUtils.setClaimCheckersEnabled(false);
        }
        // Once the modes are off again, the compound configuration holds exactly one checker.
        assertEquals(List.of("RingStrainErrorChecker"),
                checkers(UserSettingsUtils.getCompoundCheckerConfiguration().getCheckerList()));
    }

    @Test
    void fileSelectorOpensAndSaves(@TempDir Path dir) throws Exception {
        // The target is chosen without an extension, after the filter at index 2 is selected; the
        // returned file is expected to be saved.sdf.
        File target = dir.resolve("saved").toFile();
        FileSelector selector = FileSelector.newSaveMolFileSelector(UserSettingsUtilsTest.class, "Save", "Save", dir.toFile(),
                MolImporter.importMol("CCO"));
        whenWindowShows(JDialog.class::isInstance, dialog -> {
            JFileChooser chooser = SwingTestSupport.find(dialog, JFileChooser.class, c -> true);
            chooser.setFileFilter(chooser.getChoosableFileFilters()[2]);
            chooser.setSelectedFile(target);
            chooser.approveSelection();
        });
        File chosen = SwingTestSupport.onEdt(() -> selector.showSaveDialog(null));
        assertEquals(dir.resolve("saved.sdf").toFile(), chosen);

        // saveMolecules writes both molecules to two.sdf in the given directory, which the open
        // dialog then selects.
        FileSelector.saveMolecules(UserSettingsUtilsTest.class, List.of(MolImporter.importMol("CCO"),
                MolImporter.importMol("CCN")), "two", "sdf", dir.toFile(), null);
        assertTrue(Files.exists(dir.resolve("two.sdf")));
        FileSelector open = FileSelector.newOpenMolFileSelector(UserSettingsUtilsTest.class, "Open", "Open", dir.toFile());
        whenWindowShows(JDialog.class::isInstance, dialog -> {
            JFileChooser chooser = SwingTestSupport.find(dialog, JFileChooser.class, c -> true);
            chooser.setSelectedFiles(new File[] {dir.resolve("two.sdf").toFile()});
            chooser.approveSelection();
        });
        // showMultipleOpenDialog returns an array, which holds the single selected file here.
        File[] opened = SwingTestSupport.onEdt(() -> open.showMultipleOpenDialog(null));
        assertEquals(1, opened.length);
        MolImporter importer = new MolImporter(opened[0].getPath());
        List<Molecule> read = new ArrayList<>();
        for (Molecule m = importer.read(); m != null; m = importer.read()) {
            read.add(m);
        }
        importer.close();
        // Reading the file back gives two molecules of 3 heavy atoms each, CCO and CCN.
        assertEquals(List.of(3, 3), read.stream().map(Molecule::getAtomCount).toList());
    }
}
