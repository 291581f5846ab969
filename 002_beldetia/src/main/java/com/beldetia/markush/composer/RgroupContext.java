/*
 * Records which pairs of an R-atom's attachment positions are joined through the context molecule
 * by a path that avoids the R-atom. transform clones a fragment and adds a temporary bond for each
 * such pair, and removeDummyBonds later deletes those bonds, so the two are meant to be called in
 * that order. EMPTY leaves fragments as they are.
 */
package com.beldetia.markush.composer;

import beldetia.common.util.IntPair;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.MolBreadthFirstSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class RgroupContext {

    /**
     * With a null context and zero attachments, findCyclicAttachments returns before it touches
     * the null context.
     */
    static final RgroupContext EMPTY = new RgroupContext(null, null, 0) {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Molecule transform(Molecule fragment) {
            return fragment;
        }

        @Override
        public void removeDummyBonds(Molecule molecule) {
            // nop
        }
    };

    private static final int TEMPORARY_BOND_TYPE = 9;

    private final Molecule context;
    private final MolAtom ratom;
    private final int attachmentCount;
    private final List<IntPair> cyclicAttachmentPairs;

    public RgroupContext(Molecule context, MolAtom ratom) {
        // The attachment count is the R-atom's bond count, so attachment i means ligand i.
        this(context, ratom, ratom.getBondCount());
    }

    private RgroupContext(Molecule context, MolAtom ratom, int attachmentCount) {
        this.context = context;
        this.ratom = ratom;
        this.attachmentCount = attachmentCount;
        this.cyclicAttachmentPairs = findCyclicAttachments();
    }

    private List<IntPair> findCyclicAttachments() {
        // Fewer than two attachments cannot form a pair.
        if (attachmentCount < 2) {
            return Collections.emptyList();
        }

        List<IntPair> pairs = new ArrayList<>();
        MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(context);
        // Excluding the R-atom means a pair is kept only if its ligands connect another way; for
        // example, ligands 0 and 2 in a ring give pair (0, 2).
        bfs.exclude(ratom);
        for (int i = 0; i < attachmentCount; i++) {
            for (int j = i + 1; j < attachmentCount; j++) {
                if (bfs.run(ratom.getLigand(i), ratom.getLigand(j))) {
                    pairs.add(new IntPair(i, j));
                }
            }
        }
        return pairs;
    }

    public boolean isEmpty() {
        return false;
    }

    public Molecule transform(Molecule fragment) {
        if (cyclicAttachmentPairs.isEmpty()) {
            return fragment;
        }

        // The clone keeps the caller's fragment unchanged, and pair indices are used directly as
        // positions in the getAttachments array.
        Molecule result = fragment.clone();
        MolAtom[] attachAtoms = MolImportUtil.getAttachments(result);
        for (IntPair pair : cyclicAttachmentPairs) {
            result.add(new MolBond(attachAtoms[pair.left()], attachAtoms[pair.right()], TEMPORARY_BOND_TYPE));
        }
        return result;
    }

    public void removeDummyBonds(Molecule mol) {
        // Bonds are first collected into a list so that none are removed while mol.bonds() is
        // being streamed.
        List<MolBond> bondsToRemove = mol.bonds().stream()
                .filter(RgroupContext::isDummyBond)
                .collect(Collectors.toList());
        bondsToRemove.forEach((bond) -> {
            mol.removeBond(bond);
        });
    }

    private static boolean isDummyBond(MolBond bond) {
        return bond.getType() == TEMPORARY_BOND_TYPE
                && bond.getAtom1().getAtno() == 138
                && bond.getAtom2().getAtno() == 138;
    }
}
