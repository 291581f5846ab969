package com.beldetia.markush.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.BehindLicenceCheck;
import com.beldetia.search.DuplicateFilter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Analysing a compound against a Markush structure (licence "Markush Editor"). */
class MarkushAnalyzerTest {

    /** Cc1ccc(R1)cc1 with R1 = {Cl, Br}; atom 5 is the R-atom. */
    private static RgMolecule markush() throws Exception {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(MolImporter.importMol("Cc1ccc(*)cc1 |$;;;;;_R1;;$|"));
        markush.addRgroup(1, MolImporter.importMol("*Cl |$_AP1;$|"));
        markush.addRgroup(1, MolImporter.importMol("*Br |$_AP1;$|"));
        return markush;
    }

    /**
     * The constructor is refused; behind the check, what it sets after the check is set here, the compound and
     * the Markush preprocessed by its own private methods, and its field initializers.
     */
    private static MarkushAnalyzer analyzer(Molecule compound, Molecule markush) {
        assertThrows(LicenseException.class, () -> new MarkushAnalyzer(compound, markush));
        MarkushAnalyzer analyzer = BehindLicenceCheck.allocate(MarkushAnalyzer.class, "origCompound", compound,
                "octopusFilter", new DuplicateFilter(false),
                "duplicateCheckCount", new AtomicInteger(), "octopusSearchCount", new AtomicInteger());
        BehindLicenceCheck.set(analyzer, "compound", BehindLicenceCheck.call(analyzer, "preprocessCompound", compound));
        BehindLicenceCheck.set(analyzer, "fragModel", BehindLicenceCheck.call(analyzer, "preprocessMarkush", markush));
        MarkushEnumeratorFactory enumFactory = new MarkushEnumeratorFactory();
        enumFactory.setEnumerateHomology(false);
        BehindLicenceCheck.set(analyzer, "enumFactory", enumFactory);
        return analyzer;
    }

    private static MarkushAnalyzer analyzer(String compound) throws Exception {
        return analyzer(MolImporter.importMol(compound), markush());
    }

    @Test
    void analysesCompoundAgainstMarkush() throws Exception {
        MarkushAnalyzer analyzer = analyzer("Cc1ccc(Cl)cc1");
        assertTrue(analyzer.isMatching());
        SearchHit hit = analyzer.findHit();
        int[][] groups = hit.getGroupHit();
        assertEquals(8, groups.length);
        // ring and methyl map to the same scaffold atoms; the chlorine to its R1 member atom and the R-atom
        for (int i : new int[] {0, 1, 2, 3, 4, 6, 7}) {
            assertArrayEquals(new int[] {i}, groups[i]);
        }
        assertEquals(2, groups[5].length);
        assertTrue(Arrays.stream(groups[5]).anyMatch(a -> a == 5));

        analyzer = analyzer("Cc1ccc(F)cc1");
        assertFalse(analyzer.isMatching());
        assertNull(analyzer.findHit());

        // R1 = {alkyl}: a homology group stands for a whole substituent
        RgMolecule alkyl = new RgMolecule();
        alkyl.setRoot(MolImporter.importMol("Cc1ccc(*)cc1 |$;;;;;_R1;;$|"));
        alkyl.addRgroup(1, MolImporter.importMol("*[*] |$_AP1;alkyl_p$|"));
        for (String compound : new String[] {"CCc1ccc(C)cc1", "CC(C)(C)c1ccc(C)cc1"}) {
            assertTrue(analyzer(MolImporter.importMol(compound), alkyl).isMatching(), compound);
        }
    }

    @Test
    void fullMatchOnlyAndExplicitHydrogens() throws Exception {
        // an extra substituent or a missing one: no match
        assertFalse(analyzer("Cc1ccc(Cl)c(O)c1").isMatching());
        assertFalse(analyzer("Cc1ccccc1").isMatching());
        // explicit hydrogens are ignored; the hit keeps the compound's atom order and gives them no Markush atom
        SearchHit hit = analyzer("[H]c1cc(C)ccc1Br").findHit();
        assertEquals(9, hit.getGroupHit().length);
        assertTrue(hit.getGroupHit()[0][0] < 0);
        assertEquals(2, hit.getGroupHit()[8].length);
    }

    @Test
    void refusesUnsupportedStructures() throws Exception {
        Molecule ratomCompound = MolImporter.importMol("Cc1ccc(*)cc1 |$;;;;;_R1;;$|");
        MarkushAnalyzer analyzer = analyzer(MolImporter.importMol("Cc1ccc(Cl)cc1"), markush());
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> BehindLicenceCheck.call(analyzer, "preprocessCompound", ratomCompound));
        assertInstanceOf(IllegalArgumentException.class, e.getCause().getCause());
    }
}
