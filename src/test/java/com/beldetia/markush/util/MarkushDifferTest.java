/*
 * Checks MarkushDiffer.equals on structures built by markush(id, members). Equality ignores member
 * order and which atom a member is drawn from. It still tells apart the number of each member, the
 * R-group number, the scaffold, a Markush against a plain molecule, and bridges. Plain molecules
 * are compared as compounds.
 */
package com.beldetia.markush.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.BasicFragmentModel;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Comparing two Markush structures. */
class MarkushDifferTest {

    /**
     * Both constants put the attachment point first; tests also use other drawings of the same
     * members.
     */
    private static final String METHYL = "*C |$_AP1;$|";
    private static final String ETHYL = "*CC |$_AP1;;$|";

    private static Molecule mol(String cxsmiles) throws Exception {
        return MolImporter.importMol(cxsmiles);
    }

    /** Benzene with R-group {@code rgroupId} on it, its members given as CXSMILES. */
    private static RgMolecule markush(int rgroupId, String... members) throws Exception {
        RgMolecule markush = new RgMolecule();
        // The R-atom label is built from rgroupId so that the root refers to the same number the
        // members are filed under.
        markush.setRoot(mol("*c1ccccc1 |$_R" + rgroupId + ";;;;;;$|"));
        for (String member : members) {
            markush.addRgroup(rgroupId, mol(member));
        }
        return markush;
    }

    @Test
    void sameMarkushWrittenDifferentlyIsEqual() throws Exception {
        // Members in another order and drawn from another atom are the same Markush.
        assertTrue(MarkushDiffer.equals(markush(1, METHYL, ETHYL), markush(1, "CC* |$;;_AP1$|", "C* |$;_AP1$|")));
        // Propyl in place of methyl changes the member set.
        assertFalse(MarkushDiffer.equals(markush(1, METHYL, ETHYL), markush(1, METHYL, "*CCC |$_AP1;;;$|")));
    }

    @Test
    void everyPartOfTheMarkushCounts() throws Exception {
        // member lists are matched one to one
        assertFalse(MarkushDiffer.equals(markush(1, METHYL, METHYL), markush(1, METHYL, ETHYL)));
        // A list one member shorter differs as well.
        assertFalse(MarkushDiffer.equals(markush(1, METHYL), markush(1, METHYL, ETHYL)));
        // R-group number and scaffold
        assertFalse(MarkushDiffer.equals(markush(1, METHYL), markush(2, METHYL)));
        RgMolecule pyridine = markush(1, METHYL);
        // setRoot swaps in a pyridine ring with the same R1 label, so only the scaffold differs
        // from the other side.
        pyridine.setRoot(mol("*c1ccccn1 |$_R1;;;;;;$|"));
        assertFalse(MarkushDiffer.equals(markush(1, METHYL), pyridine));
        // a Markush and a plain molecule
        assertFalse(MarkushDiffer.equals(markush(1, METHYL), mol("Cc1ccccc1")));
        // plain molecules are compared as compounds
        assertTrue(MarkushDiffer.equals(mol("OCC"), mol("C(C)O")));
        // Ethanol against ethylamine: one heteroatom differs.
        assertFalse(MarkushDiffer.equals(mol("OCC"), mol("NCC")));

        // bridges
        BasicFragmentModel bridged = new BasicFragmentModel(markush(1, METHYL));
        bridged.createBridge(new RgroupBridgeId(1, 2));
        BasicFragmentModel plain = new BasicFragmentModel(markush(1, METHYL));
        assertFalse(MarkushDiffer.equals(bridged, plain));
        // Giving the second model the same bridge makes the two equal again, so bridges take part
        // in the comparison.
        plain.createBridge(new RgroupBridgeId(1, 2));
        assertTrue(MarkushDiffer.equals(bridged, plain));
        // Fragment lists are compared regardless of order.
        assertTrue(MarkushDiffer.areEquivalentFragmentLists(List.of(mol(METHYL), mol(ETHYL)),
                List.of(mol(ETHYL), mol(METHYL))));
    }
}
