/*
 * Inlines each R-group that has exactly one member into the unprotected fragments that reference
 * it, then passes the ids it expanded to FragmentModelUtils.removeUnusedRgroups. Each pass over a
 * fragment inlines a single R-atom and restarts, because insertion changes the atom list. R-groups
 * at both ends of a bridge within the same fragment are left unexpanded.
 */
package com.beldetia.markush.standardizer;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ExpandTrivialRgroupsAction implements MarkushStandardizerAction {

	private FragmentModel fragModel;

	Set<Integer> expandedRgroupIds;

	@Override
	public void run(FragmentModel fragModel) {
		this.fragModel = fragModel;
		this.expandedRgroupIds = new HashSet<>();

		for (final Molecule fragment : fragModel) {
			if (!MarkushStandardizerUtils.isProtected(fragment)) {
				expandAllTrivialRgroups(fragment);
			}
		}

		FragmentModelUtils.removeUnusedRgroups(fragModel, expandedRgroupIds);
	}

	private void expandAllTrivialRgroups(Molecule fragment) {
		// Loops because each call inlines at most one R-atom; an inlined member may bring in
		// further single-member R-atoms, which the next pass picks up.
		while (expandTrivialRgroups(fragment)) {}
	}

	private boolean expandTrivialRgroups(Molecule fragment) {
		final Set<Integer> consideredRgroups = collectRgroupsToExpand(fragment);
		final List<MolAtom> ratoms = MoleculeUtils.collectRatoms(fragment);
		for (final MolAtom ratom : ratoms) {
			final int rgroupId = ratom.getRgroup();
			if (fragModel.getFragmentCount(rgroupId) == 1 && consideredRgroups.contains(rgroupId)) {
				// Inserts a clone so the stored member stays unchanged for other R-atoms that
				// still reference it.
				final Molecule mol = fragModel.getFragment(rgroupId, 0).clone();
				ExpansionUtil.insertRgroupMember(fragment, ratom, mol, true);
				fragment.valenceCheck();
				expandedRgroupIds.add(rgroupId);
				return true;
			}
		}
		return false;
	}

	private Set<Integer> collectRgroupsToExpand(Molecule fragment) {
		final Set<Integer> result = MoleculeUtils.collectRgroupIds(fragment);
		for (final RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
			if (result.contains(bridgeId.getRgroupId1()) && result.contains(bridgeId.getRgroupId2())) {
				// Both ends of a bridge present in this fragment: expand neither.
				result.remove(bridgeId.getRgroupId1());
				result.remove(bridgeId.getRgroupId2());
			}
		}
		return result;
	}

}
