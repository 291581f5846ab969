package com.beldetia.markush.standardizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Standardizing a Markush, one action after the other. */
class MarkushStandardizerTest {

    private static Molecule mol(String cxsmiles) throws Exception {
        return MolImporter.importMol(cxsmiles);
    }

    /** Atom numbers of a molecule's atoms, attachment points left out. */
    private static String atoms(Molecule mol) {
        return mol.atoms().stream().filter(a -> a.getAtno() != 138).map(a -> String.valueOf(a.getAtno()))
                .collect(Collectors.joining(","));
    }

    private static List<String> members(FragmentModel model, int rgroupId) {
        return model.getFragments(rgroupId).stream().map(MarkushStandardizerTest::atoms).collect(Collectors.toList());
    }

    private static List<Integer> rgroupsOf(Molecule mol) {
        return mol.atoms().stream().filter(a -> a.getAtno() == MolAtom.RGROUP).map(MolAtom::getRgroup)
                .collect(Collectors.toList());
    }

    /** Scaffold R1-C6H4(R4)-R2; R1 = methyl, chloro, methyl; R2 = chloro, methyl; R3 = hydroxy (unused); R4 = methoxy. */
    private static BasicFragmentModel model() throws Exception {
        BasicFragmentModel model = new BasicFragmentModel();
        model.setScaffold(mol("*c1ccc(*)cc1* |$_R1;;;;;_R2;;;_R4$|"));
        model.addFragments(1, List.of(mol("*C |$_AP1;$|"), mol("*Cl |$_AP1;$|"), mol("*C |$_AP1;$|")));
        model.addFragments(2, List.of(mol("*Cl |$_AP1;$|"), mol("*C |$_AP1;$|")));
        model.addFragment(3, mol("*O |$_AP1;$|"));
        model.addFragment(4, mol("*OC |$_AP1;;$|"));
        return model;
    }

    @Test
    void duplicateRgroupsMergeAndUnusedOnesGo() throws Exception {
        RgMolecule markush = model().getMarkush();
        MarkushStandardizer standardizer = new MarkushStandardizer(markush,
                MarkushStandardizer.Action.MERGE_DUPLICATE_RGROUPS, MarkushStandardizer.Action.REMOVE_UNUSED_RGROUPS);
        standardizer.run();

        FragmentModel model = standardizer.getFragmentModel();
        assertEquals(List.of(1, 4), model.getSortedRgroupIds());
        // R2 has the members of R1, so its atom now points to R1; the repeated methyl is gone.
        assertEquals(List.of(1, 1, 4), rgroupsOf(model.getScaffold()));
        assertEquals(List.of("6", "17"), members(model, 1));
        RgMolecule result = standardizer.getMarkushMolecule();
        assertEquals(2, result.getRgroupCount());
        assertEquals(List.of(1, 1, 4), rgroupsOf(result.getRoot()));

        // Alone, removing duplicate fragments keeps both R-groups.
        BasicFragmentModel other = model();
        new MarkushStandardizer(other, new RemoveDuplicateFragmentsAction()).run();
        assertEquals(List.of(List.of("6", "17"), List.of("17", "6")), List.of(members(other, 1), members(other, 2)));
    }

    @Test
    void trivialRgroupsExpandAndIdsAndFragmentsAreReordered() throws Exception {
        BasicFragmentModel model = model();
        new MarkushStandardizer(model, MarkushStandardizer.Action.EXPAND_TRIVIAL_RGROUPS).run();
        // R4 had one member: it is drawn into the scaffold; the unused R3 is not its business.
        assertEquals(List.of(1, 2, 3), model.getSortedRgroupIds());
        assertEquals("134,6,6,6,6,134,6,6,8,6", atoms(model.getScaffold()));

        model = model();
        MarkushStandardizer standardizer = new MarkushStandardizer(model,
                MarkushStandardizer.Action.REORDER_RGROUPS, MarkushStandardizer.Action.REORDER_FRAGMENTS);
        standardizer.run();
        assertSame(model, standardizer.getFragmentModel());
        // Ids follow the scaffold's R-atoms first; the unreachable R3 comes after them.
        assertEquals(List.of(1, 2, 3), rgroupsOf(model.getScaffold()));
        assertEquals(List.of("8", "8,6"), List.of(members(model, 4).get(0), members(model, 3).get(0)));
        assertEquals(List.of("6", "6", "17"), members(model, 1));

        assertThrows(IllegalArgumentException.class, () -> new MarkushStandardizer(model(), List.of()));
    }

    @Test
    void listAtomsHomologyAromaticityAndAttachmentOrder() throws Exception {
        BasicFragmentModel model = new BasicFragmentModel();
        model.setScaffold(mol("[#6,#7]1=[#6]-[#6]=[#6](-[#6]=[#6]-1)-[#6]"));
        new MarkushStandardizer(model, MarkushStandardizer.Action.CONVERT_LIST_ATOMS_TO_RGROUPS).run();
        assertEquals(List.of(1), rgroupsOf(model.getScaffold()));
        assertEquals(List.of("6", "7"), members(model, 1));

        Molecule scaffold = mol("*c1ccc(*)cc1 |$_R1;;;;;_R2;;$|");
        scaffold.aromatize();
        model = new BasicFragmentModel();
        model.setScaffold(scaffold);
        model.addFragments(1, List.of(mol("*Cl |$_AP1;$|"), mol("*Br |$_AP1;$|"), mol("*c1ccccc1 |$_AP1;;;;;;$|"),
                mol("*c1ccncc1 |$_AP1;;;;;;$|"), mol("*CCO |$_AP1;;;$|")));
        // A one-atom fragment bonded double at AP1 and single at AP2.
        model.addFragment(2, mol("*=C* |$_AP1;;_AP2$|"));
        new MarkushStandardizer(model, new GeneralizeWithHomologyGroupsAction(), new MarkushDearomatizerAction(),
                new StandardizeSimpleFragmentsAction()).run();

        // Each member that a homology group covers is replaced by it; the halogens by one group.
        assertEquals(List.of("halogen", "carboaryl", "heteroaryl", "6,6,8"), model.getFragments(1).stream()
                .map(f -> f.atoms().stream().filter(MolAtom::isPseudo).map(MolAtom::getAliasstr).findFirst().orElse(atoms(f)))
                .collect(Collectors.toList()));
        assertTrue(model.getScaffold().bonds().stream().noneMatch(b -> b.getType() == MolBond.AROMATIC));
        assertEquals(3, model.getScaffold().bonds().stream().filter(b -> b.getType() == MolBond.DOUBLE).count());
        // The single-bonded attachment point comes first.
        int[] orderByBondType = new int[3];
        for (MolAtom atom : model.getFragment(2, 0).atoms()) {
            if (atom.getAtno() == 138) {
                orderByBondType[atom.getBond(0).getType()] = atom.getRgroupAttachmentPointOrder();
            }
        }
        assertArrayEquals(new int[] {0, 1, 2}, orderByBondType);
    }
}
