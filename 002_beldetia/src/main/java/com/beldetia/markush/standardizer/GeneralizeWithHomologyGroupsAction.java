/*
 * For each R-group of the model, tests its members against six homology-group queries in turn; the
 * first matching member is replaced by a copy of the homology group and later matches are removed,
 * so one homology group stands for all of them. The prepared search targets are built once per
 * R-group and must stay index-aligned with the model's member list across generalizers, which is
 * why every removal is applied to both lists.
 */
package com.beldetia.markush.standardizer;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentMatcher;
import com.beldetia.markush.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Replaces the R-group members that match a homology group with that
 * homology group.
 */
public final class GeneralizeWithHomologyGroupsAction implements MarkushStandardizerAction {

	private FragmentModel fragModel;

	@Override
	public void run(FragmentModel fragModel) {
		this.fragModel = fragModel;
		generalizeWithHomologies(fragModel);
	}

	private void generalizeWithHomologies(FragmentModel fragModel) {
		fragModel.getRgroupIds().forEach(this::generalizeWithHomologies);
	}

	private void generalizeWithHomologies(int rgroupId) {
		final List<FragmentMatcher.CachedTarget> fragmentList = fragModel.getFragments(rgroupId).stream()
				.map(ListUtils::of)
				.map(FragmentMatcher.CachedTarget::new)
				.collect(Collectors.toList());

		if (fragmentList.isEmpty()) return;

		for (final Generalizer generalizer : GeneralizerList.INSTANCE) {
			generalizer.apply(fragModel, rgroupId, fragmentList);
		}
	}


	private static class GeneralizerList {

		private static final List<Generalizer> INSTANCE;

		static {
			try {
				INSTANCE = Arrays.asList(
						new Generalizer("** |$alkyl_p;_AP1$|"),
						new Generalizer("** |$carboaryl_p;_AP1$|"),
						new Generalizer("** |$carboalicyclyl_p;_AP1$|"),
						new Generalizer("** |$halogen_p;_AP1$|"),
						new Generalizer("** |$heteroaryl_p;_AP1$|"),
						new Generalizer("** |$heteroalicyclyl_p;_AP1$|")
				);
			} catch (Exception e) {
				// A parse failure in any definition surfaces as ExceptionInInitializerError on
				// first use of the list.
				throw new ExceptionInInitializerError(e);
			}
		}

	}


	private static class Generalizer {

		private final Molecule homologyGroupMolecule;
		private final FragmentMatcher.CachedQuery query;


		private Generalizer(String fragmentDefinition) throws MolFormatException {
			homologyGroupMolecule = MolImporter.importMol(fragmentDefinition);
			query = new FragmentMatcher.CachedQuery(ListUtils.of(homologyGroupMolecule));
		}

		public void apply(FragmentModel fragModel, int rgroupId, List<FragmentMatcher.CachedTarget> preparedFragmentList) {
			// Reads the current members because an earlier generalizer may have changed them;
			// index i must line up with preparedFragmentList, which earlier calls pruned in step.
			final List<Molecule> fragmentList = new ArrayList<>(fragModel.getFragments(rgroupId));
			if (fragmentList.isEmpty()) return;

			boolean isFragmentListUpdated = false;
			for (int i = 0; i < fragmentList.size(); i++) {
				if (matches(preparedFragmentList.get(i))) {
					if (isFragmentListUpdated) {
						// Marks with null rather than removing so indices in both lists stay
						// aligned during the loop.
						fragmentList.set(i, null);
						preparedFragmentList.set(i, null);
					} else {
						// The replaced slot keeps its prepared target, so later generalizers still
						// test the original member at that index.
						fragmentList.set(i, homologyGroupMolecule.clone());
						isFragmentListUpdated = true;
					}
				}
			}
			if (isFragmentListUpdated) {
				fragmentList.removeIf(Objects::isNull);
				preparedFragmentList.removeIf(Objects::isNull);
				fragModel.setFragments(rgroupId, fragmentList);
			}
		}

		private boolean matches(FragmentMatcher.CachedTarget fragment) {
			// Locks the query because the generalizers live in a static list shared by all
			// instances of this action.
			synchronized (query) {
				return FragmentMatcher.areMatching(query, fragment,
						FragmentMatcher.SearchExceptionStrategy.CONSIDER_NON_MATCHING);
			}
		}

	}

}
