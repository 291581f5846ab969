package com.beldetia.markush.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts all list atoms to R-group atoms. The new list of each R-group will
 * be identical to the one of the original list atom: there will be a single one
 * element fragment for each element in the list.
 */
public final class ConvertListAtomsToRgroupsAction implements MarkushStandardizerAction {

	private FragmentModel fragModel;
	private int nextRgroupId;

	@Override
	public void run(FragmentModel fragModel) {
		this.fragModel = fragModel;
		// Ids handed out start from this value and go up by one per converted list atom.
		nextRgroupId = FragmentModelUtils.findNextRgroupId(fragModel);

		final List<Molecule> fragments = new ArrayList<>();
		// Fragments are copied first because convertListAtom adds fragments to the model while
		// this loop runs.
		fragModel.forEach(fragments::add);

		for (Molecule fragment : fragments) {
			if (!MarkushStandardizerUtils.isProtected(fragment)) {
				MoleculeUtils.collectAtoms(fragment, MolAtom.LIST).forEach(this::convertListAtom);
			}
		}
	}

	private void convertListAtom(MolAtom listAtom) {
		// A 2D clean is applied to attachment points only when the scaffold has coordinates.
		final boolean clean2D = fragModel.getScaffold().getDim() > 0;
		for (int atno : listAtom.getList()) {
			// Every element in the list becomes a one-atom member of the same new R-group.
			fragModel.addFragment(nextRgroupId, createFragment(listAtom, atno, clean2D));
		}
		final MolAtom ratom = new MolAtom(MolAtom.RGROUP);
		ratom.setRgroup(nextRgroupId);
		listAtom.set(ratom);
		// Each list atom gets its own R-group id, even when two lists are equal.
		nextRgroupId++;
	}

	private static Molecule createFragment(MolAtom listAtom, int atno, boolean clean2D) {
		final Molecule fragment = new Molecule();
		final MolAtom atom = new MolAtom(atno);
		fragment.add(atom);
		for (int i = 0; i < listAtom.getBondCount(); i++) {
			// Attachment points are numbered 1 upward in bond order, keeping each bond's type; a
			// two-bond list atom gets AP1 and AP2.
			MoleculeUtils.addAttachmentPoint(atom, i + 1, listAtom.getBond(i).getType(), clean2D);
		}
		fragment.valenceCheck();
		return fragment;
	}

}
