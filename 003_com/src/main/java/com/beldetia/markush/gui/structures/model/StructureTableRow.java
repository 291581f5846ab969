package com.beldetia.markush.gui.structures.model;

import beldetia.checkers.CheckerSeverity;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.checker.CheckerStatus;
import com.beldetia.markush.gui.checker.StructureTableCheckerRunner;
import com.beldetia.markush.gui.hitcoloring.HitColoringCache;
import com.beldetia.search.DuplicateChecker;
import com.beldetia.search.MoleculeHasher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * One row of a {@code StructureTableModel}: the structure, the cell values keyed by column name,
 * and what is derived from the structure (calculated values, checker status, the standardized form
 * used to find duplicates).
 * </p>
 * <p>
 * Rows are built in parallel when structures are imported, so the public constructor touches no
 * Swing state and changes nothing in the model. Everything else runs on the EDT.
 * </p>
 */
public final class StructureTableRow {

    private final Molecule molecule;
    /**
     * Values of the non-fixed columns. Calculated values are computed once, when the row gets its
     * structure.
     */
    private final Map<String, Object> values;
    private final boolean checkerEnabled;
    private final CheckerStatus status;
    /**
     * Null if the checker is disabled. A copied row creates its runner again when first asked, so
     * copies never share a runner and its molecule.
     */
    private StructureTableCheckerRunner checkerRunner;
    /**
     * Null for an empty structure, which is never a duplicate.
     */
    private final Molecule standardized;
    private final int hash;
    /**
     * Belongs to this row instance only: copies start with an empty cache.
     */
    private HitColoringCache hitColoringCache = HitColoringCache.EMPTY;

    /**
     * Reads the values of the model's columns and of {@code newColumns} from the molecule's
     * properties, computes the calculated ones and checks the structure.
     *
     * @param model the model the row is built for; it is only read
     * @param molecule the structure, kept without cloning
     * @param newColumns columns not yet in the model whose values are read as well
     */
    public StructureTableRow(StructureTableModel model, Molecule molecule, List<ColumnDescriptor> newColumns) {
        this(molecule, readValues(model, molecule, newColumns), model.isCheckerEnabled());
    }

    private StructureTableRow(Molecule molecule, Map<String, Object> values, boolean checkerEnabled) {
        this.molecule = molecule;
        this.values = values;
        this.checkerEnabled = checkerEnabled;
        checkerRunner = checkerEnabled ? createCheckerRunner(molecule) : null;
        status = checkerRunner == null ? CheckerStatus.OK : getStatus(checkerRunner.getResultList());
        standardized = molecule.isEmpty() ? null : DuplicateChecker.standardize(molecule);
        hash = standardized == null ? 0 : new MoleculeHasher(false).hashCode(standardized);
    }

    private StructureTableRow(StructureTableRow row) {
        molecule = row.molecule.clone();
        values = new HashMap<>();
        row.values.forEach((name, value) -> values.put(name, cloneValue(value)));
        checkerEnabled = row.checkerEnabled;
        status = row.status;
        checkerRunner = null;
        standardized = row.standardized;
        hash = row.hash;
    }

    private static Map<String, Object> readValues(StructureTableModel model, Molecule molecule,
                                                  List<ColumnDescriptor> newColumns) {
        final List<ColumnDescriptor> columns = new ArrayList<>(model.getColumns());
        columns.addAll(newColumns);
        final Map<String, Object> values = new HashMap<>();
        for (ColumnDescriptor column : columns) {
            if (!model.isFixedColumn(column.getName())) {
                values.put(column.getName(), column.getType() == ColumnType.CALCULATED
                        ? calculate(column.getName(), molecule)
                        : convert(molecule.getPropertyObject(column.getName()), column.getType()));
            }
        }
        return values;
    }

    static Object calculate(String columnName, Molecule molecule) {
        return ColumnCalculator.findColumnCalculator(columnName).calculateValue(molecule);
    }

    /**
     * Brings a property value to the class of the column; for example the text "12" of an
     * imported file becomes 12 in an integer column. A value that cannot be read becomes null.
     */
    static Object convert(Object value, ColumnType type) {
        if (value == null || type.getRepresentedClass().isInstance(value)) {
            return value;
        }
        final String text = value.toString().trim();
        try {
            switch (type) {
                case STRING:
                    return value.toString();
                case INTEGER:
                    return text.isEmpty() ? null : Integer.valueOf(text);
                case DECIMAL:
                    return text.isEmpty() ? null : Double.valueOf(text);
                case BOOLEAN:
                    return "true".equalsIgnoreCase(text) ? Boolean.TRUE
                            : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object cloneValue(Object value) {
        return value instanceof Molecule ? ((Molecule) value).clone() : value;
    }

    private static StructureTableCheckerRunner createCheckerRunner(Molecule molecule) {
        // The runner works on its own copy, so fixing a structure never changes the row.
        final StructureTableCheckerRunner runner = new StructureTableCheckerRunner();
        runner.setMolecule(molecule.clone());
        runner.checkAndWait();
        return runner;
    }

    private static CheckerStatus getStatus(List<StructureCheckerResult> results) {
        if (results == null || results.isEmpty()) {
            return CheckerStatus.OK;
        }
        // Errors take precedence over warnings.
        return results.stream().anyMatch(r -> r.getSource().getDescriptor().getSeverity() == CheckerSeverity.ERROR)
                ? CheckerStatus.ERROR : CheckerStatus.WARNING;
    }

    /**
     * Returns the result of the structure check, OK when the checker is disabled.
     *
     * @return checker status of the structure
     */
    public CheckerStatus getStatus() {
        return status;
    }

    /**
     * Returns the runner that checked this row's structure, or null when the checker is disabled.
     *
     * @return the checker runner of the row
     */
    public StructureTableCheckerRunner getCheckerRunner() {
        if (checkerRunner == null && checkerEnabled) {
            checkerRunner = createCheckerRunner(molecule);
        }
        return checkerRunner;
    }

    Molecule getMolecule() {
        return molecule;
    }

    Object getValue(String columnName) {
        return values.get(columnName);
    }

    void setValue(String columnName, Object value) {
        values.put(columnName, value);
    }

    void removeValue(String columnName) {
        values.remove(columnName);
    }

    void renameValue(String from, String to) {
        values.put(to, values.remove(from));
    }

    StructureTableRow copy() {
        return new StructureTableRow(this);
    }

    /**
     * A new row with the given structure and this row's data values. Calculated values and the
     * check are made again, so this may run off the EDT.
     */
    StructureTableRow withMolecule(List<ColumnDescriptor> columns, Molecule newMolecule) {
        final Map<String, Object> newValues = new HashMap<>(values);
        for (ColumnDescriptor column : columns) {
            if (column.getType() == ColumnType.CALCULATED) {
                newValues.put(column.getName(), calculate(column.getName(), newMolecule));
            }
        }
        return new StructureTableRow(newMolecule, newValues, checkerEnabled);
    }

    HitColoringCache getHitColoringCache() {
        return hitColoringCache;
    }

    void setHitColoringCache(HitColoringCache hitColoringCache) {
        this.hitColoringCache = hitColoringCache;
    }

    boolean isEmpty() {
        return standardized == null;
    }

    int getDuplicateHash() {
        return hash;
    }

    /**
     * Empty structures are never duplicates.
     */
    boolean isDuplicateOf(StructureTableRow other) {
        return standardized != null && other.standardized != null && hash == other.hash
                && DuplicateChecker.areDuplicates(standardized, other.standardized, false);
    }
}
