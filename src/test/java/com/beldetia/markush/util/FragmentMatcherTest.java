/*
 * Checks FragmentMatcher in two parts. areMatching(queries, targets) holds when every target is
 * matched by some query, and a general query atom such as Halogen_p covers specific members but
 * not the other way round. enumerate expands a generic fragment, or an R-group Markush, into
 * concrete molecules, optionally up to a limit. Fragments are built from CXSMILES, and _AP1 marks
 * the attachment point.
 */
package com.beldetia.markush.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Matching and enumerating R-group fragments. */
class FragmentMatcherTest {

    private static Molecule mol(String cxsmiles) throws Exception {
        return MolImporter.importMol(cxsmiles);
    }

    /**
     * Reduces molecules to formula strings so enumeration results compare as plain values; the
     * input order is kept.
     */
    private static List<String> formulas(List<Molecule> molecules) {
        return molecules.stream().map(Molecule::getFormula).collect(Collectors.toList());
    }

    @Test
    void generalFragmentMatchesEachSpecificOne() throws Exception {
        Molecule halogen = mol("** |$Halogen_p;_AP1$|");
        Molecule chloro = mol("*Cl |$_AP1;$|");
        Molecule bromo = mol("*Br |$_AP1;$|");
        Molecule methyl = mol("*C |$_AP1;$|");
        assertTrue(FragmentMatcher.areMatching(List.of(halogen), List.of(chloro, bromo)));
        // Every target needs a match, and methyl is no halogen, so the call fails.
        assertFalse(FragmentMatcher.areMatching(List.of(halogen), List.of(chloro, methyl)));
        // not the other way round
        assertFalse(FragmentMatcher.areMatching(List.of(chloro), List.of(halogen)));
        // each target needs one query that matches it
        assertTrue(FragmentMatcher.areMatching(List.of(chloro, methyl), List.of(methyl, chloro)));
        // An empty target list has nothing left unmatched, so it holds; with no queries, any
        // target is unmatched.
        assertTrue(FragmentMatcher.areMatching(List.of(chloro), List.of()));
        assertFalse(FragmentMatcher.areMatching(List.of(), List.of(chloro)));
    }

    @Test
    void attachmentPointsAndUndefinedRatomsMatchOnlyTheirCounterparts() throws Exception {
        // Atom order doesn't matter: the chain drawn from the other end still matches.
        assertTrue(FragmentMatcher.areMatching(List.of(mol("*CCl |$_AP1;;$|")), List.of(mol("ClC* |$;;_AP1$|"))));
        // The attachment point number counts, so AP1 doesn't match AP2.
        assertFalse(FragmentMatcher.areMatching(List.of(mol("*CCl |$_AP1;;$|")), List.of(mol("*CCl |$_AP2;;$|"))));
        // An R-atom with no definition behaves like a fixed atom carrying its number, so _R5
        // matches only _R5.
        assertTrue(FragmentMatcher.areMatching(List.of(mol("*C* |$_AP1;;_R5$|")), List.of(mol("*C* |$_AP1;;_R5$|"))));
        assertFalse(FragmentMatcher.areMatching(List.of(mol("*C* |$_AP1;;_R5$|")), List.of(mol("*C* |$_AP1;;_R6$|"))));
        // a defined R-group is enumerated in the target: every member must be matched
        RgMolecule target = new RgMolecule();
        target.setRoot(mol("*C* |$_AP1;;_R1$|"));
        target.addRgroup(1, mol("*Cl |$_AP1;$|"));
        target.addRgroup(1, mol("*Br |$_AP1;$|"));
        // R1 gives the members *C-Cl and *C-Br, and each has a query here.
        assertTrue(FragmentMatcher.areMatching(List.of(mol("*CCl |$_AP1;;$|"), mol("*CBr |$_AP1;;$|")), List.of(target)));
        // Without the bromo query one enumerated member stays unmatched.
        assertFalse(FragmentMatcher.areMatching(List.of(mol("*CCl |$_AP1;;$|")), List.of(target)));
    }

    @Test
    void enumeratesFragments() throws Exception {
        Molecule halogen = mol("** |$Halogen_p;_AP1$|");
        List<String> all = formulas(FragmentMatcher.enumerate(halogen));
        // Halogen_p expands to four molecules, one per halogen; the loop checks each is present
        // without fixing their order.
        assertEquals(4, all.size());
        for (String element : new String[] {"F", "Cl", "Br", "I"}) {
            assertTrue(all.stream().anyMatch(f -> f.equals(element)), all::toString);
        }
        // A limit of 2 returns the first two of the full enumeration, in the same order.
        assertEquals(all.subList(0, 2), formulas(FragmentMatcher.enumerate(halogen, 2)));

        RgMolecule markush = new RgMolecule();
        markush.setRoot(mol("*C* |$_AP1;;_R1$|"));
        markush.addRgroup(1, mol("*O |$_AP1;$|"));
        markush.addRgroup(1, mol("*N |$_AP1;$|"));
        // The root's own attachment point stays, so the carbon keeps two hydrogens: with O the
        // formula is CH3O rather than methanol's CH4O, and with N it is CH4N. The list is sorted
        // because the order of enumeration isn't checked.
        assertEquals(List.of("CH3O", "CH4N"), formulas(FragmentMatcher.enumerate(markush)).stream()
                .sorted().collect(Collectors.toList()));
    }
}
