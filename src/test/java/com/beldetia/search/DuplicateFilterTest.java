/*
 * Tests DuplicateFilter, DuplicateChecker, MoleculeHasher and EqMolecule from com.beldetia.search.
 * Compounds are standardized unless a false flag says otherwise, so atom order, Kekulé form and
 * explicit hydrogens don't make a new compound, while connectivity and charge do. Filtering keeps
 * the first occurrence in input order, and a DuplicateFilter instance remembers what it has
 * accepted across calls. One assertion runs the same-named checker from com.beldetia.util.mol on
 * the same Markush input.
 */
package com.beldetia.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Finding duplicate compounds and hashing molecules (com.beldetia.search). */
class DuplicateFilterTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    private static final String METHYL = "*C |$_AP1;$|";
    private static final String CHLORO = "*Cl |$_AP1;$|";

    /** Ph-R1 with the given R1 members. */
    private static RgMolecule markush(String... members) throws Exception {
        RgMolecule markush = new RgMolecule();
        // Only the first atom, the R1 atom, carries a label.
        markush.setRoot(mol("*c1ccccc1 |$_R1;;;;;;$|"));
        for (String member : members) {
            markush.addRgroup(1, mol(member));
        }
        return markush;
    }

    @Test
    void filterKeepsTheFirstOfEachCompound() throws Exception {
        // ethanol three times (another atom order, explicit H), benzene twice (Kekulé form), ethylamine
        List<Molecule> molecules = List.of(mol("OCC"), mol("CCO"), mol("c1ccccc1"), mol("C1=CC=CC=C1"),
                mol("[H]OCC"), mol("CCN"));
        // Six inputs fall into three groups: ethanol at 0, 1 and 4, benzene at 2 and 3, ethylamine
        // at 5; the first of each group is returned as the same object.
        List<Molecule> unique = DuplicateFilter.filter(molecules);
        assertEquals(3, unique.size());
        assertSame(molecules.get(0), unique.get(0));
        assertSame(molecules.get(2), unique.get(1));
        assertSame(molecules.get(5), unique.get(2));
        // In parallel, which of two duplicates is kept depends on timing.
        assertEquals(3, DuplicateFilter.parallelFilter(molecules).size());
        // Without standardization explicit hydrogens make a difference.
        assertEquals(4, DuplicateFilter.filter(molecules, false).size());
    }

    @Test
    void filterAcceptsEachCompoundOnce() throws Exception {
        DuplicateFilter filter = new DuplicateFilter();
        assertTrue(filter.accept(mol("OCC")));
        // C(O)C is ethanol again, so it is refused.
        assertFalse(filter.accept(mol("C(O)C")));
        // test records a new molecule just like accept.
        assertTrue(filter.test(mol("COC")));
        // addAll returns how many were newly kept: CCO repeats ethanol and NCC repeats CCN, so 1.
        assertEquals(1, filter.addAll(List.of(mol("CCO"), mol("CCN"), mol("NCC"))));
        // OCC, COC and CCN are kept, the molecule passed to test among them.
        assertEquals(3, filter.getMolecules().size());
    }

    @Test
    void duplicateCheckerComparesStandardizedCompounds() throws Exception {
        Molecule explicitH = mol("[H]OCC");
        assertTrue(DuplicateChecker.areDuplicates(mol("OCC"), explicitH));
        // The comparison leaves its argument as it was: the explicit hydrogen is still one of the
        // four atoms.
        assertEquals(4, explicitH.getAtomCount());
        assertFalse(DuplicateChecker.areDuplicates(mol("OCC"), explicitH, false));
        // same atoms, other bonds
        assertFalse(DuplicateChecker.areDuplicates(mol("OCC"), mol("COC")));
        // Butane against isobutane: same formula, different branching.
        assertFalse(DuplicateChecker.areDuplicates(mol("CCCC"), mol("CC(C)C")));
        // Two empty molecules count as duplicates.
        assertTrue(DuplicateChecker.areDuplicates(new Molecule(), new Molecule()));
        // Charge counts: ammonium is not ammonia.
        assertFalse(DuplicateChecker.areDuplicates(mol("[NH4+]"), mol("N")));
    }

    @Test
    void hashCodesFollowTheStructureNotItsDrawing() throws Exception {
        MoleculeHasher hasher = new MoleculeHasher();
        // A Kekulé drawing with another atom order hashes like the aromatic one.
        assertEquals(hasher.hashCode(mol("Cc1ccccc1O")), hasher.hashCode(mol("OC1=C(C)C=CC=C1")));
        // Ortho and para isomers get different codes.
        assertNotEquals(hasher.hashCode(mol("Cc1ccccc1O")), hasher.hashCode(mol("Cc1ccc(O)cc1")));
        // EqMolecule keeps equals and hashCode in line, and both disregard the explicit hydrogen.
        assertEquals(new EqMolecule(mol("OCC")), new EqMolecule(mol("[H]OCC")));
        assertEquals(new EqMolecule(mol("OCC")).hashCode(), new EqMolecule(mol("[H]OCC")).hashCode());

        // R-atom numbers count unless the hasher is told to ignore them.
        Molecule r1 = mol("*c1ccccc1 |$_R1;;;;;;$|");
        Molecule r2 = mol("*c1ccccc1 |$_R2;;;;;;$|");
        assertNotEquals(hasher.hashCode(r1), hasher.hashCode(r2));
        // From here on this hasher ignores R-atom numbers for every call.
        hasher.ignoreRgroupIds();
        assertEquals(hasher.hashCode(r1), hasher.hashCode(r2));
        RgMolecule phenylR2 = new RgMolecule();
        phenylR2.setRoot(r2);
        phenylR2.addRgroup(2, mol(METHYL));
        // With numbers ignored, the R2 Markush with methyl hashes like the R1 one.
        assertEquals(hasher.hashCode(markush(METHYL)), hasher.hashCode(phenylR2));

        // A Markush hash covers its R-group definitions.
        RgMolecule methyl = markush(METHYL);
        // Fresh hashers are used because the one above now ignores R-group numbers; the members
        // alone make the codes differ here.
        assertNotEquals(new MoleculeHasher().hashCode(methyl), new MoleculeHasher().hashCode(markush("*CC |$_AP1;;$|")));
        // A clone hashes like its source.
        assertEquals(new MoleculeHasher().hashCode(methyl), new MoleculeHasher().hashCode(methyl.clone()));
    }

    @Test
    void markushStructuresAreComparedWhole() throws Exception {
        RgMolecule markush = markush(METHYL, CHLORO);
        assertTrue(DuplicateChecker.areDuplicates(markush, markush.clone()));
        // The same-named checker in com.beldetia.util.mol gives the same answer.
        assertTrue(com.beldetia.util.mol.DuplicateChecker.areDuplicates(markush, markush.clone()));
        assertEquals(new EqMolecule(markush), new EqMolecule(markush.clone()));
        // The filter also works on Markush structures.
        assertEquals(1, DuplicateFilter.filter(List.of(markush, markush.clone())).size());
        // the members in another order: a duplicate; another member: none
        assertTrue(DuplicateChecker.areDuplicates(markush, markush(CHLORO, METHYL)));
        assertFalse(DuplicateChecker.areDuplicates(markush, markush(METHYL, "*Br |$_AP1;$|")));
    }
}
