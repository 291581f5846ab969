/*
 * Numbers the attachment points of simple fragments that have at least two attachment atoms. The
 * numbering follows the type of each attachment atom's first bond, so the same fragment always
 * ends up with the same order.
 */
package com.beldetia.markush.standardizer;

import beldetia.struc.MolAtom;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Puts the attachment points of simple fragments in order, based on the bond types of the attachment atoms.
 */
public final class StandardizeSimpleFragmentsAction implements MarkushStandardizerAction {

    @Override
    public void run(FragmentModel fragModel) {
        // Fragments with a single attachment atom are skipped, because one point has nothing to
        // order.
        fragModel.fragments().stream()
                .filter(RgroupAttachmentChecker::isSimpleFragment)
                .map(MoleculeUtils::collectAttachmentAtoms)
                .filter(a -> a.size() >= 2)
                .forEach(StandardizeSimpleFragmentsAction::standardizeAttachmentPointOrder);
    }

    private static void standardizeAttachmentPointOrder(List<MolAtom> attachmentAtoms) {
        // The sort is stable, so atoms with equal bond types keep the order collectAttachmentAtoms
        // gave them, and each atom must have at least one bond.
        List<MolAtom> sortedByBondType = attachmentAtoms.stream()
                .sorted(Comparator.comparingInt(a -> a.getBond(0).getType()))
                .collect(Collectors.toList());
        for (int i = 0; i < sortedByBondType.size(); i++) {
            // Order numbers start at 1, so the lowest bond type gets point 1.
            sortedByBondType.get(i).setRgroupAttachmentPointOrder(i + 1);
        }
    }

}
