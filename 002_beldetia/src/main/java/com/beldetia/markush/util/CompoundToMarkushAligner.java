/*
 * Moves a compound's coordinates onto a Markush scaffold. A partial Markush search pairs groups of
 * atoms, and the pairs where each side is a single atom become a mapping from scaffold atoms to
 * compound atoms. MolAligner then uses that mapping to move the compound. When the search finds
 * nothing, the compound is left unchanged.
 */
package com.beldetia.markush.util;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolAligner;

import com.beldetia.markush.search.MarkushMatcher;
import com.beldetia.markush.search.MarkushMatching;
import com.beldetia.markush.search.MarkushMatchingType;

import java.util.Arrays;
import java.util.Optional;

/**
 * Aligns non-markush molecules on a markush.
 */
public class CompoundToMarkushAligner {

    private CompoundToMarkushAligner() {
    }

    public static void align(Molecule markush, Molecule compound) {
        int[] alignmentMapping = calculateAlignmentMapping(markush, compound);
        // A null mapping means the partial search found no match, so the aligning step is skipped.
        if (alignmentMapping != null) {
            MolAligner aligner = new MolAligner(getScaffold(markush), compound);
            aligner.calculate(alignmentMapping);
            aligner.align();
        }
    }

    static int[] calculateAlignmentMapping(Molecule markush, Molecule compound) {
        MarkushMatcher matcher = new MarkushMatcher(MarkushMatchingType.PARTIAL);
        matcher.setMarkush(markush);
        matcher.setCompound(compound);

        Optional<MarkushMatching> matching = matcher.find();
        if (!matching.isPresent()) {
            return null;
        }

        int[][] hitInMarkush = matching.get().getHitInMarkush().getGroupHit();
        int[][] hitInCompound = matching.get().getHitInCompound().getGroupHit();

        // The array is indexed by scaffold atom, and -1 marks a scaffold atom with no compound
        // partner. For example, with a 5-atom scaffold where only hits on markush atoms 0 and 3
        // are single-atom, the result is [c0,-1,-1,c3,-1].
        int[] alignmentMapping = new int[getScaffold(markush).getAtomCount()];
        Arrays.fill(alignmentMapping, -1);

        // only single-atom hits of scaffold atoms are mapped
        for (int i = 0; i < hitInMarkush.length; ++i) {
            if (hitInMarkush[i].length == 1 && hitInCompound[i].length == 1) {
                int markushAtom = hitInMarkush[i][0];
                int compoundAtom = hitInCompound[i][0];
                // Hit indices outside the scaffold's atom range are dropped, which keeps the array
                // write in bounds.
                if (markushAtom >= 0 && markushAtom < alignmentMapping.length) {
                    alignmentMapping[markushAtom] = compoundAtom;
                }
            }
        }

        return alignmentMapping;
    }

    private static Molecule getScaffold(Molecule markush) {
        // For an RgMolecule only the root is used, so both the mapping size and the aligner's
        // reference are the scaffold alone.
        return markush instanceof RgMolecule ? ((RgMolecule) markush).getRoot() : markush;
    }

}
