/*
 * Exercises helpers that edit a BasicFragmentModel, a scaffold with numbered R-groups that each
 * hold a list of fragments. ExpandRgroupUtils.expand writes an R-group's member into another
 * R-group's fragments or into the scaffold. FragmentModelUtils finds the R-groups reachable from
 * the scaffold, the next free number and removes or renumbers groups. HydrogenExpansionFinder
 * traces an R-atom through members to a hydrogen. Each test starts from a fresh model() and
 * changes it step by step, so later assertions depend on the calls before them.
 */
package com.beldetia.markush.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.BasicFragmentModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The R-group model's utilities: used R-groups, renumbering, expanding an R-group, hydrogen paths. */
class FragmentModelUtilsTest {

    private static Molecule mol(String cxsmiles) throws Exception {
        return MolImporter.importMol(cxsmiles);
    }

    private static String smiles(Molecule mol) throws Exception {
        return MolExporter.exportToFormat(mol, "smiles");
    }

    /** Scaffold R1-C6H4-R2, R1 = methyl, ethyl, R2 = -NH-R3, R3 = hydroxy; R7 = bromo is used nowhere. */
    private static BasicFragmentModel model() throws Exception {
        BasicFragmentModel model = new BasicFragmentModel();
        // The scaffold has 8 atoms: six ring carbons plus the R1 and R2 atoms.
        model.setScaffold(mol("*c1ccc(*)cc1 |$_R1;;;;;_R2;;$|"));
        model.addFragments(1, List.of(mol("*C |$_AP1;$|"), mol("*CC |$_AP1;;$|")));
        // R3 is referenced only inside R2's fragment, so it is reached through R2; nothing
        // references R7.
        model.addFragment(2, mol("*N* |$_AP1;;_R3$|"));
        model.addFragment(3, mol("*O |$_AP1;$|"));
        model.addFragment(7, mol("*Br |$_AP1;$|"));
        return model;
    }

    @Test
    void expandingAnRgroupIntoAFragmentAndIntoTheScaffold() throws Exception {
        BasicFragmentModel model = model();
        // The third argument names the R-group that receives the expansion: R3's only member,
        // hydroxy, replaces the R3 atom in R2's fragment, and R3 itself is removed.
        ExpandRgroupUtils.expand(model, 3, 2);
        assertEquals(List.of(1, 2, 7), model.getSortedRgroupIds());
        assertEquals("*NO", smiles(model.getFragment(2, 0)));

        // -1 targets the scaffold: R2's single fragment, now *NO, takes the place of the R2 atom.
        ExpandRgroupUtils.expand(model, 2, -1);
        assertEquals(List.of(1, 7), model.getSortedRgroupIds());
        Molecule scaffold = model.getScaffold();
        // 8 atoms minus the R2 atom plus N and O gives 9, with one atom of atomic number 7 and one
        // of 8.
        assertEquals(List.of(9, 1, 1), List.of(scaffold.getAtomCount(), scaffold.getAtomCount(7), scaffold.getAtomCount(8)));

        // Only an R-group with one fragment fits into the scaffold; a bridge never expands.
        assertThrows(IllegalArgumentException.class, () -> ExpandRgroupUtils.expand(model, 1, -1));
        // createBridge returns the number the model stores the bridge under, and that number is
        // passed to expand like any R-group id.
        int bridge = model.createBridge(new RgroupBridgeId(1, 7));
        assertThrows(IllegalArgumentException.class, () -> ExpandRgroupUtils.expand(model, bridge, -1));
    }

    @Test
    void usedRgroupsAreThoseReachableFromTheScaffold() throws Exception {
        BasicFragmentModel model = model();
        // R7 is never reached from the scaffold, so it isn't counted as used.
        assertEquals(Set.of(1, 2, 3), FragmentModelUtils.collectUsedRgroupIds(model));
        // The next number is one above the highest defined group, 7, even though R7 is unused.
        assertEquals(8, FragmentModelUtils.findNextRgroupId(model));
        int bridge = model.createBridge(new RgroupBridgeId(1, 2));
        // Bridge numbers sit far above the plain ones, at 30001 here, so findNextRgroupId still
        // gives 8 afterwards.
        assertEquals(30001, bridge);
        // Both ends on the scaffold make the bridge used too.
        assertEquals(Set.of(1, 2, 3, bridge), FragmentModelUtils.collectUsedRgroupIds(model));
        assertEquals(8, FragmentModelUtils.findNextRgroupId(model));

        // Only R7 is dropped; the bridge and R1 to R3 stay.
        FragmentModelUtils.removeUnusedRgroups(model);
        assertEquals(List.of(1, 2, 3, bridge), model.getSortedRgroupIds());
    }

    @Test
    void reassigningRgroupsMovesDefinitionsAndRatoms() throws Exception {
        BasicFragmentModel model = model();
        // The swap moves both the definitions and the scaffold's R-atoms, so R1 now holds the
        // single *N* fragment and R2 the two alkyls.
        FragmentModelUtils.reassignRgroups(model, Map.of(1, 2, 2, 1));
        assertEquals(1, model.getFragmentCount(1));
        assertEquals(2, model.getFragmentCount(2));
        assertEquals(Set.of(1, 2), MoleculeUtils.collectRgroupIds(model.getScaffold()));
        assertEquals("*N*", smiles(model.getFragment(1, 0)));

        // Renumbering 3 to 5 also rewrites the R3 atom inside the fragment that now sits under R1.
        FragmentModelUtils.reassignRgroups(model, Map.of(3, 5));
        assertEquals(List.of(1, 2, 5, 7), model.getSortedRgroupIds());
        assertEquals(Set.of(5), MoleculeUtils.collectRgroupIds(model.getFragment(1, 0)));
        // Mapping onto a number that is already defined, 7, throws.
        assertThrows(IllegalArgumentException.class, () -> FragmentModelUtils.reassignRgroups(model, Map.of(5, 7)));
    }

    @Test
    void hydrogenPathLeadsFromAnRatomThroughItsMembersToAHydrogen() throws Exception {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(mol("*c1ccccc1 |$_R1;;;;;;$|"));
        markush.addRgroup(1, mol("*C |$_AP1;$|"));
        markush.addRgroup(1, mol("*[H] |$_AP1;$|"));
        // R2 is defined but is not on the root; its member refers back to R1.
        markush.addRgroup(2, mol("*C* |$_AP1;;_R1$|"));
        // Atoms of the graph union: root 0-6, R1 members 7-8 and 9-10, R2 member 11-13.
        assertArrayEquals(new int[] {0, 9, 10}, HydrogenExpansionFinder.findHydrogenPath(markush, 0));
        // Atom 13 is the R1 atom inside R2's member, so it continues through the same H member.
        assertArrayEquals(new int[] {13, 9, 10}, HydrogenExpansionFinder.findHydrogenPath(markush, 13));
        // Atom 10 is itself the hydrogen, so the path is that single atom.
        assertArrayEquals(new int[] {10}, HydrogenExpansionFinder.findHydrogenPath(markush, 10));
        // Atom 12 is the carbon of R2's member, not an R-atom, so there is no path.
        assertArrayEquals(new int[] {}, HydrogenExpansionFinder.findHydrogenPath(markush, 12));
        // Atom 11 is an attachment point, which gives no path either.
        assertArrayEquals(new int[] {}, HydrogenExpansionFinder.findHydrogenPath(markush, 11));
        // A plain molecule has no R-group definitions, so the R-atom has nowhere to lead.
        assertArrayEquals(new int[] {}, HydrogenExpansionFinder.findHydrogenPath(markush.getRoot(), 0));
    }
}
