package com.beldetia.markush.composer;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A decomposition model consists of decomposition fragments and core instances. Core instances are represented by atoms.
 * A decomposition fragment instance represents a variable part of the molecule structure.
 * Decomposition fragments have one or more attachment points to connect them to the core instance.
 * Decomposition fragments of a molecule can be enumerated after a core hit is given.
 * A decomposition model is associated with a target molecule.
 */
final class DecompositionModel {

    /**
     * Carries the core atom index on each new attachment point until its fragment is built. The
     * property is removed in createDecompositionFragmentFromMol.
     */
    private static final String ATTACHMENT_PROP = "composer_decomp_attachment";

    private final List<DecompositionFragment> fragments;
    private final List<CoreAtomInstance> coreAtomInstances;

    /**
     * Constructs a decomposition model for the given target molecule and core hit.
     * @param targetMol target molecule
     * @param coreHit an array of atom indices of the hit in the target molecule
     */
    DecompositionModel(Molecule targetMol, int[] coreHit) {
        fragments = generateFragmentMolecules(targetMol, coreHit).stream()
            .map(DecompositionModel::createDecompositionFragmentFromMol)
            .collect(Collectors.toList());
        coreAtomInstances = collectCoreAtomInstances(targetMol, coreHit);
    }

    List<DecompositionFragment> getFragments() {
        return fragments;
    }

    /**
     * index is a core atom index, meaning a position in the core hit.
     */
    CoreAtomInstance getCoreAtomInstance(int index) {
        return coreAtomInstances.get(index);
    }

    /**
     * Collects the attached atoms to the specified fragment and returns a list of core atom instances in the same order.
     */
    List<CoreAtomInstance> getCoreAtomInstances(DecompositionFragment fragment) {
        // Attachment positions are core atom indices, so they index coreAtomInstances directly.
        return IntStream.range(0, fragment.getAttachmentCount())
                .map(fragment::getAttachmentPosition)
                .mapToObj(this::getCoreAtomInstance)
                .collect(Collectors.toList());
    }

    private static List<Molecule> generateFragmentMolecules(Molecule targetMol, int[] coreHit) {
        // Attachment points are added to, and core atoms removed from, this clone rather than
        // targetMol.
        Molecule target = targetMol.clone();
        int[] reverseHitMap = ComposerUtils.calculateReverseHitMap(coreHit, target.getAtomCount());
        // Coordinates for new attachment points are produced only when the input has coordinates.
        boolean clean2D = targetMol.getDim() > 0;
        for (int i : coreHit) {
            MolAtom coreAtom = target.getAtom(i);
            for (int k = 0; k < coreAtom.getBondCount(); ++k) {
                MolAtom otherAtom = coreAtom.getLigand(k);
                int atomIdx = target.indexOf(otherAtom);
                // Only bonds leaving the core get an attachment point, one per bond. A piece
                // bonded twice to the same core atom therefore gets a duplicate position and is
                // rejected later.
                if (reverseHitMap[atomIdx] < 0) {
                    MolBond oldBond = coreAtom.getBond(k);
                    MolAtom attachmentPoint = MoleculeUtils.addAttachmentPoint(otherAtom, 1, oldBond.getType(), clean2D);
                    // Stores the core atom index, not the target atom index.
                    attachmentPoint.putProperty(ATTACHMENT_PROP, reverseHitMap[i]);
                }
            }
        }
        // Removal runs from the highest index down, so the indices still to be visited stay below
        // every atom already removed.
        for (int i = reverseHitMap.length - 1; i >= 0; --i) {
            if (reverseHitMap[i] >= 0) {
                target.removeAtom(i);
            }
        }
        // Each connected piece left after the core atoms are removed becomes one fragment.
        return Arrays.asList(target.convertToFrags());
    }

    /**
     * Creates a decomposition fragment from the given fragment molecule.
     * Fragment molecule is expected to have properly attached attachment points with the necessary properties.
     */
    private static DecompositionFragment createDecompositionFragmentFromMol(Molecule mol) {
        List<MolAtom> attAtoms = MoleculeUtils.collectAttachmentAtoms(mol);
        // R-group attachment order 1, 2, … follows ascending core atom index.
        attAtoms.sort(Comparator.comparing(atom -> (Integer) atom.getProperty(ATTACHMENT_PROP)));
        int[] attPos = new int[attAtoms.size()];
        int[] attBondType = new int[attAtoms.size()];
        for (int i = 0; i < attAtoms.size(); ++i) {
            MolAtom atom = attAtoms.get(i);
            attPos[i] = (Integer) atom.getProperty(ATTACHMENT_PROP);
            attBondType[i] = atom.getBond(0).getType();
            atom.setRgroupAttachmentPointOrder(i + 1);
            atom.removeProperty(ATTACHMENT_PROP);
        }
        // Duplicates arise when one fragment is bonded more than once to the same core atom.
        if (!checkAttachmentPositions(attPos)) {
            throw new IllegalArgumentException("Duplicate attachment positions found.");
        }
        return new DecompositionFragment(mol, attPos, attBondType);
    }

    /**
     * Returns true if all core indices are unique. Complexity is O(n^2).
     */
    private static boolean checkAttachmentPositions(int[] attPos) {
        for (int i = 0; i < attPos.length; ++i) {
            for (int j = i + 1; j < attPos.length; ++j) {
                if (attPos[i] == attPos[j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Element i corresponds to core atom i, that is, to coreHit[i].
     */
    private static List<CoreAtomInstance> collectCoreAtomInstances(Molecule targetMol, int[] coreHit) {
        return Arrays.stream(coreHit)
            .mapToObj(targetMol::getAtom)
            .map(CoreAtomInstance::new)
            .collect(Collectors.toList());
    }

}
