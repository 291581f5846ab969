package com.beldetia.markush.gui.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Handles saving the modified structure of a structure editor component.
 * A fragment is <i>non-editable</i> if there is a true value in the indices of the
 * non-editable fragments at the same index.
 * The editable and non-editable fragments are put together when saving.
 */
public class FusedStructureEditor extends StructureEditor {

    private final List<Molecule> originals;
    private final Map<String, Integer> identityMap;
    private final BitSet indicesToKeepUnchanged;

    private UnaryOperator<Molecule> additionPolicy = null;
    private UnaryOperator<Molecule> removalPolicy = null;
    private BiConsumer<List<Molecule>, Optional<RgMolecule>> saveAction = null;

    /**
     * @param originals fragment molecules
     * @param indices non null, size is exactly as the size of originals;
     * for any {@code i} true indicates that fragment is editable,
     * false is non editable
     */
    public FusedStructureEditor(List<Molecule> originals, BitSet indices) {
        // Cloned, so later changes to the caller's molecules do not alter what is saved for
        // untouched fragments.
        this.originals = MoleculeUtils.cloneMolecules(originals);

        // With no originals both helpers stay null. Every path that uses them checks
        // originals.isEmpty() first.
        if (originals.isEmpty()) {
            identityMap = null;
            indicesToKeepUnchanged = null;
        } else {
            identityMap = new HashMap<>();
            indicesToKeepUnchanged = new BitSet();
            for (int i = 0; i< originals.size(); i++) {
                // The bit is inverted here: false in indices means keep unchanged. BitSet.get is
                // false past its length, so a shorter bit set marks the remaining fragments
                // non-editable.
                if (!indices.get(i)) {
                    indicesToKeepUnchanged.set(i);
                }
            }
        }
    }

    /**
     * @param originals fragment molecules
     * @param filter returns true for a molecule from {@code originals} if it is editable, false if not
     */
    public FusedStructureEditor(List<Molecule> originals, Predicate<Molecule> filter) {
        this.originals = MoleculeUtils.cloneMolecules(originals);

        if (originals.isEmpty()) {
            identityMap = null;
            indicesToKeepUnchanged = null;
        } else {
            identityMap = new HashMap<>();
            indicesToKeepUnchanged = new BitSet();
            for (int i = 0; i < originals.size(); i++) {
                if (!filter.test(originals.get(i))) {
                    indicesToKeepUnchanged.set(i);
                }
            }
        }
    }

    @Override
    public Molecule get() {
        if (originals.isEmpty()) {
            return createEmpty();
        }

        List<Molecule> filteredClones = new ArrayList<>();
        for (int i = 0; i < originals.size(); i++) {
            if (!indicesToKeepUnchanged.get(i)) {
                Molecule clone = originals.get(i).clone();
                removeInternalProperties(clone);
                // Tags every atom with a fresh id, so an edited fragment can be matched back to
                // its original position even if the editor reorders fragments.
                storeIdentity(clone, i);
                filteredClones.add(clone);
            }
        }
        // No clone needed: the fragments are already fresh copies. A single fragment is returned
        // as-is.
        return fuseFragments(filteredClones, false);
    }

    /**
     * Saves all molecules with properties.
     *
     * @param molecules molecules with properties
     * @throws IllegalStateException if no save action is set
     * @throws NullPointerException if {@code molecules} contains a null
     */
    public void saveAllWithProperties(List<Molecule> molecules) {
        if (!canSave()) {
            throw new IllegalStateException();
        }
        // Each molecule is split into cloned root fragments. Atom ids from get() survive, so
        // fragments still match their originals.
        List<Molecule> fragments = molecules.stream()
                .map(StructureEditor::splitRoot)
                .flatMap(List::stream)
                .collect(Collectors.toList());
        doSave(fragments, Optional.empty());
    }

    @Override
    protected void doSave(Molecule mol) {
        Molecule root = mol;
        Optional<RgMolecule> markush = Optional.empty();
        if (mol instanceof RgMolecule) {
            RgMolecule rgMolecule = (RgMolecule) mol;
            // Only a molecule with R-groups is passed on as Markush. Its root is cloned so
            // stripping properties leaves the R-group molecule itself untouched.
            if (rgMolecule.getRgroupCount() > 0) {
                root = rgMolecule.getRoot().clone();
                markush = Optional.of(rgMolecule);
            }
        }
        removeInternalProperties(root);
        // No clone: root is already a copy, or the copy made by save().
        doSave(StructureEditor.splitRoot(root, false), markush);
    }

    private void doSave(List<Molecule> editedMolecules, Optional<RgMolecule> markush) {
        if (originals.isEmpty()) {
            // Without originals every edited fragment counts as added.
            doSave(Collections.emptyList(), editedMolecules, markush);
            return;
        }

        // One slot per original. A slot left null means that fragment was deleted in the editor.
        List<Molecule> updatedMolecules = new ArrayList<>(Collections.nCopies(originals.size(), null));
        List<Molecule> addedMolecules = new ArrayList<>();
        for (Molecule mol : editedMolecules) {
            int index = extractIndex(mol);
            // -1 means a new fragment, or a copy whose id was already claimed.
            if (index == -1) {
                addedMolecules.add(mol);
                continue;
            }
            restoreInternalPropertiesFromOriginal(mol, originals.get(index));
            updatedMolecules.set(index, mol);
        }
        doSave(updatedMolecules, addedMolecules, markush);
    }

    private void doSave(List<Molecule> updatedMolecules,
                        List<Molecule> addedMolecules,
                        Optional<RgMolecule> markush) {
        // Result order: surviving originals in their original positions, then added fragments.
        List<Molecule> result = new ArrayList<>(originals.size() + addedMolecules.size());
        for (int i = 0; i < originals.size(); i++) {
            if (indicesToKeepUnchanged.get(i)) {
                result.add(originals.get(i));
            } else if (updatedMolecules.get(i) != null) {
                result.add(updatedMolecules.get(i));
            } else if (removalPolicy != null) {
                result.add(removalPolicy.apply(originals.get(i)));
            }
        }

        if (additionPolicy != null) {
            addedMolecules.stream()
                    .map(additionPolicy)
                    .forEachOrdered(result::add);
        } else {
            result.addAll(addedMolecules);
        }

        saveAction.accept(result, markush);
        // The save action is one-shot: canSave() is false until a new action is set.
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

    public void setSaveAction(BiConsumer<List<Molecule>, Optional<RgMolecule>> saveAction) {
        this.saveAction = saveAction;
    }

    private void storeIdentity(Molecule molecule, int index) {
        // Random 64-bit value in base 36, at most 13 characters.
        String id = Long.toUnsignedString(ThreadLocalRandom.current().nextLong(), 36);
        identityMap.put(id, index);
        for (MolAtom atom : molecule.atoms()) {
            atom.putProperty(NonVisiblePropertyKey.INTERNAL_PROPERTY_TEMPORARY_MOLECULE_ID.toString(), id);
        }
    }

    private int extractIndex(Molecule molecule) {
        // Removing the property from every atom also keeps the temporary id out of saved
        // molecules. Once every handed-out id is claimed, remove finds none and the fragment
        // counts as added.
        Map<String, Long> foundIds = molecule.atoms().stream()
                .map(atom -> (String)atom.removeProperty(NonVisiblePropertyKey.INTERNAL_PROPERTY_TEMPORARY_MOLECULE_ID.toString()))
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        // an id counts as found if at least half of the atoms carry it
        int threshold = molecule.getAtomCount() / 2;
        // Integer division: 5 atoms give threshold 2, and 1 atom gives 0. If a fused fragment of
        // 3+3 atoms carries two ids, both reach 3 and either may be picked. remove() makes each id
        // match at most once.
        return foundIds.entrySet().stream()
                .filter(e -> e.getValue() >= threshold)
                .map(Map.Entry::getKey)
                .findAny()
                .map(identityMap::remove)
                .orElse(-1);
    }

    public static Molecule fuseFragments(List<Molecule> fragments, boolean clone) {
        // Returning the single fragment skips the property copy below; it already has them.
        if (fragments.size() == 1 && !clone) {
            return fragments.get(0);
        }

        Molecule fusedMol = MoleculeUtils.fuseFragments(fragments, clone);
        // Graphical visibility properties come from the first fragment only.
        if (!fragments.isEmpty()) {
            Molecule from = fragments.get(0);
            String prop1 = NonVisiblePropertyKey.GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY.toString();
            String prop2 = NonVisiblePropertyKey.GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER.toString();
            fusedMol.setPropertyObject(prop1, from.getPropertyObject(prop1));
            fusedMol.setPropertyObject(prop2, from.getPropertyObject(prop2));
        }
        return fusedMol;
    }

}
