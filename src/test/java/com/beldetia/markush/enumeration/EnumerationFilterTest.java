package com.beldetia.markush.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolFilter;

import com.beldetia.markush.BehindLicenceCheck;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Filtering enumerated structures. */
class EnumerationFilterTest {

    private static List<Boolean> accept(MolFilter filter, String... smiles) throws Exception {
        List<Boolean> result = new ArrayList<>();
        for (String s : smiles) {
            result.add(filter.accept(MolImporter.importMol(s)));
        }
        return result;
    }

    @Test
    void heavyAtomFilterKeepsWhatMayFallInTheRange() throws Exception {
        assertThrows(LicenseException.class, () -> new MarkushHeavyAtomFilter(10, 12));
        // What the constructor sets after its check: the bounds widened by 0.0001.
        MarkushHeavyAtomFilter filter = BehindLicenceCheck.allocate(MarkushHeavyAtomFilter.class,
                "acceptedMin", 10 - 0.0001, "acceptedMax", 12 + 0.0001);

        // Phenyl with R1 = methyl or octyl: 7 to 15 heavy atoms, so some structures fall in 10..12.
        RgMolecule markush = new RgMolecule();
        markush.setRoot(MolImporter.importMol("*c1ccccc1 |$_R1;;;;;;$|"));
        markush.addRgroup(1, MolImporter.importMol("*C |$_AP1;$|"));
        markush.addRgroup(1, MolImporter.importMol("*CCCCCCCC |$_AP1;;;;;;;;;$|"));
        assertEquals(true, filter.accept(markush));
        assertEquals(List.of(true, false, true, false, true),
                accept(filter, "CCCCc1ccccc1", "Cc1ccccc1", "CCCCCCc1ccccc1", "CCCCCCCc1ccccc1", "[H]OCCCc1ccccc1"));
    }

    @Test
    void infeasibleRingAndDuplicateFilters() throws Exception {
        // A triple bond in a ring of fewer than 8 atoms is infeasible.
        assertEquals(List.of(true, false), accept(new InfeasibleRingFilter(), "C1CCCCC1", "C1#CCCC1"));
        // The same compound drawn another way is a duplicate of the first.
        assertEquals(List.of(true, false, false, false, true, true), accept(new DuplicateFilter(),
                "Oc1ccccc1", "OC1=CC=CC=C1", "c1ccccc1O", "[H]Oc1ccccc1", "Nc1ccccc1", "Oc1ccccc1C"));
    }
}
