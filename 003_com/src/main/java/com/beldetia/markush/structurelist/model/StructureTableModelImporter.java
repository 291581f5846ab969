package com.beldetia.markush.structurelist.model;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.util.DialogHandler;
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
 * Imports structures into {@code StructureTableModel}-s.
 *
 */
public final class StructureTableModelImporter {

    private final boolean initialImport;

    private boolean filterUnsupportedStructures = false;
    private boolean filterDuplicateStructures = false;
    private boolean addNewColumns = false;
    private boolean replaceContents = false;
    private boolean reusable = false;
    /**
     * By default dialogs get a null parent.
     */
    private Supplier<Component> dialogParentSupplier = () -> null;

    /**
     * Set before any work is done, so even a first call that throws consumes a non-reusable
     * importer.
     */
    private boolean used = false; // whether a non-reusable importer is already been used or not
    /**
     * The warning and the duplicate answer below are remembered per importer. A reusable importer
     * therefore shows the warning at most once and asks about duplicates at most once.
     */
    private boolean unsupportedStructuresWarningShown = false;
    private TernaryBoolean allowDuplicateStructures = TernaryBoolean.UNKNOWN;

    /**
     * Creates an importer which can be used to import for regular purposes.
     *
     * @return a regular importer
     * @see #createInitialImporter()
     */
    public static StructureTableModelImporter create() {
        return new StructureTableModelImporter(false);
    }

    /**
     * Creates an importer which is used for the initial import of structures.
     *
     * @return an initial importer
     * @see #create()
     */
    public static StructureTableModelImporter createInitialImporter() {
        return new StructureTableModelImporter(true);
    }

    private StructureTableModelImporter(boolean initialImport) {
        this.initialImport = initialImport;
    }

    /**
     * Checks whether this importer is a {@link #createInitialImporter()
     * initial} importer.
     *
     * @return whether this importer is an initial importer
     */
    public boolean isInitialImporter() {
        return initialImport;
    }

    /**
     * Sets whether this importer adds new columns to the table model based on
     * the properties of the read molecules.
     *
     * @param addNewColumns whether to add columns based on properties
     * @return this importer
     */
    public StructureTableModelImporter setAddNewColumns(boolean addNewColumns) {
        this.addNewColumns = addNewColumns;
        return this;
    }

    /**
     * Sets whether this importer only imports supported structures and shows
     * a warning message if at least one of the imported structures was ignored.
     *
     * @param filterUnsupportedStructures whether to filter unsupported molecules
     * @return this importer
     */
    public StructureTableModelImporter setFilterUnsupportedStructures(boolean filterUnsupportedStructures) {
        this.filterUnsupportedStructures = filterUnsupportedStructures;
        return this;
    }

    /**
     * Sets whether this importer only imports distinct structures and asks
     * with a dialog whether to add duplicates if some of the imported
     * structures were duplicates.
     *
     * @param filterDuplicateStructures whether to filter duplicate molecules
     * @return this importer
     */
    public StructureTableModelImporter setFilterDuplicateStructures(boolean filterDuplicateStructures) {
        this.filterDuplicateStructures = filterDuplicateStructures;
        return this;
    }

    /**
     * Sets whether this importer replaces the contents of the model.
     *
     * @param replaceContents whether to replace contents
     * @return this importer
     */
    public StructureTableModelImporter setReplaceContents(boolean replaceContents) {
        this.replaceContents = replaceContents;
        return this;
    }

    /**
     * Sets whether this importer only imports supported structures and shows
     * a warning message if at least one of the imported structures was ignored.
     *
     * @param filterUnsupportedStructures whether to filter unsupported molecules
     * @return this importer
     * @see #setFilterUnsupportedStructures(boolean)
     */
    @SuppressWarnings("unused")
    public StructureTableModelImporter setShowDialogs(boolean filterUnsupportedStructures) {
        // Sets the same flag as setFilterUnsupportedStructures. The duplicate dialog is governed
        // only by setFilterDuplicateStructures.
        this.filterUnsupportedStructures = filterUnsupportedStructures;
        return this;
    }

    /**
     * Sets the supplier of the dialog's parent to use when displaying messages
     * that relate to the import.
     *
     * @param dialogParentSupplier the supplier of the dialog parent
     * @return this importer
     */
    public StructureTableModelImporter setDialogParent(Supplier<Component> dialogParentSupplier) {
        this.dialogParentSupplier = dialogParentSupplier;
        return this;
    }

    /**
     * Sets whether this importer can be used repeatedly.
     *
     * @param reusable whether the importer is reusable
     * @return this importer
     */
    public StructureTableModelImporter setReusable(boolean reusable) {
        this.reusable = reusable;
        return this;
    }

    /**
     * Imports the given molecules into the model. Cloning is made before any
     * further processing.
     *
     * @param model the model to import to
     * @param molecules the molecules to import
     * @return the number of imported molecules
     * @see #importAll(com.beldetia.markush.structurelist.model.StructureTableModel,
     * java.util.Collection, boolean)
     */
    public int importAll(StructureTableModel model, Collection<Molecule> molecules) {
        return importAll(model, molecules, true);
    }

    /**
     * Imports the given molecules into the model.
     *
     * @param model the model to import to
     * @param molecules the molecules to import
     * @param clone whether to clone the molecules or not
     * @return the number of imported molecules
     */
    public int importAll(StructureTableModel model, Collection<Molecule> molecules, boolean clone) {
        if (!reusable && used) {
            throw new IllegalStateException("Reusing non-reusable importer");
        }
        used = true;

        // Cloning happens before filtering, so acceptMolecule sees the copies. Rejected molecules
        // are dropped before new columns are derived, so their properties add no columns.
        Collection<Molecule> validMolecules = filterUnsupportedStructures(model, clone ? MoleculeUtils.cloneMolecules(molecules) : molecules);
        // Columns must be known before rows are built, because each row is created against
        // columnsToAdd.
        List<ColumnDescriptor> columnsToAdd = addNewColumns ? createNewColumnsFromProperties(model.getColumns(), validMolecules) : ListUtils.of();
        // Rows are built concurrently, but the collected list keeps the collection's iteration
        // order.
        List<StructureTableRow> newRows = validMolecules.parallelStream()
                .map((mol) -> new StructureTableRow(model, mol, columnsToAdd))
                .collect(Collectors.toList());
        // The returned count is taken after duplicate filtering, so it is the number of rows
        // actually handed to addAll.
        List<StructureTableRow> rowsToAdd = filterDuplicates(model, newRows);
        int count = rowsToAdd.size();
        model.addAll(columnsToAdd, rowsToAdd, replaceContents, initialImport, false);

        return count;
    }

    private Collection<Molecule> filterUnsupportedStructures(StructureTableModel model, Collection<Molecule> molecules) {
        if (!filterUnsupportedStructures) {
            return molecules;
        }

        List<Molecule> validMolecules = molecules.parallelStream()
                .filter(model::acceptMolecule)
                .collect(Collectors.toList());

        if (validMolecules.size() < molecules.size() && !unsupportedStructuresWarningShown) {
            unsupportedStructuresWarningShown = true;
            // Reusable importers pass -1, which gives "Some structures cannot be imported." For
            // example, 3 rejected out of 10 otherwise gives "3 out of 10 structures cannot be
            // imported."
            showIllegalStructuresWarning(dialogParentSupplier, (reusable ? -1 : molecules.size() - validMolecules.size()), molecules.size());
        }

        return validMolecules;
    }

    private List<StructureTableRow> filterDuplicates(StructureTableModel model, List<StructureTableRow> rows) {
        // A previous "yes" skips the duplicate check for all later imports.
        if (!filterDuplicateStructures || allowDuplicateStructures.isTrue()) { // nothing to care about
            return rows;
        }

        List<StructureTableRow> filteredRows = StructureTableModel.filterDuplicates(model, rows);

        // A previous "no" drops duplicates silently, without asking again.
        if (filteredRows.size() == rows.size() || allowDuplicateStructures.isFalse()) { // no duplicate or don't allow duplicates
            return filteredRows;
        }

        int answer = showDuplicateStructuresConfirmation(dialogParentSupplier, (reusable ? -1 : rows.size() - filteredRows.size()), rows.size());
        // Any answer other than YES, including closing the dialog, counts as "no" and is
        // remembered for later calls.
        allowDuplicateStructures = TernaryBoolean.valueOf(answer == JOptionPane.YES_OPTION);
        return (allowDuplicateStructures.isTrue() ? rows : filteredRows);
    }

    /**
     * Keys are collected in molecule order, then property index order. The first molecule carrying
     * a key decides that column's type. Keys that match existing column names are never added
     * again.
     */
    private static List<ColumnDescriptor> createNewColumnsFromProperties(List<ColumnDescriptor> currentColumns, Collection<Molecule> newMolecules) {
        Set<String> columnNames = currentColumns.stream()
                .map(ColumnDescriptor::getName)
                .collect(Collectors.toCollection(HashSet::new));
        List<ColumnDescriptor> newColumns = new ArrayList<>();

        for (Molecule mol : newMolecules) {
            int propCount = mol.getPropertyCount();

            for (int i = 0; i < propCount; i++) {
                String key = mol.getPropertyKey(i);

                if (columnNames.add(key)) {
                    // Unknown or unmapped XSD types give a STRING column.
                    String xsdType = mol.properties().get(key).getPropXSDType();
                    ColumnType colType = ColumnType.fromXSDType(xsdType);
                    newColumns.add(new ColumnDescriptor(key, colType));
                }
            }
        }

        return newColumns;
    }

    private static void showIllegalStructuresWarning(Supplier<Component> parentSupplier, int invalidCount, int structureCount) {
        StringBuilder msg = new StringBuilder();
        msg.append(
                invalidCount == -1 ? "Some structures cannot be imported.\n"
                : (invalidCount == 1 && structureCount == 1 ? "This structure cannot be imported.\n"
                        : String.format("%d out of %d structures cannot be imported.\n", invalidCount, structureCount)));
        msg.append("Query, Markush, and reaction features are not supported in this collection.");

        DialogHandler.showWarningMessageDialog(parentSupplier.get(), msg, "Illegal Structures");
    }

    private static int showDuplicateStructuresConfirmation(Supplier<Component> parentSupplier, int duplicateCount, int structureCount) {
        StringBuilder msg = new StringBuilder();
        // With a single structure, the duplicate can only be of a row already in the model, hence
        // the different wording.
        if (duplicateCount == 1) {
            msg.append(
                    structureCount == 1 ? "This structure is already contained in the collection.\n"
                            : String.format("1 out of %d structures is duplicate of another one.\n", structureCount));
            msg.append("Add duplicate structure?");
        } else {
            msg.append(
                    duplicateCount == -1 ? "Some structures are duplicates of other ones.\n"
                            : String.format("%d out of %d structures are duplicates of other ones.\n", duplicateCount, structureCount));
            msg.append("Add duplicate structures?");
        }

        return DialogHandler.showConfirmDialog(parentSupplier.get(), msg, "Duplicate Structures", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    }
}
