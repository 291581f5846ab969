package com.beldetia.markush.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Editing the R-group model, with empty R-groups kept in a property of the Markush. */
class FragmentModelTest {

    private static Molecule mol(String cxsmiles) throws Exception {
        return MolImporter.importMol(cxsmiles);
    }

    /** Scaffold R1-C6H4-R2, R1 = methyl, ethyl, R2 = amino. */
    private static BasicFragmentModel model() throws Exception {
        BasicFragmentModel model = new BasicFragmentModel();
        model.setScaffold(mol("*c1ccc(*)cc1 |$_R1;;;;;_R2;;$|"));
        model.addFragments(1, List.of(mol("*C |$_AP1;$|"), mol("*CC |$_AP1;;$|")));
        model.addFragment(2, mol("*N |$_AP1;$|"));
        return model;
    }

    @Test
    void markushKeepsFragmentsBridgesAndRlogicOfEmptyRgroups() throws Exception {
        BasicFragmentModel model = model();
        int bridge = model.createBridge(new RgroupBridgeId(1, 2));
        model.setRlogicCondition(4, RlogicCondition.of(">0", true));
        assertEquals(List.of(1, 2, 4, bridge), model.getSortedRgroupIds());

        RgMolecule markush = model.getMarkush();
        // Only R-groups with members are R-groups of the Markush; the empty ones live in a property.
        assertEquals(2, markush.getRgroupCount());
        assertEquals("4::%3E0:true," + bridge + ":1+2", markush.getPropertyObject("empty_rgroups"));

        Molecule saved = MolImporter.importMol(MolExporter.exportToFormat(markush, "mrv"), "mrv");
        FragmentModel[] readers = {new BasicFragmentModel(saved), new FragmentModelAdapter(saved),
            new AbstractFragmentModel() { }};
        readers[2].setMarkush(saved);
        for (FragmentModel read : readers) {
            assertEquals(List.of(1, 2, 4, bridge), read.getSortedRgroupIds());
            assertEquals(2, read.getFragmentCount(1));
            assertEquals(bridge, read.getRgroupId(new RgroupBridgeId(1, 2)));
            assertEquals(RlogicCondition.of(">0", true), read.getRlogicCondition(4));
            assertEquals(8, read.getScaffold().getAtomCount());
        }
        assertEquals("RgroupBridgeId(1, 2)", readers[0].getDisplayName(bridge));
        assertEquals("R2", readers[0].getDisplayName(2));
        assertThrows(UnsupportedOperationException.class, () -> readers[1].removeRgroup(1));
    }

    @Test
    void emptyRgroupExistsOnlyWhileABridgeOrConditionNeedsIt() throws Exception {
        BasicFragmentModel model = model();
        model.setRlogicCondition(2, RlogicCondition.of(">1", false));
        model.removeAllFragments(2);
        assertTrue(model.containsRgroup(2));
        model.setRlogicCondition(2, RlogicCondition.of());
        assertFalse(model.containsRgroup(2));
        model.removeFragments(1, 1, 0);
        assertFalse(model.containsRgroup(1));

        int bridge = model.createBridge(new RgroupBridgeId(1, 2));
        assertTrue(model.isRelatedToBridge(1));
        assertThrows(IllegalArgumentException.class, () -> model.createBridge(new RgroupBridgeId(1, 2)));
        assertThrows(IllegalArgumentException.class, () -> model.createBridge(new RgroupBridgeId(bridge, 3)));
        model.removeBridge(new RgroupBridgeId(1, 2));
        assertEquals(List.of(), model.getSortedRgroupIds());

        assertThrows(IllegalArgumentException.class, () -> model.addFragment(32768, mol("*C |$_AP1;$|")));
        assertThrows(IllegalArgumentException.class, () -> model.getFragment(9, 0));
    }

    @Test
    void getMarkushClonesWhileConvertToMarkushSharesTheModelsMolecules() throws Exception {
        BasicFragmentModel model = model();
        assertNotSame(model.getFragment(1, 0), model.getMarkush().getRgroupMember(0, 0));
        RgMolecule converted = model.convertToMarkush();
        int r1 = converted.findRgroupIndex(1);
        assertSame(model.getFragment(1, 0), converted.getRgroupMember(r1, 0));
        assertSame(model.getScaffold(), converted.getRoot());

        // Setting a plain molecule drops every R-group.
        model.setMarkush(mol("c1ccccc1"));
        assertEquals(0, model.getRgroupCount());
        assertEquals(6, model.getScaffold().getAtomCount());
    }

    @Test
    void malformedEmptyRgroupEntriesAreSkipped() throws Exception {
        RgMolecule markush = model().getMarkush();
        markush.setProperty("empty_rgroups", "5:3+4,x:1+2,6:1,7::%3C3,8:::::9:");
        BasicFragmentModel read = new BasicFragmentModel(markush);
        assertEquals(List.of(1, 2, 5, 7), read.getSortedRgroupIds());
        assertEquals(new RgroupBridgeId(3, 4), read.getBridgeId(5));
        assertEquals("<3", read.getRlogicCondition(7).getRange());
    }
}
