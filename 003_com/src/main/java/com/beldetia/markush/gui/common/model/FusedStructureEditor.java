package com.beldetia.markush.gui.common.model;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * An implementation of {@link StructureEditor} for editing one or more
 * structures that are part of a larger structure, and get saved to a specific
 * set of indices of that larger collection.
 */
public class FusedStructureEditor extends StructureEditor {
    /** The list of the original molecules. */
    private final List<Molecule> originals;
    
    /** The map used for saving molecules by id. */
    private final Map<String, Integer> identityMap;
    
    /** The indices of the molecules that need to be edited. */
    private final BitSet indicesToEdit;
    
    /** Whether and how added structures should be saved. */
    private UnaryOperator<Molecule> additionPolicy = null;
    
    /** Whether and how removed structures should be saved. */
    private UnaryOperator<Molecule> removalPolicy = null;
    
    /** The action that is performed when a save is triggered. */
    private SaveAction saveAction = null;

    /**
     * Creates a new editor for the specified structures at the specified
     * indices.
     * @param originals The original flat structures.
     * @param indices The indices that need to be edited.
     */
    public FusedStructureEditor(List<Molecule> originals, BitSet indices) {
        this.originals = MoleculeUtils.cloneMolecules(originals);
        // With no originals, identityMap and indicesToEdit stay null. Every path that uses them
        // checks originals.isEmpty() first, or loops over zero originals.
        if (originals.isEmpty()) {
            this.identityMap = null;
            this.indicesToEdit = null;
        } else {
            this.identityMap = new HashMap<>();
            // Bits beyond the list size are dropped. For example, indices {1, 5} with 3 originals
            // become {1}.
            this.indicesToEdit = indices.get(0, originals.size());
        }
    }
    
    /**
     * Creates a new editor for the specified structures at the indices that
     * fulfill the specified predicate.
     * @param originals The original flat structures.
     * @param filter The filter used to determine which structures need to be edited.
     */
    public FusedStructureEditor(List<Molecule> originals, Predicate<Molecule> filter) {
        this(originals, createBitSetFromPredicate(originals, filter));
    }

    /**
     * Converts the specified predicate into a {@link BitSet}.
     * @param originals The original flat structures.
     * @param filter The filter used to determine which structures need to be edited.
     * @return The {@code BitSet} representing which indices to edit.
     */
    private static BitSet createBitSetFromPredicate(List<Molecule> originals, Predicate<Molecule> filter) {
        BitSet indices = new BitSet();
        IntStream.range(0, originals.size())
                .filter((i) -> filter.test(originals.get(i)))
                .forEach(indices::set);
        return indices;
    }
    
    @Override
    public Molecule getOriginal() {
        if (originals.isEmpty()) {
            return createEmpty();
        }
        // Each original to edit is cloned and tagged with a fresh id, so that doSave can map the
        // edited fragments back to their indices.
        List<Molecule> filteredClones = indicesToEdit.stream()
                .mapToObj(this::getCloneForEdition)
                .collect(Collectors.toList());
        return fuseFragments(filteredClones, false);
    }
    
    private Molecule getCloneForEdition(int index) {
        Molecule clone = originals.get(index).clone();
        removeInternalProperties(clone);
        storeIdentity(clone, index);
        return clone;
    }
    
    /**
     * Unlike save, internal properties are not stripped from the given molecules, and no Markush
     * is passed on. Each root is split into cloned fragments.
     */
    public void saveAllWithProperties(List<Molecule> molecules) {
        if (!canSave()) {
            throw new IllegalStateException();
        }
        List<Molecule> fragments = molecules.stream()
                .map(StructureEditor::splitRoot)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        doSave(fragments, ReceivedMarkush.empty());
    }

    @Override
    protected void doSave(Molecule editedMolecule) {
        Molecule root = editedMolecule;
        ReceivedMarkush markush = ReceivedMarkush.empty();
        // Only an RgMolecule with at least one R-group counts as a Markush. Its root is cloned and
        // saved as fragments, and the whole RgMolecule goes to saveAction. Anything else is split
        // directly.
        if (editedMolecule instanceof RgMolecule) {
            RgMolecule rgMolecule = (RgMolecule) editedMolecule;
            if (rgMolecule.getRgroupCount() > 0) {
                root = rgMolecule.getRoot().clone();
                markush = ReceivedMarkush.of(rgMolecule);
            }
        }
        removeInternalProperties(root);
        doSave(splitRoot(root, false), markush);
    }

    private void doSave(List<Molecule> editedMolecules, ReceivedMarkush markush) {
        if (originals.isEmpty()) {
            doSave(Collections.emptyList(), editedMolecules, markush);
            return;
        }
        // One slot per original, null by default. A slot left null means no edited fragment was
        // matched to that original.
        List<Molecule> updatedMolecules = new ArrayList<>(Collections.nCopies(originals.size(), null));
        List<Molecule> addedMolecules = new ArrayList<>();
        for (Molecule mol : editedMolecules) {
            // Fragments without a matching id are treated as additions.
            int index = extractIndex(mol);
            if (index == -1) {
                addedMolecules.add(mol);
            } else {
                // Properties stripped for editing, namely claim exclusion and document references,
                // are copied back from the original at that index.
                restoreInternalPropertiesFromOriginal(mol, originals.get(index));
                updatedMolecules.set(index, mol);
            }
        }
        doSave(updatedMolecules, addedMolecules, markush);
    }

    private void doSave(List<Molecule> updatedMolecules, List<Molecule> addedMolecules, ReceivedMarkush markush) {
        // Output order: originals keep their positions. Unedited ones stay as they are, matched
        // ones are replaced, and unmatched ones are dropped unless removalPolicy supplies a
        // replacement. Added molecules are appended at the end.
        List<Molecule> result = new ArrayList<>(originals.size() + addedMolecules.size());
        for (int i = 0; i < originals.size(); i++) {
            if (!indicesToEdit.get(i)) {
                result.add(originals.get(i));
            } else if (updatedMolecules.get(i) != null) {
                result.add(updatedMolecules.get(i));
            } else if (removalPolicy != null) {
                result.add(removalPolicy.apply(originals.get(i)));
            }
        }
        if (additionPolicy != null) {
            addedMolecules.stream().map(additionPolicy).forEachOrdered(result::add);
        } else {
            result.addAll(addedMolecules);
        }
        saveAction.accept(result, markush);
        // saveAction is used only once. After a save, canSave() is false until setSaveAction is
        // called again.
        saveAction = null;
    }

    @Override
    public boolean canSave() {
        return saveAction != null;
    }
    
    public void setAdditionPolicy(UnaryOperator<Molecule> additionPolicy) {
        this.additionPolicy = additionPolicy;
    }
    
    public void setRemovalPolicy(UnaryOperator<Molecule> removalPolicy) {
        this.removalPolicy = removalPolicy;
    }
    
    public void setSaveAction(SaveAction saveAction) {
        this.saveAction = saveAction;
    }
    
    private void storeIdentity(Molecule molecule, int index) {
        // A random base-36 id for each clone. identityMap maps it back to the original's index.
        String id = Long.toUnsignedString(ThreadLocalRandom.current().nextLong(), 36);
        identityMap.put(id, index);
        for (MolAtom atom : molecule.atoms()) {
            atom.putProperty(NonVisiblePropertyKey.INTERNAL_PROPERTY_TEMPORARY_MOLECULE_ID.toString(), id);
        }
    }
    
    private int extractIndex(Molecule molecule) {
        // Ids are removed from the atoms while they are counted, so they do not remain in the
        // saved molecules. Once every id is claimed, remove finds none and the fragment counts as
        // an addition.
        Map<String, Long> foundIds = molecule.atoms().stream()
                .map((atom) -> (String) atom.removeProperty(NonVisiblePropertyKey.INTERNAL_PROPERTY_TEMPORARY_MOLECULE_ID.toString()))
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        // A fragment matches an id carried by at least half its atoms, using integer division. For
        // example, 7 atoms give a threshold of 3. A fragment with no atoms has no ids, so it never
        // matches.
        int threshold = molecule.getAtomCount() / 2;
        return foundIds.entrySet().stream()
                .filter((e) -> e.getValue() >= threshold)
                .map(Map.Entry::getKey)
                .findAny()
                .map(identityMap::remove)
                .orElse(-1);
    }
    
    /**
     * A single fragment with clone false is returned as it is, without copying any properties.
     * Otherwise the two graphical properties are taken from the first fragment.
     */
    public static Molecule fuseFragments(List<Molecule> fragments, boolean clone) {
        if (fragments.size() == 1 && !clone) {
            return fragments.get(0);
        }
        Molecule fusedMol = MoleculeUtils.fuseFragments(fragments, clone);
        if (!fragments.isEmpty()) {
            Molecule from = fragments.get(0);
            String prop1 = NonVisiblePropertyKey.GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY.toString();
            String prop2 = NonVisiblePropertyKey.GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER.toString();
            fusedMol.setPropertyObject(prop1, from.getPropertyObject(prop1));
            fusedMol.setPropertyObject(prop2, from.getPropertyObject(prop2));
        }
        return fusedMol;
    }

    @FunctionalInterface
    public interface SaveAction extends BiConsumer<List<Molecule>, ReceivedMarkush> {}
    
    /**
     * Separates "no Markush received" from a received RgMolecule. get() returns null when empty.
     */
    public static class ReceivedMarkush {
        private final RgMolecule markush;
        
        public static ReceivedMarkush empty() {
            return new ReceivedMarkush(null);
        }
        
        public static ReceivedMarkush of(RgMolecule markush) {
            return new ReceivedMarkush(markush);
        }
        
        private ReceivedMarkush(RgMolecule markush) {
            this.markush = markush;
        }
        
        public boolean isEmpty() {
            return markush == null;
        }
        
        public RgMolecule get() {
            return markush;
        }
    }
}
