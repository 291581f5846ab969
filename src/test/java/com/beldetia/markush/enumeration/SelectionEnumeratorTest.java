package com.beldetia.markush.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Enumerating a selection of a Markush structure. */
class SelectionEnumeratorTest {

    private static final String CHLORO = "*Cl |$_AP1;$|";
    private static final String BROMO = "*Br |$_AP1;$|";
    private static final String IODO = "*I |$_AP1;$|";

    /** A Markush from its root and, per R-group id, its members. */
    private static RgMolecule markush(String root, Object... rgroups) throws Exception {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(MolImporter.importMol(root));
        for (int i = 0; i < rgroups.length; i += 2) {
            for (String member : (String[]) rgroups[i + 1]) {
                markush.addRgroup((Integer) rgroups[i], MolImporter.importMol(member));
            }
        }
        return markush;
    }

    /** Cc1ccc(R1)cc1 with R1 = {Cl, Br, I}. */
    private static RgMolecule halotoluene() throws Exception {
        return markush("Cc1ccc(*)cc1 |$;;;;;_R1;;$|", 1, new String[] {CHLORO, BROMO, IODO});
    }

    private static List<String> formulas(List<Molecule> molecules) {
        return molecules.stream().map(Molecule::getFormula).collect(Collectors.toList());
    }

    @Test
    void enumeratesSelectedFragments() throws Exception {
        RgMolecule markush = halotoluene();
        RgMolecule truncated = SelectionEnumerator.createSelectionTruncatedMolecule(markush, Map.of(1, new int[] {0, 2}));
        assertEquals(BigInteger.TWO, SelectionEnumerator.calculateEnumerationCount(truncated));
        assertEquals(List.of("C7H7Cl", "C7H7I"), formulas(SelectionEnumerator.executeEnumeration(truncated, 10, false)));
        // the Markush itself keeps all its members
        assertEquals(3, markush.getRgroupMemberCount(0));
    }

    @Test
    void truncationKeepsUnselectedRgroups() throws Exception {
        RgMolecule markush = halotoluene();
        // an empty selection and an unknown R-group keep everything
        assertEquals(BigInteger.valueOf(3), SelectionEnumerator.calculateEnumerationCount(
                SelectionEnumerator.createSelectionTruncatedMolecule(markush, Map.of(1, new int[0], 7, new int[] {0}))));
        // a nested R-group: R1 = {Cl, O-R2}, R2 = {methyl, ethyl, amino}; only R2 is truncated
        RgMolecule nested = markush("Cc1ccc(*)cc1 |$;;;;;_R1;;$|", 1, new String[] {CHLORO, "*O* |$_AP1;;_R2$|"},
                2, new String[] {"*C |$_AP1;$|", "*CC |$_AP1;;$|", "*N |$_AP1;$|"});
        RgMolecule truncated = SelectionEnumerator.createSelectionTruncatedMolecule(nested, Map.of(2, new int[] {1}));
        assertEquals(List.of("C7H7Cl", "C9H12O"), formulas(SelectionEnumerator.executeEnumeration(truncated, 10, false)));
    }

    @Test
    void limitsAndRandomEnumeration() throws Exception {
        RgMolecule markush = halotoluene();
        assertEquals(List.of("C7H7Cl", "C7H7Br"), formulas(SelectionEnumerator.executeEnumeration(markush, 2, false)));
        // random draws: as many as asked, or all there are, each R-atom with its own member, none twice
        assertEquals(2, SelectionEnumerator.executeEnumeration(markush, 2, true).size());
        RgMolecule twice = markush("*c1ccc(*)cc1 |$_R1;;;;;_R1;;$|", 1, new String[] {CHLORO, BROMO});
        List<String> random = formulas(SelectionEnumerator.executeEnumeration(twice, 40, true));
        assertEquals(List.of("C6H4Br2", "C6H4BrCl", "C6H4BrCl", "C6H4Cl2"), random.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void countsEveryRatomAndNestedRgroup() throws Exception {
        assertEquals(BigInteger.valueOf(3), SelectionEnumerator.calculateEnumerationCount(halotoluene()));
        // two R1 atoms on the ring: 2 x 2
        RgMolecule twice = markush("*c1ccc(*)cc1 |$_R1;;;;;_R1;;$|", 1, new String[] {CHLORO, BROMO});
        assertEquals(BigInteger.valueOf(4), SelectionEnumerator.calculateEnumerationCount(twice));
        assertEquals(4, SelectionEnumerator.executeEnumeration(twice, 100, false).size());
        // R1 = {Cl, O-R2} with three R2 members: 1 + 3
        RgMolecule nested = markush("Cc1ccc(*)cc1 |$;;;;;_R1;;$|", 1, new String[] {CHLORO, "*O* |$_AP1;;_R2$|"},
                2, new String[] {"*C |$_AP1;$|", "*CC |$_AP1;;$|", "*N |$_AP1;$|"});
        assertEquals(BigInteger.valueOf(4), SelectionEnumerator.calculateEnumerationCount(nested));
        assertEquals(4, SelectionEnumerator.executeEnumeration(nested, 100, false).size());
    }
}
