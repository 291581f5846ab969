package com.beldetia.markush.gui.structures.model;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.FileSelector;

import java.awt.Container;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Helpers that work on a whole {@code StructureTableModel}.
 */
public final class StructureTableModelUtils {

    private static final Logger logger = Logger.getLogger(StructureTableModelUtils.class.getName());

    private static final String DEFAULT_FILE_NAME = "structures";
    private static final String DEFAULT_FORMAT = "sdf";

    private StructureTableModelUtils() {
    }

    /**
     * Saves all structures of the table into a file the user chooses. The values of the named
     * columns are written as properties of the structures.
     *
     * @param model the table to save
     * @param columnNames the columns to save, or null for all of them
     * @param dialogParent parent of the file chooser and of the error message
     */
    public static void exportToFile(StructureTableModel model, List<String> columnNames, Container dialogParent) {
        if (model.size() == 0) {
            return;
        }
        final List<Molecule> molecules = model.exportRows(
                IntStream.range(0, model.size()).boxed().collect(Collectors.toList()),
                c -> columnNames == null || columnNames.contains(c.getName()));
        try {
            FileSelector.saveMolecules(StructureTableModelUtils.class, molecules, DEFAULT_FILE_NAME, DEFAULT_FORMAT,
                    null, dialogParent);
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
            DialogHandler.showErrorMessageDialog(dialogParent, "The structures could not be saved:\n" + e.getMessage(),
                    "Export Structures");
        }
    }
}
