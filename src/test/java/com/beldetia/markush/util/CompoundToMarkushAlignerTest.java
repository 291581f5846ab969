package com.beldetia.markush.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.jupiter.api.Test;

/** Aligning a compound to a Markush structure (through MarkushMatcher: licence "Markush Search"). */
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

    /** align creates its matcher inside itself, so none of it starts behind the check. */
    @Test
    void alignmentNeedsTheLicence() throws Exception {
        RgMolecule markush = markush();
        Molecule compound = MolImporter.importMol("Cc1ccc(I)cc1");
        assertThrows(LicenseException.class, () -> CompoundToMarkushAligner.align(markush, compound));
    }
}
