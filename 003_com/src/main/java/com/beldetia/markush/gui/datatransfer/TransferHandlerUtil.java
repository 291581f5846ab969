/*
 * Static helpers for molecule data transfer: they route copy, paste and paste checks through a
 * component's transfer handler and the system clipboard, and they convert between molecules and
 * text or files. Read failures are logged and reported in a warning dialog rather than thrown. The
 * readers return an empty list, or null entries for files that failed, so callers can go on with
 * whatever loaded.
 */
package com.beldetia.markush.gui.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.util.MoleculeUtils;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public final class TransferHandlerUtil {

    private static final Logger logger = Logger.getLogger(TransferHandlerUtil.class.getName());

    static boolean isAllEmpty(Collection<Molecule> molecules) {
        // Also true for an empty collection, because allMatch over no elements is true; the import
        // code treats that as nothing to import.
        return molecules.stream().allMatch(Molecule::isEmpty);
    }

    public static void exportToClipboard(JComponent component) {
        exportToClipboard(component, component.getTransferHandler());
    }

    public static void exportToClipboard(JComponent component, TransferHandler transferHandler) {
        transferHandler.exportToClipboard(component, getSystemClipboard(), TransferHandler.COPY);
    }

    public static boolean canImportFromClipboard(JComponent component) {
        return canImportFromClipboard(component, component.getTransferHandler());
    }

    public static boolean canImportFromClipboard(JComponent component, TransferHandler transferHandler) {
        // Any exception from reaching the clipboard or from the handler's check makes this return
        // false instead of propagating.
        return withErrorHandling(() -> transferHandler.canImport(component, getSystemClipboard().getAvailableDataFlavors()));
    }

    public static void importFromClipboard(JComponent component) {
        importFromClipboard(component, component.getTransferHandler());
    }

    public static void importFromClipboard(JComponent component, TransferHandler transferHandler) {
        transferHandler.importData(component, getSystemClipboard().getContents(null));
    }

    private static Clipboard getSystemClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * Turns any exception or AssertionError into false, and logs it only at FINE level.
     */
    public static boolean withErrorHandling(Callable<Boolean> callable) {
        try {
            return callable.call();
        } catch (Exception|AssertionError e) {
            logger.log(Level.FINE, e.getMessage(), e);
            return false;
        }
    }

    static List<Molecule> readFromString(String text, boolean isDrop, Supplier<Component> dialogParent) {
        try {
            return MoleculeUtils.readMolecules(text);
        } catch (IOException e) {
            // The format argument finishes the sentence: a drop reads "The dropped text does not
            // contain…" and a paste reads "The clipboard contains a text which does not contain…".
            DialogHandler.showWarningMessageDialog(
                    dialogParent.get(),
                    String.format(
                            "<html>The %s does not contain valid structures or contains invalid data along with them.</html>",
                            isDrop ? "dropped text" : "clipboard contains a text which"
                    ),
                    "Import Error"
            );
            logger.log(Level.FINE, e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    static List<Molecule> readFlatListFromFiles(List<File> fileList, Supplier<Component> dialogParent) {
        // Null entries mark files that failed to read; they are dropped before the per-file lists
        // are concatenated.
        return readFromFiles(fileList, dialogParent).stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public static List<List<Molecule>> readFromFiles(List<File> fileList, Supplier<Component> dialogParentSupplier) {
        // Null or empty input returns at once, without a dialog.
        if (fileList == null || fileList.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<Molecule>> result = new ArrayList<>();
        List<String> filesWithError = new ArrayList<>();
        for (File file : fileList) {
            try {
                result.add(MoleculeUtils.readMolecules(file));
            } catch (IOException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
                filesWithError.add(file.getName());
                // The null placeholder keeps the result aligned with fileList, so entry i belongs
                // to file i.
                result.add(null);
            }
        }

        if (!filesWithError.isEmpty()) {
            // One file in the list gets a fixed message; otherwise the counts are shown, so 2
            // failures among 5 files gives "2 out of 5 files…".
            String msg = fileList.size() == 1
                    ? "The file cannot be opened and does not contain valid molecules."
                    : String.format(
                            "%d out of %d files cannot be opened or do not contain valid molecules.",
                            filesWithError.size(), fileList.size()
                    );

            // The names of the failed files, one per line, go into the dialog's details.
            String details = String.join("\n", filesWithError);
            DialogHandler.showWarningMessageDialog(
                    dialogParentSupplier.get(),
                    DialogHandler.createDialogMessageWithDetails(msg, details, 5, 30),
                    "Import Error"
            );
        }
        return result;
    }

    static String exportToString(Collection<Molecule> molecules) {
        try {
            return MoleculeUtils.exportToString(molecules);
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
            // A failed export yields an empty string, so the string flavor still returns a value.
            return "";
        }
    }


}
