package com.beldetia.markush.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolAligner;

import com.beldetia.markush.BehindLicenceCheck;
import com.beldetia.markush.search.MarkushMatcher;
import com.beldetia.markush.search.MarkushMatching;
import com.beldetia.markush.search.MarkushMatchingType;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** C9: aligning a compound to a Markush structure (through MarkushMatcher: licence "Markush Search"). */
class CompoundToMarkushAlignerTest {

    /** Cc1ccc(R1)cc1 with R1 = {Cl, Br}, its scaffold laid out in 2D. */
    private static RgMolecule markush() throws Exception {
        Molecule root = MolImporter.importMol("Cc1ccc(*)cc1 |$;;;;;_R1;;$|");
        Cleaner.clean(root, 2);
        RgMolecule markush = new RgMolecule();
        markush.setRoot(root);
        markush.addRgroup(1, MolImporter.importMol("*Cl |$_AP1;$|"));
        markush.addRgroup(1, MolImporter.importMol("*Br |$_AP1;$|"));
        return markush;
    }

    /** A PARTIAL matcher as align makes it, behind the check: the type and the constructor's field initializers. */
    private static MarkushMatcher partialMatcher() throws Exception {
        Constructor<?> idGenerator = Class.forName("com.beldetia.markush.search.MarkushMatcherUtils$IdGenerator")
                .getDeclaredConstructor();
        idGenerator.setAccessible(true);
        return BehindLicenceCheck.allocate(MarkushMatcher.class, "matchingType", MarkushMatchingType.PARTIAL,
                "ratomExpansionIdGenerator", idGenerator.newInstance(), "timeLimit", 60_000_000_000L);
    }

    @Test
    void alignsCompoundScaffoldToMarkushScaffold() throws Exception {
        RgMolecule markush = markush();
        // iodine is in no R1 member, so only the toluene part matches
        Molecule compound = MolImporter.importMol("Cc1ccc(I)cc1");
        assertThrows(LicenseException.class, () -> CompoundToMarkushAligner.align(markush, compound));

        // the mapping align computes: single scaffold atoms of the matching to their compound atoms
        MarkushMatcher matcher = partialMatcher();
        matcher.setMarkush(markush);
        matcher.setCompound(compound);
        MarkushMatching matching = matcher.find().orElseThrow();
        int[][] inMarkush = matching.getHitInMarkush().getGroupHit();
        int[][] inCompound = matching.getHitInCompound().getGroupHit();
        Molecule scaffold = markush.getRoot();
        int[] mapping = new int[scaffold.getAtomCount()];
        Arrays.fill(mapping, -1);
        for (int i = 0; i < inMarkush.length; i++) {
            if (inMarkush[i].length == 1 && inCompound[i].length == 1 && inMarkush[i][0] < mapping.length) {
                mapping[inMarkush[i][0]] = inCompound[i][0];
            }
        }
        // toluene atoms map one to one; the R-atom has no counterpart
        assertEquals(Arrays.toString(new int[] {0, 1, 2, 3, 4, -1, 6, 7}), Arrays.toString(mapping));

        MolAligner aligner = new MolAligner(scaffold, compound);
        aligner.calculate(mapping);
        aligner.align();
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] >= 0) {
                MolAtom expected = scaffold.getAtom(i);
                MolAtom actual = compound.getAtom(mapping[i]);
                assertEquals(expected.getX(), actual.getX(), 1e-6);
                assertEquals(expected.getY(), actual.getY(), 1e-6);
            }
        }
        // the iodine is laid out beside the ring, not on top of an aligned atom
        MolAtom iodine = compound.getAtom(5);
        assertNotEquals(0, Math.hypot(iodine.getX() - compound.getAtom(4).getX(),
                iodine.getY() - compound.getAtom(4).getY()), 0.1);
    }
}
