/*
 * Tests the com.beldetia.util.mol versions of DuplicateFilter, DuplicateChecker and MoleculeHasher
 * with cases like those of the search package. It adds CompactMolecule, which keeps its own copy
 * of a molecule and compares by standardized structure, with an optional false flag that turns
 * standardization off. DuplicateChecker here also has a strict mode for Markush structures, where
 * member order matters.
 */
package com.beldetia.util.mol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The duplicate finding and hashing twins in com.beldetia.util.mol, with CompactMolecule. */
class CompactMoleculeTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    private static RgMolecule markush(String... members) throws Exception {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(mol("*c1ccccc1 |$_R1;;;;;;$|"));
        for (String member : members) {
            markush.addRgroup(1, mol(member));
        }
        return markush;
    }

    @Test
    void filterKeepsTheFirstOfEachCompound() throws Exception {
        List<Molecule> molecules = List.of(mol("OCC"), mol("c1ccccc1"), mol("CCO"), mol("C1=CC=CC=C1"),
                mol("[H]OCC"), mol("CCN"));
        List<Molecule> unique = DuplicateFilter.filter(molecules);
        // Benzene sits at index 1 in this list, so the compounds kept are those at 0, 1 and 5, and
        // the expected list fixes their order as well.
        assertEquals(List.of(molecules.get(0), molecules.get(1), molecules.get(5)), unique);
        assertEquals(3, DuplicateFilter.parallelFilter(molecules).size());

        DuplicateFilter filter = new DuplicateFilter();
        // CCN and CNC are different compounds, while NCC repeats CCN: 2 are kept.
        assertEquals(2, filter.addAll(List.of(mol("CCN"), mol("NCC"), mol("CNC"))));
        // Ethylamine with two explicit hydrogens still counts as a duplicate here.
        assertFalse(filter.accept(mol("[H]N([H])CC")));
        assertEquals(2, filter.getMolecules().size());
    }

    @Test
    void compactMoleculeKeepsACopyAndComparesByStructure() throws Exception {
        Molecule ethanol = mol("OCC");
        CompactMolecule compact = new CompactMolecule(ethanol);
        // The constructor stored its own copy, so removing atom 0 from ethanol afterwards leaves
        // the stored molecule's 3 atoms.
        ethanol.removeAtom(0);
        assertEquals(3, compact.getMol().getAtomCount());

        Set<CompactMolecule> set = new HashSet<>();
        assertTrue(set.add(compact));
        // equals and hashCode follow the standardized structure, so the set keeps only one
        // ethanol.
        assertFalse(set.add(new CompactMolecule(mol("[H]OCC"))));
        // Dimethyl ether has ethanol's atoms but other bonds, so it is new.
        assertTrue(set.add(new CompactMolecule(mol("COC"))));
        // Without standardization the explicit hydrogen counts.
        assertNotEquals(new CompactMolecule(mol("OCC"), false), new CompactMolecule(mol("[H]OCC"), false));

        RgMolecule markush = markush("*C |$_AP1;$|");
        // The copy of a Markush is still an RgMolecule and keeps its definitions: one member,
        // methyl.
        assertEquals(1, ((RgMolecule) new CompactMolecule(markush).getMol()).getRgroupMemberCount(0));
    }

    @Test
    void duplicateCheckerAndHasher() throws Exception {
        assertTrue(DuplicateChecker.areDuplicates(mol("Oc1ccccc1"), mol("OC1=CC=CC=C1")));
        assertFalse(DuplicateChecker.areDuplicates(mol("OCC"), mol("COC")));
        // Where the double bond sits matters.
        assertFalse(DuplicateChecker.areDuplicates(mol("CC=CC"), mol("C=CCC")));
        assertTrue(DuplicateChecker.areDuplicates(new Molecule(), new Molecule()));

        // Strict comparison of Markush structures goes member by member, in order.
        RgMolecule methylEthyl = markush("*C |$_AP1;$|", "*CC |$_AP1;;$|");
        // Strict mode still accepts methyl drawn from the other end, as long as members come in
        // the same order.
        assertTrue(DuplicateChecker.areDuplicatesStrict(methylEthyl, markush("C* |$;_AP1$|", "*CC |$_AP1;;$|")));
        // Same members in swapped order fail the strict check.
        assertFalse(DuplicateChecker.areDuplicatesStrict(methylEthyl, markush("*CC |$_AP1;;$|", "*C |$_AP1;$|")));
        // A missing member fails too.
        assertFalse(DuplicateChecker.areDuplicatesStrict(methylEthyl, markush("*C |$_AP1;$|")));

        MoleculeHasher hasher = new MoleculeHasher();
        assertEquals(hasher.hashCode(mol("Cc1ccccc1O")), hasher.hashCode(mol("OC1=C(C)C=CC=C1")));
        assertNotEquals(hasher.hashCode(mol("Cc1ccccc1O")), hasher.hashCode(mol("Cc1ccc(O)cc1")));
        // A Markush hash covers its members, so methyl plus ethyl differs from methyl alone.
        assertNotEquals(hasher.hashCode(methylEthyl), hasher.hashCode(markush("*C |$_AP1;$|")));
        Molecule r1 = mol("*C |$_R1;$|");
        Molecule r2 = mol("*C |$_R2;$|");
        assertNotEquals(hasher.hashCode(r1), hasher.hashCode(r2));
        // From here on R-atom numbers are ignored, so *C on R1 and *C on R2 hash alike.
        hasher.ignoreRgroupIds();
        assertEquals(hasher.hashCode(r1), hasher.hashCode(r2));
    }
}
