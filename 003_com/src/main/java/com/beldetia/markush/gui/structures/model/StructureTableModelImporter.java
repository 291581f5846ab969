/*
 * Imports molecules into a StructureTableModel under options set by chained setters before
 * importAll runs. importAll clones the molecules by default, drops those the model rejects when
 * filtering is on, and derives new columns from molecule properties when enabled. It then builds
 * one row per molecule in parallel, removes duplicates as the model and the user decide, and
 * passes columns and rows to model.addAll in a single call. A non-reusable importer throws on its
 * second importAll. A reusable one keeps the warning flag and the duplicate answer across calls,
 * so each dialog appears at most once for its whole life.
 */
package com.beldetia.markush.gui.structures.model;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.MarkushPropertyCleaner;
import com.beldetia.markush.util.ListUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

/**
 * <p>
 * A helper class to import records into a structure table model. The importer
 * can take options to filter records and/or add new columns.
 * </p>
 */
public final class StructureTableModelImporter {

    /**
     * Fixed at construction, and passed to model.addAll on every import.
     */
    private final boolean initialImport;
    private boolean filterUnsupportedStructures = false;
    private boolean filterDuplicateStructures = false;
    private boolean addNewColumns = false;
    private boolean replaceContents = false;
    private boolean reusable = false;
    /**
     * By default the supplier returns null, so dialogs are shown with no parent component.
     */
    private Supplier<Component> dialogParentSupplier = () -> null;

    /**
     * Set at the start of importAll, before any work, so an import that throws partway still
     * counts as used.
     */
    private boolean used = false;
    private boolean unsupportedStructuresWarningShown = false;
    /**
     * UNKNOWN until the user answers the duplicate dialog. After that, TRUE keeps every duplicate
     * and FALSE drops them silently on all later calls.
     */
    private TernaryBoolean allowDuplicateStructures = TernaryBoolean.UNKNOWN;

    public static StructureTableModelImporter create() {
        return new StructureTableModelImporter(false);
    }

    public static StructureTableModelImporter createInitialImporter() {
        return new StructureTableModelImporter(true);
    }

    private StructureTableModelImporter(boolean initialImport) {
        this.initialImport = initialImport;
    }

    public boolean isInitialImporter() {
        return initialImport;
    }

    public StructureTableModelImporter setAddNewColumns(boolean addNewColumns) {
        this.addNewColumns = addNewColumns;
        return this;
    }

    public StructureTableModelImporter setFilterUnsupportedStructures(boolean filterUnsupportedStructures) {
        this.filterUnsupportedStructures = filterUnsupportedStructures;
        return this;
    }

    public StructureTableModelImporter setFilterDuplicateStructures(boolean filterDuplicateStructures) {
        this.filterDuplicateStructures = filterDuplicateStructures;
        return this;
    }

    public StructureTableModelImporter setReplaceContents(boolean replaceContents) {
        // Because initialImport cannot change after construction, this check alone prevents the
        // incompatible combination.
        if (initialImport && replaceContents) {
            throw new IllegalArgumentException("Content replacement is not compatible with initial import.");
        }
        this.replaceContents = replaceContents;
        return this;
    }

    public StructureTableModelImporter setDialogParent(Supplier<Component> dialogParentSupplier) {
        this.dialogParentSupplier = dialogParentSupplier;
        return this;
    }

    public StructureTableModelImporter setReusable(boolean reusable) {
        this.reusable = reusable;
        return this;
    }

    public int importAll(StructureTableModel model, Collection<Molecule> molecules) {
        return importAll(model, molecules, true);
    }

    public int importAll(StructureTableModel model, Collection<Molecule> molecules, boolean clone) {
        if (!reusable && used) {
            throw new IllegalStateException("Reusing non-reusable importer");
        }
        used = true;
        // With clone true, the model receives its own copies, and filtering and row building work
        // on those copies.
        Collection<Molecule> validMolecules = filterUnsupportedStructures(model, clone ? MoleculeUtils.cloneMolecules(molecules) : molecules);
        // New columns are computed before the rows, because each row is constructed with the full
        // list of columns to add.
        final List<ColumnDescriptor> columnsToAdd = addNewColumns
                ? createNewColumnsFromProperties(model.getColumns(), validMolecules)
                : ListUtils.of();
        // The rows are built in parallel; for an ordered source such as a List, collect still
        // returns them in input order.
        final List<StructureTableRow> newRows
                = validMolecules.parallelStream()
                .map(mol -> new StructureTableRow(model, mol, columnsToAdd))
                .collect(Collectors.toList());
        final List<StructureTableRow> rowsToAdd = filterDuplicates(model, newRows);
        model.addAll(columnsToAdd, rowsToAdd, replaceContents, initialImport, false);
        // The count is the number of rows actually passed to the model, after both filters.
        return rowsToAdd.size();
    }

    private Collection<Molecule> filterUnsupportedStructures(StructureTableModel model, Collection<Molecule> molecules) {
        if (!filterUnsupportedStructures) {
            return molecules;
        } else {
            final List<Molecule> validMolecules = molecules.parallelStream().filter(model::acceptMolecule).collect(Collectors.toList());
            // The warning appears only when at least one molecule is rejected and no earlier call
            // of this importer has shown it.
            if (validMolecules.size() < molecules.size() && !unsupportedStructuresWarningShown) {
                unsupportedStructuresWarningShown = true;
                showIllegalStructuresWarning(dialogParentSupplier,
                        reusable ? -1 : molecules.size() - validMolecules.size(),
                        molecules.size());
            }
            return validMolecules;
        }
    }

    private List<StructureTableRow> filterDuplicates(StructureTableModel model, final List<StructureTableRow> rows) {
        // Skipped entirely once the user has chosen to allow duplicates.
        if (filterDuplicateStructures && !allowDuplicateStructures.isTrue()) {
            final List<StructureTableRow> filteredRows = model.filterDuplicates(rows);
            // The dialog appears only when the model removed at least one row and the user has not
            // already refused; after a refusal, the filtered rows come back without asking.
            if (filteredRows.size() != rows.size() && !allowDuplicateStructures.isFalse()) {
                final int answer = showDuplicateStructuresConfirmation(dialogParentSupplier,
                        reusable ? -1 : rows.size() - filteredRows.size(),
                        rows.size());
                // Any answer other than YES, including closing the dialog, counts as a refusal.
                allowDuplicateStructures = TernaryBoolean.valueOf(answer == JOptionPane.YES_OPTION);
                return allowDuplicateStructures.isTrue() ? rows : filteredRows;
            } else {
                return filteredRows;
            }
        } else {
            return rows;
        }
    }

    /**
     * Returns a list of new columns that are available in the specified
     * molecule collection, but are not present in the collection to be filled
     * (specified by the current columns of the collection).
     * @param currentColumns list of columns already present in the collection
     * @param newMolecules collection of molecules to add
     * @return list of new columns that will be added
     */
    private static List<ColumnDescriptor> createNewColumnsFromProperties(List<ColumnDescriptor> currentColumns, Collection<Molecule> newMolecules) {
        // HashSet.add returns false for names already present. Each key therefore yields at most
        // one new column, and the first molecule that carries the key decides its type.
        final Set<String> columnNames
                = currentColumns.stream()
                .map(ColumnDescriptor::getName)
                .collect(Collectors.toCollection(HashSet::new));
        final List<ColumnDescriptor> newColumns = new ArrayList<>();
        for (Molecule mol : newMolecules) {
            int propCount = mol.getPropertyCount();
            for (int i = 0; i < propCount; i++) {
                String key = mol.getPropertyKey(i);
                // Internal property keys never become columns.
                if (!MarkushPropertyCleaner.isInternalPropertyKey(key) && columnNames.add(key)) {
                    String xsdType = mol.properties().get(key).getPropXSDType();
                    // For example, a property typed "double" gives a DECIMAL column, and an
                    // unknown type gives a STRING column.
                    ColumnType colType = ColumnType.fromXSDType(xsdType);
                    newColumns.add(new ColumnDescriptor(key, colType));
                }
            }
        }
        return newColumns;
    }

    private static void showIllegalStructuresWarning(Supplier<Component> parentSupplier, int invalidCount, int structureCount) {
        final StringBuilder msg = new StringBuilder();
        // -1 gives the generic sentence, 1 of 1 the singular one, and any other pair an explicit
        // count such as "2 out of 5".
        msg.append(invalidCount == -1
                ? "Some structures cannot be imported.\n"
                : invalidCount == 1 && structureCount == 1
                ? "This structure cannot be imported.\n"
                : String.format("%d out of %d structures cannot be imported.\n", invalidCount, structureCount)
        );
        msg.append("Query, Markush, and reaction features are not supported in this collection.");
        DialogHandler.showWarningMessageDialog(parentSupplier.get(), msg, "Illegal Structures");
    }

    private static int showDuplicateStructuresConfirmation(Supplier<Component> parentSupplier, int duplicateCount, int structureCount) {
        final StringBuilder msg = new StringBuilder();
        // A single duplicate gets singular wording, and "already contained" when it was the only
        // structure; -1 gives the generic plural sentence.
        if (duplicateCount == 1) {
            msg.append(structureCount == 1
                    ? "This structure is already contained in the collection.\n"
                    : String.format("1 out of %d structures is duplicate of another one.\n", structureCount));
            msg.append("Add duplicate structure?");
        } else {
            msg.append(duplicateCount == -1
                    ? "Some structures are duplicates of other ones.\n"
                    : String.format("%d out of %d structures are duplicates of other ones.\n", duplicateCount, structureCount));
            msg.append("Add duplicate structures?");
        }
        // Returns the JOptionPane answer code, which filterDuplicates compares with YES_OPTION.
        return DialogHandler.showConfirmDialog(parentSupplier.get(), msg, "Duplicate Structures",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    }
}
