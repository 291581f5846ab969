/*
 * Dearomatizes the Markush structure held by a fragment model and copies the resulting bond orders
 * back onto the model's aromatic bonds. run first tags every bond with its original index as a
 * string property and returns early when a link node or a repeating-unit crossing bond is
 * aromatic. Otherwise it ungroups S-groups, turns list atoms and simple R-atoms into concrete
 * elements, and calls dearomatize. Bond types are then copied by stored index from this changed
 * molecule onto the molecule returned by a second getMarkush call. Finally, R-group fragments
 * whose single attachment bond is aromatic are passed to RgroupAttachmentFixer.
 */
package com.beldetia.markush.standardizer;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;
import com.beldetia.search.util.rgmol.RgroupAttachmentFixer;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class MarkushDearomatizerAction implements MarkushStandardizerAction {

    @Override
    public void run(FragmentModel fragModel) {
        RgMolecule markush = fragModel.getMarkush();
        // Tagging happens before the early return, so the index properties stay on the bonds even
        // when no dearomatization happens.
        storeOrigBondIndices(markush);
        if (containsLinkNodeInAromaticRing(markush)
                || containsRepeatingUnitInAromaticRing(markush)) {
            return;
        }
        // Ungrouping and the list-atom and R-atom replacement all change this molecule in place;
        // afterwards only its bond types are read.
        markush.ungroupSgroups();
        replaceListAtoms(markush);
        replaceSimpleRatoms(markush);
        markush.dearomatize();
        // Bond types are transferred onto this molecule by original index, so it must keep the
        // bond numbering that storeOrigBondIndices recorded.
        RgMolecule newMarkush = fragModel.getMarkush();
        adjustBondTypes(markush, newMarkush);
        fixInconsistentAttachments(newMarkush);
        fragModel.setMarkush(newMarkush);
    }

    /**
     * For each R-group, only fragments with an aromatic single attachment bond are passed on; the
     * fixer is still called, in STRICT mode, when that list is empty.
     */
    private static void fixInconsistentAttachments(RgMolecule newMarkush) {
        ClaimHierarchyAdapter adapter = ClaimHierarchyAdapter.of(newMarkush);
        for (Integer rgroupId : adapter.getRgroupIds()) {
            List<Molecule> fragmentsToFix = adapter.getFragments(rgroupId).stream()
                    .filter(MarkushDearomatizerAction::containsAromaticAttachmentBond)
                    .collect(Collectors.toList());
            RgroupAttachmentFixer.fix(
                    newMarkush,
                    rgroupId,
                    fragmentsToFix,
                    RgroupAttachmentChecker.CheckingMode.STRICT,
                    true
            );
        }
    }

    /**
     * True when some attachment atom has exactly one bond and that bond is aromatic; attachment
     * atoms with two or more bonds are not considered.
     */
    private static boolean containsAromaticAttachmentBond(Molecule fragment) {
        return MoleculeUtils.collectAttachmentAtoms(fragment).stream()
                .anyMatch(a -> a.getBondCount() == 1
                        && a.getBond(0).getType() == MolBond.AROMATIC);
    }

    /**
     * Checks whether there is link node included in an aromatic ring.
     *
     * @param markush the markush should be tested
     * @return true if there is such a link node, false otherwise
     */
    private static boolean containsLinkNodeInAromaticRing(Molecule markush) {
        return markush.atoms().stream()
                .anyMatch(a -> a.isLinkNode() && hasAromaticBond(a));
    }

    private static boolean hasAromaticBond(MolAtom a) {
        return a.bonds().stream().anyMatch(b -> b.getType() == MolBond.AROMATIC);
    }

    /**
     * Any repeating-unit S-group with an aromatic bond among its crossing bonds stops the whole
     * action.
     */
    private static boolean containsRepeatingUnitInAromaticRing(Molecule markush) {
        for (Sgroup sgroup : markush.getSgroupArray()) {
            if (sgroup instanceof RepeatingUnitSgroup
                    && hasAromaticCrossingBond((RepeatingUnitSgroup) sgroup)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAromaticCrossingBond(RepeatingUnitSgroup repUnit) {
        MolBond[][] crossingBonds = ExpansionUtil.getXBonds(repUnit);
        for (MolBond[] bonds : crossingBonds) {
            for (MolBond bond : bonds) {
                if (bond.getType() == MolBond.AROMATIC) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each list atom is rewritten to a single element, then valenceCheck runs once over the whole
     * molecule.
     */
    private static void replaceListAtoms(Molecule markush) {
        markush.atoms().stream()
                .filter(a -> a.getAtno() == MolAtom.LIST) // list atom
                .forEach(MarkushDearomatizerAction::replaceListAtom);
        // recheck valences
        markush.valenceCheck();
    }

    /**
     * A null or empty list leaves the atom a list atom. Otherwise the candidates are stably sorted
     * by priority and the last one wins: [6, 7, 8] gives 8, and [7, 15] gives 15 because equal
     * priorities keep their input order.
     */
    private static void replaceListAtom(MolAtom listAtom) {
        int[] array = listAtom.getList();
        if (array == null || array.length == 0) {
            return;
        }
        List<Integer> list = new ArrayList<>(Ints.asList(array));
        list.sort(Comparator.comparing(MarkushDearomatizerAction::getPriorityForListAtomReplacement));

        int newAtno = list.get(list.size() - 1);
        listAtom.setAtno(newAtno);
    }

    /**
     * Ranks carbon lowest (0), then any element not named here (1), then nitrogen and phosphorus
     * (2), then oxygen and sulfur (3); higher ranks are preferred.
     */
    private static int getPriorityForListAtomReplacement(int atno) {
        switch (atno) {
            case 6: // carbon
                return 0;
            case 7:  // nitrogen
            case 15: // phosphorus
                return 2;
            case 8:  // oxygen
            case 16: // sulfur
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Only R-atoms with at least two bonds, whose R-group RgroupAttachmentChecker reports as
     * simple, are replaced; the adapter is built once, before any replacement.
     */
    private static void replaceSimpleRatoms(Molecule markush) {
        ClaimHierarchyAdapter adapter = ClaimHierarchyAdapter.of(markush);
        markush.atoms().stream()
                .filter(a -> a.getAtno() == MolAtom.RGROUP) // R-atom
                .filter(a -> a.getBondCount() >= 2)
                .filter(a -> isSimpleRatom(adapter, a))
                .forEach(a -> replaceSimpleRatom(adapter, a));
    }

    private static boolean isSimpleRatom(FragmentModel fragModel, MolAtom ratom) {
        return RgroupAttachmentChecker.isSimpleRgroup(fragModel.getFragments(ratom.getRgroup()));
    }

    /**
     * Takes the element of the first neighbour of each fragment's first attachment atom and picks
     * the highest-priority one, as replaceListAtom does. Fragments without an attachment atom add
     * nothing, and if none remain the R-atom stays unchanged.
     */
    private static void replaceSimpleRatom(FragmentModel fragModel, MolAtom ratom) {
        List<Integer> atomList = new ArrayList<>();
        for (Molecule fragment : fragModel.getFragments(ratom.getRgroup())) {
            List<MolAtom> attachments = MoleculeUtils.collectAttachmentAtoms(fragment);
            if (!attachments.isEmpty()) {
                atomList.add(attachments.get(0).getLigand(0).getAtno());
            }
        }
        if (!atomList.isEmpty()) {
            atomList.sort(Comparator.comparing(MarkushDearomatizerAction::getPriorityForListAtomReplacement));
            int newAtno = atomList.get(atomList.size() - 1);
            ratom.setAtno(newAtno);
        }
    }

    private static void adjustBondTypes(Molecule dearomatizedMarkush, Molecule targetMarkush) {
        dearomatizedMarkush.bonds().forEach(bond -> adjustBondTypes(bond, targetMarkush));
    }

    /**
     * Bonds without a stored index are skipped. For the rest, the target bond at that original
     * index takes the dearomatized type only while it is still aromatic, so its non-aromatic bonds
     * keep their type.
     */
    private static void adjustBondTypes(MolBond bond, Molecule targetMarkush) {
        String prop = getOrigIndexProp(bond);
        if (prop != null) {
            MolBond targetBond = targetMarkush.getBond(Integer.parseInt(prop));
            if (targetBond.getType() == MolBond.AROMATIC) {
                targetBond.setType(bond.getType());
            }
        }
    }

    /**
     * Holds a bond's original index as a decimal string, which adjustBondTypes parses back with
     * Integer.parseInt.
     */
    private static final String PROP_ORIG_BOND_INDEX = "markush_dearom_orig_bond_index";

    private static void setOrigIndexProp(MolBond bond, String value) {
        bond.putProperty(PROP_ORIG_BOND_INDEX, value);
    }

    private static String getOrigIndexProp(MolBond bond) {
        Object prop = bond.getProperty(PROP_ORIG_BOND_INDEX);
        return prop == null ? null : prop.toString();
    }

    /**
     * Numbers the bonds 0 to count-1, where count is the graph union's bond count.
     */
    private static void storeOrigBondIndices(Molecule mol) {
        int count = mol.getGraphUnion().getBondCount();
        for (int j = 0; j < count; j++) {
            setOrigIndexProp(mol.getBond(j), String.valueOf(j));
        }
    }
}
