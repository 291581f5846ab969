/*
 * Checks that MolHashCalculator gives equal codes for the same structure however its atoms are
 * ordered. It must give different codes for isomers, for charges and for attachment point numbers.
 * ignoreRGroupIds puts the calculator into a mode where R-atom numbers no longer count.
 */
package com.beldetia.markush.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

/** Hash codes of molecules (004 MolHashCalculator). */
class MolHashCalculatorTest {

    private static int hash(MolHashCalculator calculator, String smiles) throws Exception {
        return calculator.calculateHashCode(MolImporter.importMol(smiles));
    }

    @Test
    void sameStructureHashesAlikeWhateverTheAtomOrder() throws Exception {
        MolHashCalculator calculator = new MolHashCalculator();
        // Same molecules with the atoms listed in another order.
        assertEquals(hash(calculator, "CC(O)CN"), hash(calculator, "NCC(C)O"));
        assertEquals(hash(calculator, "CC(N)C(=O)O"), hash(calculator, "OC(=O)C(C)N"));
        // isomers and charges differ
        assertNotEquals(hash(calculator, "Cc1ccccc1O"), hash(calculator, "Cc1ccc(O)cc1"));
        assertNotEquals(hash(calculator, "CCCC"), hash(calculator, "CC(C)C"));
        // A protonated amine differs from the neutral one.
        assertNotEquals(hash(calculator, "CC[NH3+]"), hash(calculator, "CCN"));
        // The attachment point number is part of the hash.
        assertNotEquals(hash(calculator, "*C |$_AP1;$|"), hash(calculator, "*C |$_AP2;$|"));
    }

    @Test
    void rgroupNumbersCountUntilIgnored() throws Exception {
        MolHashCalculator calculator = new MolHashCalculator();
        Molecule r1 = MolImporter.importMol("*c1ccccc1 |$_R1;;;;;;$|");
        Molecule r2 = MolImporter.importMol("*c1ccccc1 |$_R2;;;;;;$|");
        assertNotEquals(calculator.calculateHashCode(r1), calculator.calculateHashCode(r2));
        // Changes this instance's state for every later call in the test.
        calculator.ignoreRGroupIds();
        assertEquals(calculator.calculateHashCode(r1), calculator.calculateHashCode(r2));
        // The mode also applies to hashing single atoms, so the R1 and R2 atoms hash alike.
        assertEquals(calculator.calculateHashCode(r1.getAtom(0)), calculator.calculateHashCode(r2.getAtom(0)));
    }
}
