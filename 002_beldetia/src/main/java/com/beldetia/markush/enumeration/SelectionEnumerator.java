package com.beldetia.markush.enumeration;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Enumerates the structures of a Markush structure, or of the part of it that a selection of fragments keeps.
 */
public final class SelectionEnumerator {

    private static final Random RANDOM = new Random();

    private SelectionEnumerator() {
    }

    /**
     * @param markush Markush structure
     * @param selection selected fragment indices by R-group ID; R-groups not in the map keep all their fragments
     * @return a copy of the Markush structure in which the selected R-groups keep only their selected fragments
     */
    public static RgMolecule createSelectionTruncatedMolecule(RgMolecule markush, Map<Integer, int[]> selection) {
        RgMolecule truncated = markush.clone();
        selection.forEach((rgroupId, selected) -> {
            int index = truncated.findRgroupIndex(rgroupId);
            if (index >= 0 && selected.length > 0) {
                int[] removed = IntStream.range(0, truncated.getRgroupMemberCount(index))
                        .filter(i -> Arrays.stream(selected).noneMatch(s -> s == i))
                        .toArray();
                truncated.removeRgroupMembers(index, removed);
            }
        });
        return truncated;
    }

    /**
     * @param markush Markush structure
     * @param limit maximal number of structures
     * @param random true for structures picked at random, false for the first ones in enumeration order
     * @return enumerated structures
     */
    public static List<Molecule> executeEnumeration(RgMolecule markush, int limit, boolean random) {
        List<Molecule> result = new ArrayList<>();
        if (random) {
            // A draw is known by the members it picked; none is taken twice while others remain.
            BigInteger count = calculateEnumerationCount(markush);
            Set<List<Integer>> drawn = new HashSet<>();
            while (result.size() < limit && count.compareTo(BigInteger.valueOf(drawn.size())) > 0) {
                List<Integer> picks = new ArrayList<>();
                Molecule picked = pickRandomMembers(markush, markush.getRoot(), picks);
                if (drawn.add(picks)) {
                    MolEnumerator enumerator = new MarkushEnumeratorFactory().createEnumerator(picked);
                    if (enumerator.hasMoreElements()) {
                        result.add(enumerator.nextElement());
                    }
                }
            }
        } else {
            MolEnumerator enumerator = new MarkushEnumeratorFactory().createEnumerator(markush);
            while (result.size() < limit && enumerator.hasMoreElements()) {
                result.add(enumerator.nextElement());
            }
        }
        return result;
    }

    /** Replaces each R-atom of a copy of {@code mol} by a member of its R-group picked for that atom alone. */
    private static Molecule pickRandomMembers(RgMolecule markush, Molecule mol, List<Integer> picks) {
        Molecule picked = mol.clone();
        for (MolAtom atom : picked.getAtomArray()) {
            int index = atom.getAtno() == MolAtom.RGROUP ? markush.findRgroupIndex(atom.getRgroup()) : -1;
            if (index >= 0) {
                int member = RANDOM.nextInt(markush.getRgroupMemberCount(index));
                picks.add(member);
                ExpansionUtil.insertRgroupMember(picked, atom,
                        pickRandomMembers(markush, markush.getRgroupMember(index, member), picks), true);
            }
        }
        return picked;
    }

    /**
     * @return the number of structures that the R-groups of the Markush structure encode: for each R-atom, the sum
     * of the counts of its R-group's members, multiplied together
     */
    public static BigInteger calculateEnumerationCount(RgMolecule markush) {
        return calculateCount(markush, markush.getRoot());
    }

    private static BigInteger calculateCount(RgMolecule markush, Molecule mol) {
        BigInteger count = BigInteger.ONE;
        for (MolAtom atom : mol.getAtomArray()) {
            int index = atom.getAtno() == MolAtom.RGROUP ? markush.findRgroupIndex(atom.getRgroup()) : -1;
            if (index >= 0) {
                BigInteger sum = BigInteger.ZERO;
                for (int j = 0; j < markush.getRgroupMemberCount(index); j++) {
                    sum = sum.add(calculateCount(markush, markush.getRgroupMember(index, j)));
                }
                count = count.multiply(sum);
            }
        }
        return count;
    }
}
