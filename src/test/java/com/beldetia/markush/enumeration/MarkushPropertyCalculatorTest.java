package com.beldetia.markush.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Bounds of a property over all structures a Markush encodes. */
class MarkushPropertyCalculatorTest {

    private static Molecule mol(String cxsmiles) throws Exception {
        return MolImporter.importMol(cxsmiles);
    }

    /** Scaffold R1-C6H4-R2; R1 = methyl, hydroxyethyl, H; R2 = amino, carboxy, 1-amino-2-carboxyethyl. */
    private static RgMolecule markush() throws Exception {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(mol("*c1ccc(*)cc1 |$_R1;;;;;_R2;;$|"));
        for (String member : List.of("*C |$_AP1;$|", "*CCO |$_AP1;;;$|", "*[H] |$_AP1;$|")) {
            markush.addRgroup(1, mol(member));
        }
        for (String member : List.of("*N |$_AP1;$|", "*C(=O)O |$_AP1;;;$|", "*C(N)CC(O)=O |$_AP1;;;;;;$|")) {
            markush.addRgroup(2, mol(member));
        }
        return markush;
    }

    /** {min, max} of heavy atoms, H-bond donors and acceptors over the enumerated structures. */
    private static double[][] enumeratedBounds(RgMolecule markush) throws Exception {
        double[][] bounds = {{99, 0}, {99, 0}, {99, 0}};
        MolEnumerator enumerator = new MarkushEnumeratorFactory().createEnumerator(markush);
        while (enumerator.hasMoreElements()) {
            Molecule structure = enumerator.nextElement();
            HBDAPlugin plugin = new HBDAPlugin();
            plugin.setMolecule(structure);
            plugin.run();
            double[] values = {structure.atoms().stream().filter(a -> a.getAtno() > 1).count(),
                plugin.getDonorAtomCount(), plugin.getAcceptorAtomCount()};
            for (int i = 0; i < 3; i++) {
                bounds[i][0] = Math.min(bounds[i][0], values[i]);
                bounds[i][1] = Math.max(bounds[i][1], values[i]);
            }
        }
        return bounds;
    }

    @Test
    void boundsEncloseEveryEncodedStructure() throws Exception {
        double[][] enumerated = enumeratedBounds(markush());
        assertEquals(7, enumerated[0][0]);
        assertEquals(15, enumerated[0][1]);

        MarkushPropertyCalculator heavy = new MarkushHeavyAtomCalculator(markush());
        assertEquals(enumerated[0][0], heavy.getMin());
        assertEquals(enumerated[0][1], heavy.getMax());
        MarkushPropertyCalculator[] hbda = {new MarkushHBondDonorCalculator(markush()),
            new MarkushHBondAcceptorCalculator(markush())};
        for (int i = 0; i < 2; i++) {
            // The maximum is exact, the minimum is the scaffold's own count: a lower bound.
            assertEquals(enumerated[i + 1][1], hbda[i].getMax(), hbda[i].getClass().getSimpleName());
            assertTrue(hbda[i].getMin() <= enumerated[i + 1][0], hbda[i].getClass().getSimpleName());
        }
        assertEquals(List.of(3.0, 4.0), List.of(hbda[0].getMax(), hbda[1].getMax()));
    }

    @Test
    void nestedRgroupsListAtomsAndLinkNodesCountByBound() throws Exception {
        // R1 = methyl or phenyl carrying R2; R2 = chloro or ethyl.
        RgMolecule nested = new RgMolecule();
        nested.setRoot(mol("*C1CCCCC1 |$_R1;;;;;;$|"));
        nested.addRgroup(1, mol("*C |$_AP1;$|"));
        nested.addRgroup(1, mol("*c1ccc(*)cc1 |$_AP1;;;;;_R2;;$|"));
        nested.addRgroup(2, mol("*Cl |$_AP1;$|"));
        nested.addRgroup(2, mol("*CC |$_AP1;;$|"));
        MarkushHeavyAtomCalculator heavy = new MarkushHeavyAtomCalculator(nested);
        assertEquals(List.of(7.0, 6.0 + 6 + 2), List.of(heavy.getMin(), heavy.getMax()));
        // A plain structure counts as it is, one for each heavy atom.
        assertEquals(8.0, heavy.getMin(mol("Cc1ccccc1O")));
        // An R-atom of an R-group that the Markush does not define adds nothing.
        MarkushHeavyAtomCalculator undefined = new MarkushHeavyAtomCalculator(mol("*c1ccccc1 |$_R7;;;;;;$|"));
        assertEquals(List.of(6.0, 6.0), List.of(undefined.getMin(), undefined.getMax()));

        // A list atom of H and O counts only for the maximum; a link node of 1-3 carbons by its repetitions.
        Molecule listAtom = mol("[#1,#8]C1CCCCC1");
        assertEquals(List.of(6.0, 7.0), List.of(new MarkushHeavyAtomCalculator(listAtom).getMin(),
                new MarkushHeavyAtomCalculator(listAtom).getMax()));
        Molecule linkNode = mol("OCC1CCCCC1");
        linkNode.getAtom(1).setMinRepetitions(1);
        linkNode.getAtom(1).setMaxRepetitions(3);
        linkNode.getAtom(1).setLinkNodeOuterAtom(0, 0);
        linkNode.getAtom(1).setLinkNodeOuterAtom(1, 1);
        MarkushHeavyAtomCalculator linked = new MarkushHeavyAtomCalculator(linkNode);
        assertEquals(List.of(8.0, 10.0), List.of(linked.getMin(), linked.getMax()));
    }
}
