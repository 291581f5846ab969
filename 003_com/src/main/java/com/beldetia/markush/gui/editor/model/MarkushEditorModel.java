package com.beldetia.markush.gui.editor.model;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.structures.model.ColumnDescriptor;
import com.beldetia.markush.gui.structures.model.ColumnType;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableModelImporter;
import com.beldetia.markush.gui.structures.model.StructureTableModelOptions;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelListener;
import com.beldetia.markush.util.ListUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.markush.util.UrlEncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

/**
 * The model that represents the state of a Markush editor.
 * This enables saving and loading all important aspects of the Markush definition and the state of the editor.
 */
public class MarkushEditorModel {

    private static final String NUMBER_OF_EXAMPLE_LISTS_CANNOT_BE_PARSED_MESSAGE =
            "Malformed Markush structure: the property containing the number of example lists cannot be parsed."
                    + " Its value is: %s.";
    private static final String NUMBER_OF_EXAMPLE_LISTS_IS_NEGATIVE_MESSAGE =
            "Malformed Markush structure: the number of example lists must not be negative. Its value is: %d.";
    private static final String DUPLICATE_COLUMN_NAME_MESSAGE =
            "Malformed Markush structure: in example list %d, the column name \"%s\" appears twice.";
    private static final String MALFORMED_COLUMN_DESCRIPTOR_MESSAGE =
            "Malformed Markush structure: the column property of example list %d is malformed. The descriptor for"
                    + " each column must be of the form \"name:type\", but the descriptor of column %d contains %d"
                    + " colons.";
    private static final String INVALID_NAME_WHEN_IMPORTING_MESSAGE =
            "Malformed Markush structure: the name \"%s\" of example list %d is invalid. %s.";
    private static final String BASE_NAME_FOR_UNNAMED_EXAMPLE_LISTS = "Unnamed";
    private static final String UNIQUE_NAME_PATTERN_FOR_DUPLICATE_NAMES = "%s (%d)";

    /**
     * Keys under which example lists are stored on the Markush. isMarkushEditorModelPropertyKey
     * recognizes only keys starting with PROP_EXAMPLE_LIST_PREFIX, so any new key needs that
     * prefix.
     */
    private static final String PROP_EXAMPLE_LIST_PREFIX = "example_list_";
    private static final String PROP_EXAMPLE_LIST_COUNT = "example_list_count";
    private static final String PROP_EXAMPLE_LIST_NAME_PATTERN = "example_list_%d_name";
    private static final String PROP_EXAMPLE_LIST_STRUCTURES_PATTERN = "example_list_%d_structures";
    private static final String PROP_EXAMPLE_LIST_COLUMNS_PATTERN = "example_list_%d_columns";

    private static final String EXAMPLE_LIST_FORMAT = "mrv";
    /**
     * Shared by every model built without explicit options. Constructors clone it, so no model
     * modifies this instance.
     */
    private static final StructureTableModelOptions defaultExampleListOptions = new StructureTableModelOptions();
    static {
        defaultExampleListOptions.setCheckerEnabled(false);
    }

    private final GuiFragmentModel fragModel;
    private final List<ExampleList> exampleLists = new ArrayList<>();
    private final StructureTableModelOptions exampleListOptions;
    private final List<MarkushEditorModelListener> listeners = new ArrayList<>();
    /**
     * Kept in a field because each method-reference evaluation creates a new object.
     * removeExampleList must remove the same instance that was added.
     */
    private final StructureTableModelListener exampleListener = this::fireExampleListEvent;
    /**
     * -1 means no example list is selected. Any other value is a valid index into exampleLists.
     */
    private int currentExampleListIndex = -1;

    /**
     * Constructs a Markush editor model from a Markush.
     *
     * @param molecule the molecule that is either a Markush (and contains Markush-specific properties)
     *                 or a simple molecule that may be imported as a Markush (and may or may not contain properties)
     * @param clone whether to clone the input molecule. Set this to {@code true} unless ownership of the
     *              input molecule is transferred to this constructor
     * @throws IOException if {@code molecule} is malformed (e.g. invalid representation of Markush-specific
     *                     properties)
     */
    public MarkushEditorModel(Molecule molecule, boolean clone) throws IOException {
        this(molecule, defaultExampleListOptions, clone);
    }

    /**
     * Same as {@link #MarkushEditorModel(Molecule, boolean)} except that the specified
     * {@code exampleListOptions} are applied for example lists.
     */
    public MarkushEditorModel(
            Molecule molecule, StructureTableModelOptions exampleListOptions, boolean clone) throws IOException {
        // Cloned so later changes to the caller's options do not reach this model.
        this.exampleListOptions = exampleListOptions.clone();

        Molecule markush = clone ? molecule.clone() : molecule;

        // Properties are read and removed before the fragment model is built, so GuiFragmentModel
        // gets a molecule without example-list properties. With clone false, they are stripped
        // from the caller's molecule.
        int exampleListCount =
                convertExampleListCountToInt(getAndRemoveMoleculeProperty(markush, PROP_EXAMPLE_LIST_COUNT));
        if (exampleListCount < 0) {
            throw new IOException(String.format(NUMBER_OF_EXAMPLE_LISTS_IS_NEGATIVE_MESSAGE, exampleListCount));
        }

        List<String> exampleListNames = new ArrayList<>();
        List<List<ColumnDescriptor>> exampleListColumns = new ArrayList<>();
        List<List<Molecule>> exampleListStructures = new ArrayList<>();
        for (int i = 0; i < exampleListCount; i++) {
            // A missing property reads as "", which gives no columns or no structures. A missing
            // name becomes BLANK and is rejected below.
            String name = getAndRemoveMoleculeProperty(markush, getExampleListNameProp(i));
            String columns = getAndRemoveMoleculeProperty(markush, getExampleListColumnsProp(i));
            String struct = getAndRemoveMoleculeProperty(markush, getExampleListStructuresProp(i));

            exampleListNames.add(name);
            exampleListColumns.add(columns.isEmpty() ? ListUtils.of() : importExampleListColumns(i, columns));
            exampleListStructures.add(struct.isEmpty() ? ListUtils.of() : MoleculeUtils.readMolecules(struct));
        }

        // Must be assigned before createExampleListModel, which requires a fragment model.
        fragModel = new GuiFragmentModel(markush);
        fragModel.addListener(this::fireFragmentModelEvent);

        // Each name is checked against the lists added so far, so a name repeated in the file is
        // reported as DUPLICATE at its second occurrence.
        for (int i = 0; i < exampleListCount; i++) {
            String name = exampleListNames.get(i);
            if (verifyExampleListName(name) != ExampleListNameVerificationResult.VALID) {
                throw new IOException(String.format(
                        INVALID_NAME_WHEN_IMPORTING_MESSAGE, name, i, verifyExampleListName(name)));
            }

            StructureTableModel tableModel = createExampleListModel(exampleListColumns.get(i));
            // clone is false because these molecules were just parsed from the property string and
            // nothing else holds them.
            StructureTableModelImporter.createInitialImporter().importAll(tableModel, exampleListStructures.get(i), false);
            tableModel.addListener(exampleListener);

            exampleLists.add(new ExampleList(name, tableModel));
        }
        // Validation runs only after every list has been added.
        exampleLists.stream().map(ExampleList::getTableModel).forEach(StructureTableModel::updateValidation);
        // The first list is selected when any exist, without a selection event or hit coloring.
        if (exampleLists.size() > 0) {
            currentExampleListIndex = 0;
        }
    }

    /**
     * Constructs a Markush editor model without example lists from a fragment model.
     *
     * @param fragModel a fragment model, not null. It is used directly by this Markush editor model, not copied.
     */
    public MarkushEditorModel(GuiFragmentModel fragModel) {
        this(fragModel, defaultExampleListOptions);
    }

    /**
     * Same as {@link #MarkushEditorModel(GuiFragmentModel)} except that the specified
     * {@code exampleListOptions} are applied for example lists.
     */
    public MarkushEditorModel(GuiFragmentModel fragModel, StructureTableModelOptions exampleListOptions) {
        this.fragModel = Objects.requireNonNull(fragModel);
        this.fragModel.addListener(this::fireFragmentModelEvent);
        this.exampleListOptions = exampleListOptions.clone();
    }

    /**
     * Returns "" for an absent property, so callers test isEmpty rather than null.
     */
    private static String getAndRemoveMoleculeProperty(Molecule molecule, String key) {
        Object prop = molecule.getPropertyObject(key);
        molecule.setProperty(key, null);
        return prop == null ? "" : prop.toString();
    }

    // Keep the return type of this method in sync with getExampleListCount() and the type of currentExampleListIndex
    private static int convertExampleListCountToInt(String str) throws IOException {
        try {
            // a null or empty string means there's no example list (0 example lists)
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

    private static List<ColumnDescriptor> importExampleListColumns(int exampleListIndex, String prop)
            throws IOException {
        // Descriptors are comma-separated "name:type" pairs as written by
        // exportExampleListColumns. String.split drops trailing empty entries, so a trailing comma
        // adds no column.
        String[] descriptorStrings = prop.split(",");
        List<ColumnDescriptor> columns = new ArrayList<>();
        for (int i = 0; i < descriptorStrings.length; i++) {
            columns.add(importExampleListColumn(exampleListIndex, i, descriptorStrings[i]));
        }

        // verify that column names are unique (so the table model can be constructed)
        Set<String> nameSet = new HashSet<>();
        for (ColumnDescriptor column : columns) {
            if (!nameSet.add(column.getName())) {
                throw new IOException(String.format(
                        DUPLICATE_COLUMN_NAME_MESSAGE,
                        exampleListIndex,
                        column.getName()));
            }
        }
        return columns;
    }

    private static ColumnDescriptor importExampleListColumn(int exampleListIndex, int columnIndex, String prop)
            throws IOException {
        // The message reports length - 1 as the colon count, e.g. "a:b:c" splits into 3 and is
        // reported as 2 colons.
        String[] nameAndType = prop.split(":");
        if (nameAndType.length != 2) {
            throw new IOException(String.format(MALFORMED_COLUMN_DESCRIPTOR_MESSAGE,
                    exampleListIndex,
                    columnIndex,
                    nameAndType.length - 1));
        }
        // restore reverses the UrlEncodingUtils.encode applied in exportExampleListColumn.
        return new ColumnDescriptor(UrlEncodingUtils.restore(nameAndType[0]), ColumnType.fromString(nameAndType[1]));
    }

    /**
     * Prepares for saving this Markush editor model into a Markush file (e.g. into an .mrv file).
     * The returned object is a callable because some of the work (storing the example lists as properties
     * of the Markush structure) is deferred until {@link Callable#call} is invoked.
     *
     * @return a callable that returns the Markush structure with the example lists stored in its properties
     */
    public Callable<RgMolecule> prepareExport() {
        // Names, columns and rows are captured now, when prepareExport is called. Later edits to
        // the example lists do not change what the callable writes; only setting the properties on
        // markush is deferred.
        RgMolecule markush = fragModel.getMarkush();
        int exampleListCount = exampleLists.size();
        List<String> exampleListNames = exampleLists.stream().map(ExampleList::getName).collect(Collectors.toList());
        List<List<ColumnDescriptor>> examplesListColumns = exampleLists.stream()
                .map(ExampleList::getTableModel)
                .map(StructureTableModel::getNonFixedColumns)
                .collect(Collectors.toList());
        List<List<Molecule>> exampleListStructures = exampleLists.stream()
                .map(ExampleList::getTableModel)
                .map(StructureTableModel::exportAllRows)
                .collect(Collectors.toList());

        return () -> {
            // The count is always written, even 0. Columns and structures are written only when
            // non-empty, which matches the import side reading missing properties as empty.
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

    private static String exportExampleListColumns(List<ColumnDescriptor> columns) {
        return columns.stream().map(MarkushEditorModel::exportExampleListColumn).collect(Collectors.joining(","));
    }

    private static String exportExampleListColumn(ColumnDescriptor column) {
        return UrlEncodingUtils.encode(column.getName()) + ":" + column.getType().toString();
    }

    private static String exportExamples(List<Molecule> molecules) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The buffer is read only after the try block has closed the exporter.
        try (MolExporter exporter = new MolExporter(output, EXAMPLE_LIST_FORMAT)) {
            for (Molecule mol : molecules) {
                exporter.write(mol);
            }
        }
        // The bytes are decoded as UTF-8. On import the string goes back through
        // MoleculeUtils.readMolecules.
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * @return the model that contains the Markush structure and the fragments with R-atoms of this Markush
     */
    public GuiFragmentModel getFragmentModel() {
        return fragModel;
    }

    /**
     * @return the number of example lists in this Markush editor model
     */
    // Keep the type of the return value of convertExampleListCountToInt() in sync with this type
    public int getExampleListCount() {
        return exampleLists.size();
    }

    /**
     * Gets an example list by index.
     *
     * @param index the zero-based index of an example list, must be between 0 (inclusive) and {@link #getExampleListCount()} (exclusive)
     * @return the example list at the specified index
     * @see #getExampleLists()
     */
    public ExampleList getExampleList(int index) {
        return exampleLists.get(index);
    }

    /**
     * @return a list of the example lists contained by this Markush editor model.
     *      The returned list is unmodifiable but the underlying example lists are not.
     */
    public List<ExampleList> getExampleLists() {
        return Collections.unmodifiableList(exampleLists);
    }

    /**
     * Gets the index of the currently selected example list.
     *
     * @return currently selected example list index or empty if no example list is selected
     */
    public OptionalInt getCurrentExampleListIndex() {
        return currentExampleListIndex == -1 ? OptionalInt.empty() : OptionalInt.of(currentExampleListIndex);
    }

    /**
     * Gets the currently selected example list.
     *
     * @return currently selected example list or empty if no example list is selected
     */
    public Optional<ExampleList> getCurrentExampleList() {
        return currentExampleListIndex == -1 ? Optional.empty() : Optional.of(getExampleList(currentExampleListIndex));
    }

    /**
     * Programmatically selects an example list and applies its hit coloring to the fragment model.
     *
     * @param index the zero-based index of the example list that will be selected (by this method)
     *              or -1, which leaves the selection unchanged
     */
    public void selectExampleList(int index) {
        // -1 passes this check but changes nothing. Selecting the current list again also does
        // nothing, so no event fires and hit coloring is not reapplied.
        if (index < -1 || index >= getExampleListCount()) {
            throw new IndexOutOfBoundsException("Invalid example list index: " + index + ", count of lists: " + getExampleListCount());
        }

        if (index != -1 && index != currentExampleListIndex) {
            currentExampleListIndex = index;
            exampleLists.get(index).getTableModel().applyHitColoringToFragmentModel();
            fireExampleListSelectionChangedEvent();
        }
    }

    /**
     * Adds a new example list.
     *
     * @param name the name of the example list. Blank or duplicated names are not allowed.
     * @return the newly added example list
     * @throws IllegalArgumentException if the verification of the name resulted in an error
     * @see #verifyExampleListName(String)
     */
    public ExampleList addExampleList(String name) {
        return addExampleList(name, ListUtils.of());
    }

    /**
     * Adds a new example list populated with the specified molecules.
     *
     * @param name the name of the example list. Blank or duplicated names are not allowed.
     * @param molecules the molecules of the new example list, not null, but it may be empty
     * @return the newly added example list
     * @throws IllegalArgumentException if the verification of the name resulted in an error
     * @see #verifyExampleListName(String)
     */
    public ExampleList addExampleList(String name, List<Molecule> molecules) {
        return addExampleList(name, molecules, true);
    }

    /**
     * Adds an example list populated with the specified molecules.
     *
     * @param name the name of the example list. Blank or duplicated names are not allowed.
     * @param molecules the molecules of the new example list, not null, but it may be empty
     * @param clone whether to clone the molecules of {@code molecules} before adding them to the
     *              example list. Set this to {@code true} unless ownership of the molecules is transferred.
     * @return the newly added example list
     * @throws IllegalArgumentException if the verification of the name resulted in an error
     * @see #verifyExampleListName(String)
     */
    public ExampleList addExampleList(String name, List<Molecule> molecules, boolean clone) {
        return addExampleList(name, molecules, StructureTableModelImporter.createInitialImporter(), clone);
    }

    /**
     * Adds an example list.
     *
     * @param name the name of the example list. Blank or duplicated names are not allowed.
     * @param molecules the molecules of the new example list are imported by the passed
     *                  {@code importer}. This list may be empty, but not null.
     * @param importer the importer that imports the specified {@code molecules} into the newly created
     *                 example list (after it's been created by this method).
     *                 Must be the {@link StructureTableModelImporter#createInitialImporter() initial importer}
     * @param clone whether to clone the molecules of {@code molecules} before the {@code importer} imports them
     *              into the example list. Set this to {@code true} unless ownership of the molecules is transferred.
     * @return the newly added example list
     * @throws IllegalArgumentException if the verification of the name resulted in an error
     *                                  or if {@code importer} is not the initial importer
     * @see #verifyExampleListName(String)
     * @see StructureTableModelImporter#createInitialImporter()
     */
    public ExampleList addExampleList(
            String name, List<Molecule> molecules, StructureTableModelImporter importer, boolean clone) {
        // Both checks run before a table model is created, so a rejected call creates no model.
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

        // The new list becomes current, and its index is the count before adding. Only
        // listOfExampleListsChanged fires: no selection event and no hit coloring.
        currentExampleListIndex = getExampleListCount();
        ExampleList newExampleList = new ExampleList(name, tableModel);
        exampleLists.add(newExampleList);
        fireListOfExampleListsChangedEvent();
        return newExampleList;
    }

    /**
     * Creates a new table model for example lists, with the specified columns if there are any.
     */
    private StructureTableModel createExampleListModel(List<ColumnDescriptor> columns) {
        Objects.requireNonNull(fragModel);  // the fragment model must be initialized before creating table models
        final StructureTableModelOptions options;
        // Options are cloned only when columns must be set, so this model's options are never
        // mutated. All lists without columns share that one options object.
        if (!columns.isEmpty()) {
            options = exampleListOptions.clone();
            options.setColumns(columns);
        } else {
            options = exampleListOptions;
        }
        return new StructureTableModel(fragModel, options);
    }

    /**
     * Renames an example list.
     *
     * @param index the zero-based index of an example list, must be between 0 (inclusive) and {@link #getExampleListCount()} (exclusive)
     * @param newName the new name of the example list. Blank or duplicated names are not allowed.
     * @throws IllegalArgumentException if the verification of the name resulted in an error
     * @see #verifyExampleListName(String)
     */
    public void renameExampleList(int index, String newName) {
        ExampleList current = exampleLists.get(index);
        // Checked before validation because an unchanged name is in use by this very list and
        // would be rejected as DUPLICATE.
        if (current.getName().equals(newName)) {
            return;
        }

        requireValidName(newName);
        // ExampleList is immutable, so renaming replaces the entry. The table model and its
        // registered listener carry over.
        exampleLists.set(index, new ExampleList(newName, current.getTableModel()));
        fireListOfExampleListsChangedEvent();
    }

    private void requireValidName(String name) {
        ExampleListNameVerificationResult result = verifyExampleListName(name);
        if (result != ExampleListNameVerificationResult.VALID) {
            throw new IllegalArgumentException(
                    "Example list name \"" + name + "\" is invalid. " + result.toString() + ".");
        }
    }

    public ExampleListNameVerificationResult verifyExampleListName(String name) {
        // Blank is checked first, so null or whitespace-only names always report BLANK.
        return StringUtils.isBlank(name) ? ExampleListNameVerificationResult.BLANK :
                isAlreadyInUse(name) ? ExampleListNameVerificationResult.DUPLICATE :
                        ExampleListNameVerificationResult.VALID;
    }

    public String convertToValidExampleListName(String name) {
        // Numbering starts at 2. If "Set" and "Set (2)" are taken, "Set (3)" is returned; a blank
        // name yields "Unnamed", then "Unnamed (2)", and so on.
        String baseName = StringUtils.isBlank(name) ? BASE_NAME_FOR_UNNAMED_EXAMPLE_LISTS : name;
        String uniqueName = baseName;
        int number = 2;
        while (isAlreadyInUse(uniqueName)) {
            uniqueName = String.format(UNIQUE_NAME_PATTERN_FOR_DUPLICATE_NAMES, baseName, number);
            number++;
        }
        return uniqueName;
    }

    private boolean isAlreadyInUse(String name) {
        // Exact, case-sensitive comparison, so "Set" and "set" are distinct.
        return exampleLists.stream().map(ExampleList::getName).anyMatch(n -> n.equals(name));
    }

    /**
     * Removes an example list.
     *
     * @param index the zero-based index of an example list, must be between 0 (inclusive) and {@link #getExampleListCount()} (exclusive)
     */
    public void removeExampleList(int index) {
        // A bad index throws IndexOutOfBoundsException before anything changes. The removed table
        // model is detached from this model and from the fragment model, so it fires no more
        // events here.
        StructureTableModel tableModel = exampleLists.remove(index).getTableModel();
        tableModel.removeListener(exampleListener);
        tableModel.unregisterFragmentModelListener();

        int count = getExampleListCount();  // get the count after removing
        // Example: with 3 lists and index 2 selected, removing any list leaves 2 lists and the
        // index becomes 1. Only listOfExampleListsChanged fires, even when the index changed.
        if (index < currentExampleListIndex) {
            currentExampleListIndex--;
        } else if (currentExampleListIndex >= count) {
            currentExampleListIndex = count - 1;  // becomes -1 if there is no example list remaining
        }

        fireListOfExampleListsChangedEvent();
    }

    /**
     * Adds a Markush editor model listener.
     *
     * @param listener the listener to add
     */
    public void addListener(MarkushEditorModelListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a Markush editor model listener.
     *
     * @param listener the listener to remove
     */
    public void removeListener(MarkushEditorModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are notified in the order they were added. ArrayList.forEach detects modification,
     * so adding or removing a listener from inside a callback throws
     * ConcurrentModificationException.
     */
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

    public static boolean isMarkushEditorModelPropertyKey(String key) {
        // Matches the count key and every per-list key, since all of them start with this prefix.
        return key.startsWith(PROP_EXAMPLE_LIST_PREFIX);
    }

    /**
     * Represents an example list: an immutable pair of a name and a table model.
     * Renaming an example list replaces it with a new instance that shares the table model.
     */
    public static class ExampleList {

        private final String name;
        private final StructureTableModel model;

        /**
         * Private, so ExampleList instances are created only by this model.
         */
        private ExampleList(String name, StructureTableModel model) {
            this.name = name;
            this.model = model;
        }

        /**
         * @return the name of this example list
         */
        public String getName() {
            return name;
        }

        /**
         * Gets the model that contains the structures of this example list.
         *
         * @return the model of this example list
         */
        public StructureTableModel getTableModel() {
            return model;
        }
    }

    /**
     * Listens to model changes made to a Markush editor.
     */
    public interface MarkushEditorModelListener {

        /**
         * Fired when a different example list has been selected with {@link MarkushEditorModel#selectExampleList(int)}.
         */
        default void exampleListSelectionChanged() {}

        /**
         * Fired when an example list has been added, removed or renamed.
         */
        default void listOfExampleListsChanged() {}

        /**
         * Fired when the model of the Markush in this model changes in some way.
         *
         * @param e contains information about the event
         */
        default void fragmentModelChanged(FragmentModelEvent e) {}

        /**
         * Fired when a model change of an example list results in a {@link StructureTableModelEvent}.
         * Note that this modification may not occur in the currently selected example list.
         *
         * @param e the event representing the changes that have occurred in one of the example lists
         */
        default void exampleListChanged(StructureTableModelEvent e) {}
    }

    public enum ExampleListNameVerificationResult {
        VALID(""),
        DUPLICATE("The name is already in use"),
        BLANK("The name must contain at least one non-whitespace character");

        private final String errorMessage;

        ExampleListNameVerificationResult(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * The message is embedded in exception texts by requireValidName and by the import check.
         * VALID yields "".
         */
        @Override
        public String toString() {
            return errorMessage;
        }
    }
}
