/*
 * Holds a Markush structure as a GuiFragmentModel together with an ordered list of named example
 * lists, each backed by its own StructureTableModel. The molecule constructor reads the
 * example-list data (a count, then a name, column set and structures per index) out of molecule
 * properties and removes them. It builds the fragment model first, then one table model per list
 * on top of it. prepareExport does the reverse: it snapshots names, columns and rows at once and
 * returns a Callable that later writes them back as properties. A current-list index (-1 for none)
 * is kept, and fragment-model and table-model events are relayed to registered listeners alongside
 * this model's own list and selection events.
 */
package com.beldetia.markush.editor.model;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.structurelist.model.ColumnDescriptor;
import com.beldetia.markush.structurelist.model.ColumnType;
import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.structurelist.model.StructureTableModelImporter;
import com.beldetia.markush.structurelist.model.StructureTableModelOptions;
import com.beldetia.markush.structurelist.model.events.StructureTableModelEvent;
import com.beldetia.markush.structurelist.model.events.StructureTableModelListener;
import com.beldetia.markush.util.ListUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MarkushEditorModel {

    private static final String NUMBER_OF_EXAMPLE_LISTS_CANNOT_BE_PARSED_MESSAGE
            = "Malformed Markush structure: the property containing the number of example lists cannot be parsed. " +
            "Its value is: %s.";

    private static final String DUPLICATE_COLUMN_NAME_MESSAGE
            = "Malformed Markush structure: in example list %d, the column name \"%s\" appears twice.";

    /**
     * The last placeholder gets the number of parts minus one, so it reports the colons the split
     * actually found.
     */
    private static final String MALFORMED_COLUMN_DESCRIPTOR_MESSAGE
            = "Malformed Markush structure: the column property of example list %d is malformed. " +
            "The descriptor for each column must be of the form \"name:type\", but the descriptor of column %d " +
            "contains %d colons.";

    private static final String INVALID_NAME_WHEN_IMPORTING_MESSAGE
            = "Malformed Markush structure: the name \"%s\" of example list %d is invalid. %s.";

    /**
     * Used by convertToValidExampleListName, which builds candidates such as "Unnamed", "Unnamed
     * (2)", "Unnamed (3)".
     */
    private static final String BASE_NAME_FOR_UNNAMED_EXAMPLE_LISTS = "Unnamed";

    private static final String UNIQUE_NAME_PATTERN_FOR_DUPLICATE_NAMES = "%s (%d)";

    private static final String PROP_EXAMPLE_LIST_COUNT = "example_list_count";

    /**
     * Per-list keys use a zero-based index, so the first list is stored under the keys built with
     * 0 and the last under count minus one.
     */
    private static final String PROP_EXAMPLE_LIST_NAME_PATTERN = "example_list_%d_name";

    private static final String PROP_EXAMPLE_LIST_STRUCTURES_PATTERN = "example_list_%d_structures";

    private static final String PROP_EXAMPLE_LIST_COLUMNS_PATTERN = "example_list_%d_columns";

    private static final String EXAMPLE_LIST_FORMAT = "mrv";

    /**
     * Shared default options with the checker disabled; constructors clone whatever options they
     * receive, so this instance is not held by any model.
     */
    private static final StructureTableModelOptions defaultExampleListOptions;

    static {
        defaultExampleListOptions = new StructureTableModelOptions();
        defaultExampleListOptions.setCheckerEnabled(false);
    }

    private final GuiFragmentModel fragModel;

    private final List<ExampleList> exampleLists = new ArrayList<>();

    private final StructureTableModelOptions exampleListOptions;

    private final List<MarkushEditorModelListener> listeners = new ArrayList<>();

    /**
     * One listener instance is kept so that removeExampleList can pass to removeListener the same
     * object that was added.
     */
    private final StructureTableModelListener exampleListener = this::fireExampleListEvent;

    /**
     * -1 means no list is selected; any other value indexes exampleLists.
     */
    private int currentExampleListIndex = -1;

    public MarkushEditorModel(Molecule molecule, boolean clone) throws IOException {
        this(molecule, defaultExampleListOptions, clone);
    }

    public MarkushEditorModel(Molecule molecule, StructureTableModelOptions exampleListOptions,
                              boolean clone) throws IOException {
        this.exampleListOptions = exampleListOptions.clone();

        // With clone false, the caller's molecule loses its example-list properties as they are
        // read below.
        Molecule markush = clone ? molecule.clone() : molecule;
        // A missing or empty count property gives zero lists; a non-numeric value throws
        // IOException.
        int exampleListCount = convertToInt(getAndRemoveMoleculeProperty(markush, PROP_EXAMPLE_LIST_COUNT));
        List<String> exampleListNames = new ArrayList<>();
        List<List<ColumnDescriptor>> exampleListColumns = new ArrayList<>();
        List<List<Molecule>> exampleListStructures = new ArrayList<>();
        // Every example-list property is read and cleared before GuiFragmentModel is built, so the
        // molecule given to it no longer carries them.
        for (int i = 0; i < exampleListCount; i++) {
            String name = getAndRemoveMoleculeProperty(markush, getExampleListNameProp(i));
            String columns = getAndRemoveMoleculeProperty(markush, getExampleListColumnsProp(i));
            String struct = getAndRemoveMoleculeProperty(markush, getExampleListStructuresProp(i));
            exampleListNames.add(name);
            // An empty column property means no custom columns, so createExampleListModel falls
            // back to the shared options.
            exampleListColumns.add(columns.isEmpty() ? ListUtils.of() : importExampleListColumns(i, columns));
            exampleListStructures.add(struct.isEmpty() ? ListUtils.of() : MoleculeUtils.readMolecules(struct));
        }

        fragModel = new GuiFragmentModel(markush);
        fragModel.addListener(this::fireFragmentModelEvent);

        // Second pass, because createExampleListModel needs fragModel, which exists only from here
        // on.
        for (int i = 0; i < exampleListCount; i++) {
            String name = exampleListNames.get(i);
            // exampleLists fills up as this loop runs, so a name repeated among imported lists
            // fails as DUPLICATE on its second occurrence; a missing name reads as "" and fails as
            // BLANK.
            if(verifyExampleListName(name) != ExampleListNameVerificationResult.VALID) {
                throw new IOException(String.format(INVALID_NAME_WHEN_IMPORTING_MESSAGE, name, i, verifyExampleListName(name)));
            }
            StructureTableModel tableModel = createExampleListModel(exampleListColumns.get(i));
            StructureTableModelImporter.createInitialImporter()
                    .importAll(tableModel, exampleListStructures.get(i), false);
            // The listener is attached only after the import, so events fired while importing do
            // not reach this model's listeners.
            tableModel.addListener(exampleListener);
            exampleLists.add(new ExampleList(name, tableModel));
        }

        exampleLists.stream().map(ExampleList::getTableModel).forEach(StructureTableModel::updateValidation);
        // The first list becomes current without a selection event; no listener can be registered
        // yet at this point.
        if (exampleLists.size() > 0) {
            currentExampleListIndex = 0;
        }
    }

    public MarkushEditorModel(GuiFragmentModel fragModel) {
        this(fragModel, defaultExampleListOptions);
    }

    /**
     * Starts with no example lists and no selection.
     */
    public MarkushEditorModel(GuiFragmentModel fragModel, StructureTableModelOptions exampleListOptions) {
        this.fragModel = Objects.requireNonNull(fragModel);
        this.fragModel.addListener(this::fireFragmentModelEvent);
        this.exampleListOptions = exampleListOptions.clone();
    }

    /**
     * Clears the property by setting it to null; an absent value yields "", so callers treat
     * missing and empty alike.
     */
    private static String getAndRemoveMoleculeProperty(Molecule molecule, String key) {
        Object prop = molecule.getPropertyObject(key);
        molecule.setProperty(key, null);
        return prop == null ? "" : prop.toString();
    }

    /**
     * isEmpty also covers null, giving 0; "3" gives 3, while "x" throws an IOException that quotes
     * "x".
     */
    private static int convertToInt(String str) throws IOException {
        try {
            return StringUtils.isEmpty(str) ? 0 : Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new IOException(String.format(NUMBER_OF_EXAMPLE_LISTS_CANNOT_BE_PARSED_MESSAGE, str));
        }
    }

    private static String getExampleListNameProp(int index) {
        return String.format(PROP_EXAMPLE_LIST_NAME_PATTERN, index);
    }

    private static String getExampleListColumnsProp(int index) {
        return String.format(PROP_EXAMPLE_LIST_COLUMNS_PATTERN, index);
    }

    private static String getExampleListStructuresProp(int index) {
        return String.format(PROP_EXAMPLE_LIST_STRUCTURES_PATTERN, index);
    }

    /**
     * Expects comma-separated "name:type" pairs. Names are URL-encoded on export, so a comma or
     * colon inside a name arrives as a percent escape and does not disturb either split. Duplicate
     * names are checked after decoding.
     */
    private static List<ColumnDescriptor> importExampleListColumns(int exampleListIndex, String prop)
            throws IOException {
        String[] descriptorStrings = prop.split(",");
        List<ColumnDescriptor> columns = new ArrayList<>();
        for (int i = 0; i < descriptorStrings.length; i++) {
            columns.add(importExampleListColumn(exampleListIndex, i, descriptorStrings[i]));
        }

        Set<String> nameSet = new HashSet<>();
        for (ColumnDescriptor column : columns) {
            if (!nameSet.add(column.getName())) {
                throw new IOException(String.format(DUPLICATE_COLUMN_NAME_MESSAGE, exampleListIndex, column.getName()));
            }
        }

        return columns;
    }

    /**
     * "a:b:c" gives three parts and is reported as two colons. String.split drops trailing empty
     * strings, so "a:" gives one part and is reported as zero colons.
     */
    private static ColumnDescriptor importExampleListColumn(int exampleListIndex, int columnIndex, String prop)
            throws IOException {
        String[] nameAndType = prop.split(":");
        if (nameAndType.length != 2) {
            throw new IOException(String.format(MALFORMED_COLUMN_DESCRIPTOR_MESSAGE,
                    exampleListIndex, columnIndex, nameAndType.length - 1));
        }
        return new ColumnDescriptor(urlDecode(nameAndType[0]), ColumnType.fromString(nameAndType[1]));
    }

    /**
     * Names, non-fixed columns and rows are collected now, on the calling thread. The returned
     * Callable only writes properties onto the markush returned by the fragment model and
     * serializes structures, and it can throw IOException from exportExamples. The count and each
     * name are always written. Columns and structures are written only when non-empty, which the
     * importer reads back as empty because an absent property becomes "".
     */
    public Callable<RgMolecule> prepareExport() {
        RgMolecule markush = fragModel.getMarkush();

        int exampleListCount = exampleLists.size();
        List<String> exampleListNames = exampleLists.stream()
                .map(ExampleList::getName)
                .collect(Collectors.toList());
        List<List<ColumnDescriptor>> examplesListColumns = exampleLists.stream()
                .map(ExampleList::getTableModel)
                .map(StructureTableModel::getNonFixedColumns)
                .collect(Collectors.toList());
        List<List<Molecule>> exampleListStructures = exampleLists.stream()
                .map(ExampleList::getTableModel)
                .map(StructureTableModel::exportAllRows)
                .collect(Collectors.toList());

        return () -> {
            markush.setProperty(PROP_EXAMPLE_LIST_COUNT, String.valueOf(exampleListCount));
            for (int i = 0; i < exampleListCount; i++) {
                markush.setProperty(getExampleListNameProp(i), exampleListNames.get(i));
                List<ColumnDescriptor> columns = examplesListColumns.get(i);
                if (!columns.isEmpty()) {
                    markush.setProperty(getExampleListColumnsProp(i), exportExampleListColumns(columns));
                }
                List<Molecule> structures = exampleListStructures.get(i);
                if (!structures.isEmpty()) {
                    markush.setProperty(getExampleListStructuresProp(i), exportExamples(structures));
                }
            }
            return markush;
        };
    }

    /**
     * Comma-joined "name:type" pairs, the inverse of importExampleListColumns.
     */
    private static String exportExampleListColumns(List<ColumnDescriptor> columns) {
        return columns.stream()
                .map(MarkushEditorModel::exportExampleListColumn)
                .collect(Collectors.joining(","));
    }

    private static String exportExampleListColumn(ColumnDescriptor column) {
        return urlEncode(column.getName()) + ":" + column.getType().toString();
    }

    /**
     * All molecules go into one mrv document in memory. The buffer is read only after
     * try-with-resources has closed the exporter, so everything written is in it.
     */
    private static String exportExamples(List<Molecule> molecules) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (MolExporter exporter = new MolExporter(output, EXAMPLE_LIST_FORMAT)) {
            for (Molecule mol : molecules) {
                exporter.write(mol);
            }
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    public GuiFragmentModel getFragmentModel() {
        return fragModel;
    }

    public int getExampleListCount() {
        return exampleLists.size();
    }

    public ExampleList getExampleList(int index) {
        return exampleLists.get(index);
    }

    /**
     * A read-only view that stays backed by the live list, so it shows later additions and
     * removals.
     */
    public List<ExampleList> getExampleLists() {
        return Collections.unmodifiableList(exampleLists);
    }

    public OptionalInt getCurrentExampleListIndex() {
        return currentExampleListIndex == -1
                ? OptionalInt.empty()
                : OptionalInt.of(currentExampleListIndex);
    }

    public Optional<ExampleList> getCurrentExampleList() {
        return currentExampleListIndex == -1
                ? Optional.empty()
                : Optional.of(getExampleList(currentExampleListIndex));
    }

    /**
     * -1 passes the bounds check but changes nothing, and reselecting the current index is also a
     * no-op. Otherwise the newly selected list's hit coloring is applied to the fragment model
     * before listeners are told.
     */
    public void selectExampleList(int index) {
        if (index < -1 || index >= getExampleListCount()) {
            throw new IndexOutOfBoundsException("Invalid example list index: " + index
                    + ", count of lists: " + getExampleListCount());
        }
        if (index != -1 && index != currentExampleListIndex) {
            currentExampleListIndex = index;
            exampleLists.get(index).getTableModel().applyHitColoringToFragmentModel();
            fireExampleListSelectionChangedEvent();
        }
    }

    public ExampleList addExampleList(String name) {
        return addExampleList(name, ListUtils.of());
    }

    public ExampleList addExampleList(String name, List<Molecule> molecules) {
        return addExampleList(name, molecules, true);
    }

    /**
     * The default initial importer is used; with the two-argument overload clone is true.
     */
    public ExampleList addExampleList(String name, List<Molecule> molecules, boolean clone) {
        return addExampleList(name, molecules, StructureTableModelImporter.createInitialImporter(), clone);
    }

    /**
     * The name is validated and the importer checked before any table model is built, so a
     * rejected call leaves the model unchanged. The new list becomes current at the old count,
     * which is its index after the add. Only listOfExampleListsChanged fires; no selection event
     * is sent.
     */
    public ExampleList addExampleList(String name, List<Molecule> molecules,
                                      StructureTableModelImporter importer, boolean clone) {
        if (!importer.isInitialImporter()) {
            throw new IllegalArgumentException("Initial importer is required.");
        }
        requireValidName(name);
        Objects.requireNonNull(molecules);
        StructureTableModel tableModel = createExampleListModel(ListUtils.of());
        if (!molecules.isEmpty()) {
            importer.importAll(tableModel, molecules, clone);
        }
        tableModel.addListener(exampleListener);
        currentExampleListIndex = getExampleListCount();
        ExampleList newExampleList = new ExampleList(name, tableModel);
        exampleLists.add(newExampleList);
        fireListOfExampleListsChangedEvent();
        return newExampleList;
    }

    /**
     * The shared options object is reused when there are no columns. With columns, a clone is made
     * so that one list's column set does not reach the others. The null check requires fragModel
     * to be assigned before this runs.
     */
    private StructureTableModel createExampleListModel(List<ColumnDescriptor> columns) {
        Objects.requireNonNull(fragModel);
        StructureTableModelOptions options;
        if (!columns.isEmpty()) {
            options = exampleListOptions.clone();
            options.setColumns(columns);
        } else {
            options = exampleListOptions;
        }
        return new StructureTableModel(fragModel, options);
    }

    /**
     * The early return on an unchanged name is needed because requireValidName would otherwise
     * find the list's own name and report DUPLICATE. ExampleList is immutable, so a new instance
     * wraps the same table model, which keeps its listener, and the selection index stays the
     * same.
     */
    public void renameExampleList(int index, String newName) {
        ExampleList current = exampleLists.get(index);
        if (current.getName().equals(newName)) {
            return;
        }
        requireValidName(newName);
        exampleLists.set(index, new ExampleList(newName, current.getTableModel()));
        fireListOfExampleListsChangedEvent();
    }

    private void requireValidName(String name) {
        ExampleListNameVerificationResult result = verifyExampleListName(name);
        if (result != ExampleListNameVerificationResult.VALID) {
            throw new IllegalArgumentException("Example list name \"" + name
                    + "\" is invalid. " + result.toString() + ".");
        }
    }

    /**
     * Blankness is checked first, so "  " gives BLANK even when it is also in use. The duplicate
     * check is an exact, case-sensitive match.
     */
    public ExampleListNameVerificationResult verifyExampleListName(String name) {
        return StringUtils.isBlank(name) ? ExampleListNameVerificationResult.BLANK :
                isAlreadyInUse(name) ? ExampleListNameVerificationResult.DUPLICATE : ExampleListNameVerificationResult.VALID;
    }

    /**
     * toString returns the user-facing message, which is empty for VALID; it is appended to
     * exception texts.
     */
    public enum ExampleListNameVerificationResult {
        VALID(""),
        DUPLICATE("The name is already in use"),
        BLANK("The name must contain at least one non-whitespace character");

        private final String errorMessage;

        ExampleListNameVerificationResult(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return errorMessage;
        }
    }

    /**
     * Numbering starts at 2 and always suffixes the base name. With "Unnamed" and "Unnamed (2)"
     * taken, a blank input tries "Unnamed", then "Unnamed (2)", and returns "Unnamed (3)".
     */
    public String convertToValidExampleListName(String name) {
        String baseName = StringUtils.isBlank(name) ? BASE_NAME_FOR_UNNAMED_EXAMPLE_LISTS : name;
        String uniqueName = baseName;
        int number = 2;
        while(isAlreadyInUse(uniqueName)) {
            uniqueName = String.format(UNIQUE_NAME_PATTERN_FOR_DUPLICATE_NAMES, baseName, number);
            number++;
        }
        return uniqueName;
    }

    private boolean isAlreadyInUse(String name) {
        return exampleLists.stream().map(ExampleList::getName).anyMatch(n -> n.equals(name));
    }

    /**
     * The removed model's listener is detached first. The index is then adjusted: with four lists
     * and current 2, removing 1 makes current 1 (same list). Removing 2 keeps 2, which now refers
     * to the former list 3. With current 3, removing 3 gives 2, and removing the only list gives
     * -1. Only listOfExampleListsChanged fires, even when the current list changed.
     */
    public void removeExampleList(int index) {
        exampleLists.remove(index).getTableModel().removeListener(exampleListener);

        int count = getExampleListCount();
        if (index < currentExampleListIndex) {
            currentExampleListIndex--;
        } else if (currentExampleListIndex >= count) {
            currentExampleListIndex = count - 1;
        }

        fireListOfExampleListsChangedEvent();
    }

    /**
     * Listeners are called in registration order; a listener added twice is called twice, and
     * removeListener removes one occurrence.
     */
    public void addListener(MarkushEditorModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MarkushEditorModelListener listener) {
        listeners.remove(listener);
    }

    private void fireExampleListSelectionChangedEvent() {
        listeners.forEach(MarkushEditorModelListener::exampleListSelectionChanged);
    }

    private void fireListOfExampleListsChangedEvent() {
        listeners.forEach(MarkushEditorModelListener::listOfExampleListsChanged);
    }

    private void fireFragmentModelEvent(FragmentModelEvent e) {
        listeners.forEach(x -> x.fragmentModelChanged(e));
    }

    private void fireExampleListEvent(StructureTableModelEvent e) {
        listeners.forEach(x -> x.exampleListChanged(e));
    }

    /**
     * UTF-8 is always supported, so the checked exception is only rethrown unchecked. Spaces
     * become '+' and commas and colons become percent escapes.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses urlEncode, turning '+' back into a space; a malformed percent escape makes
     * URLDecoder throw IllegalArgumentException.
     */
    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every callback has an empty default, so an implementation overrides only what it needs.
     */
    public interface MarkushEditorModelListener {

        default void exampleListSelectionChanged() {}

        default void listOfExampleListsChanged() {}

        default void fragmentModelChanged(FragmentModelEvent e) {}

        default void exampleListChanged(StructureTableModelEvent e) {}

    }

    /**
     * An immutable name/table-model pair; the constructor is private, so only the enclosing model
     * creates instances, and renaming replaces one.
     */
    public static class ExampleList {

        private final String name;
        private final StructureTableModel model;

        private ExampleList(String name, StructureTableModel model) {
            this.name = name;
            this.model = model;
        }

        public String getName() {
            return name;
        }

        public StructureTableModel getTableModel() {
            return model;
        }
    }
}
