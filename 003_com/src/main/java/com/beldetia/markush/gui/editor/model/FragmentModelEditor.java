/*
 * Builds structure editors over a GuiFragmentModel for the scaffold, for ranges of an R-group's
 * fragments and for the replace-with-more-general or more-specific actions, and applies the
 * inclusion, exclusion and removal actions to fragments. Each editor gets checkers, addition and
 * removal policies and an empty-molecule creator, and its save action goes through
 * setFragmentSubList. That method splices the new fragments into the R-group list. When a Markush
 * structure was received, it uses bulkUpdate to change a BasicClaimsFragmentModel copy and then
 * sets that copy back in one step. Fragments are cloned before their claim exclusion sets change,
 * and the whole list is then set back. Failed claim preconditions raise UserActionException before
 * any editor is created.
 */
package com.beldetia.markush.gui.editor.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.common.model.FusedStructureEditor;
import com.beldetia.markush.gui.common.model.SingleStructureEditor;
import com.beldetia.markush.gui.common.model.StructureEditor;
import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.FragmentMatcher;
import com.beldetia.markush.util.ListUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;
import com.beldetia.search.util.rgmol.RgroupAttachmentFixer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Provides methods for editing fragment models (fragments, claims, scaffold).
 */
public class FragmentModelEditor {

	/**
	 * Thrown by includeFragments when a selected fragment is not included in the root claim.
	 */
	private static final String CANNOT_INCLUDE_SPECIFIC_FRAGMENT_MESSAGE = "<html>One or more selected fragments have been generalized with one of the<br/>"
			+ "<i>Replace with More General/Specific</i> actions.<br/>"
			+ "<br/>"
			+ "<i>Include</i> action cannot be used for such fragments.<br/>"
			+ "<br/>"
			+ "Use the <i>Change Inclusion...</i> action to modify their inclusion.</html>";

	/**
	 * Thrown by checkThatExclusionWillNotMakeFragmentsExcludedEverywhere when a fragment is
	 * already excluded from every claim that the exclusion would leave untouched.
	 */
	private static final String CANNOT_EXCLUDE_FRAGMENT_EVERYWHERE_MESSAGE = "<html>One or more selected fragments would become<br/>"
			+ "excluded everywhere as the result of this action.<br/>"
			+ "<br/>"
			+ "<i>Exclude</i> action cannot be used in these cases.<br/>"
			+ "<br/>"
			+ "Use the <i>Remove</i> action to completely remove such fragments or the<br/>"
			+ "<i>Change Inclusion...</i> action to see and modify their inclusion.</html>";

	private static final String MORE_GENERAL_FRAGMENT_IS_INCONSISTENT_MESSAGE = "This general fragment does not represent all of the more specific fragments.";

	private static final String MORE_SPECIFIC_FRAGMENTS_ARE_INCONSISTENT_MESSAGE = "One or more fragments do not match the more general fragment.";

	private static final String CLAIMS_REQUIRED_FOR_EXCLUSION_MESSAGE = "Exclusion and inclusion are only allowed if the model has claims.";

	private static final String CLAIMS_REQUIRED_FOR_REPLACEMENT_MESSAGE = "Cannot replace fragments in a fragment model that has no claims.";

	/**
	 * Rejects an RgMolecule with at least one R-group definition, using the same test as
	 * isMarkush.
	 */
	private static final StructureEditor.Checker NOT_MARKUSH_CHECKER = mol -> isMarkush(mol) ? Optional.of("Markush structures are not accepted here.") : Optional.empty();

	/**
	 * Rejects the input unless getFragCount(1) reports exactly one fragment.
	 */
	private static final StructureEditor.Checker REPLACE_WITH_MORE_GENERAL_SINGLE_FRAGMENT_CHECKER = mol -> (mol.getFragCount(1) != 1) ? Optional.of("When replacing fragments with a more general one, exactly 1 fragment must be given.") : Optional.empty();

	private static final StructureEditor.Checker DOES_NOT_CONTAIN_RATOMS_CHECKER = mol -> MoleculeUtils.containsRatom(mol) ? Optional.of("Fragments containing nested R-groups are not accepted here.") : Optional.empty();

	/**
	 * Prevents object construction.
	 */
	private FragmentModelEditor() {
		// DO NOTHING
	}

	/**
	 * On save, a Markush input sets the scaffold from its root and appends its R-group fragments
	 * in one bulk update. Any other input sets only the scaffold. Both paths then select the
	 * scaffold.
	 */
	public static StructureEditor getScaffoldEditor(GuiFragmentModel fragModel) {
		SingleStructureEditor editor = new SingleStructureEditor(fragModel.getScaffold());
		editor.setSaveAction(molecule -> {
			if (isMarkush(molecule)) {
				bulkUpdate(fragModel, fm -> {
					RgMolecule markush = (RgMolecule) molecule;
					fm.setScaffold(markush.getRoot());
					// Adds the received fragments to the existing R-groups rather than replacing
					// them.
					mergeFragments(markush, fm);
				});
			} else {
				// An RgMolecule with zero R-groups is not Markush here, so only its root is kept.
				Molecule root = (molecule instanceof RgMolecule) ? ((RgMolecule) molecule).getRoot() : molecule;
				fragModel.setScaffold(root);
			}
			fragModel.getSelectionModel().selectScaffold();
		});
		editor.addSuggestionProvider(new InsertRgroupsSuggestionProvider(fragModel));
		return editor;
	}

	static boolean isMarkush(Molecule molecule) {
		return (molecule instanceof RgMolecule) && (((RgMolecule) molecule).getRgroupCount() > 0);
	}

	/**
	 * Inserts at index getFragmentCount, an empty range at the end of the list, so new fragments
	 * are appended.
	 */
	public static FusedStructureEditor getFragmentAdder(GuiFragmentModel fragModel, int rgroupId) {
		return getFragmentInserter(fragModel, rgroupId, fragModel.getFragmentCount(rgroupId));
	}

	public static FusedStructureEditor getFragmentInserter(GuiFragmentModel fragModel, int rgroupId, int index) {
		// The range fromIndex..fromIndex is empty and no bits are set, so the editor starts with
		// no fragments and saved ones are inserted at index.
		return getFragmentEditor(fragModel, rgroupId, index, index, new BitSet());
	}

	/**
	 * Indices may come in any order; duplicates collapse into the same bit.
	 */
	public static FusedStructureEditor getFragmentEditor(GuiFragmentModel fragModel, int rgroupId, int... indices) {
		if (indices.length == 0) {
			// adding instead

			return getFragmentAdder(fragModel, rgroupId);
		}

		// Example: indices {5,3,7} give fromIndex 3, bits 2,0,4 and bitSet.length() 5, so toIndex
		// is 8. The sublist then covers positions 3 to 7, with bits marking the three chosen ones.
		int fromIndex = Arrays.stream(indices).min().getAsInt();

		BitSet bitSet = new BitSet();
		Arrays.stream(indices).map(i -> i - fromIndex).forEach(bitSet::set);

		int toIndex = fromIndex + bitSet.length();

		return getFragmentEditor(fragModel, rgroupId, fromIndex, toIndex, bitSet);
	}

	private static FusedStructureEditor getFragmentEditor(GuiFragmentModel fragModel, int rgroupId, int fromIndex, int toIndex, BitSet indicesOfSubListToEdit) {
		// The sublist is taken from whatever list getFragments returns when the editor is created.
		List<Molecule> fragments = fragModel.getFragments(rgroupId).subList(fromIndex, toIndex);
		FusedStructureEditor editor = new FusedStructureEditor(fragments, indicesOfSubListToEdit);
		editor.setAdditionPolicy(getAdditionPolicy(fragModel));
		editor.setRemovalPolicy(getRemovalPolicy(fragModel));
		editor.setEmptyMoleculeCreator(getEmptyMoleculeCreator(fragModel));
		editor.setSaveAction((newList, receivedMarkush) -> {
			int oldFragCount = fragModel.getFragmentCount(rgroupId);
			setFragmentSubList(fragModel, rgroupId, fromIndex, toIndex, newList, receivedMarkush);
			int newFragCount = fragModel.getFragmentCount(rgroupId);
			// Example: range 3..8 saved with two more fragments than before gives last = 8 - 1 + 2
			// = 9, so positions 3 to 9 are selected.
			int lastOfNewSelection = toIndex - 1 + (newFragCount - oldFragCount);
			fragModel.getSelectionModel().selectFragments(rgroupId, fromIndex, lastOfNewSelection);
		});
		return editor;
	}

	public static FusedStructureEditor getRgroupEditor(GuiFragmentModel fragModel, int rgroupId) {
		List<Molecule> fragments = fragModel.getFragments(rgroupId);
		// The current claim's isIncluded decides which fragments of the whole R-group are marked
		// for editing.
		FusedStructureEditor editor = new FusedStructureEditor(fragments, fragModel.getCurrentClaim()::isIncluded);
		editor.setAdditionPolicy(getAdditionPolicy(fragModel));
		editor.setRemovalPolicy(getRemovalPolicy(fragModel));
		editor.setEmptyMoleculeCreator(getEmptyMoleculeCreator(fragModel));
		editor.setSaveAction((newList, receivedMarkush) -> {
			int oldFragCount = fragModel.getFragmentCount(rgroupId);
			// The range 0..oldFragCount covers the whole list, so the saved list replaces all
			// fragments of the R-group.
			setFragmentSubList(fragModel, rgroupId, 0, oldFragCount, newList, receivedMarkush);
			int newFragCount = fragModel.getFragmentCount(rgroupId);
			// The selection is cleared only when the count changed, because the selected indices
			// may then point at other fragments.
			if (newFragCount != oldFragCount) {
				fragModel.getSelectionModel().getListSelectionModel(rgroupId).clearSelection();
			}
		});
		return editor;
	}

	public static StructureEditor getEditorToReplaceWithMoreGeneral(GuiFragmentModel fragModel, int rgroupId, int... indices) throws UserActionException {

		// prerequisites:

		if (indices.length == 0) {
			// Unchecked, since an empty selection is a caller error rather than a user-facing
			// condition.
			throw new IllegalArgumentException("Cannot replace 0 fragments.");
		}

		ClaimId currentClaim = requiredCurrentClaim(fragModel, CLAIMS_REQUIRED_FOR_REPLACEMENT_MESSAGE);

		List<ClaimId> childClaims = fragModel.getChildClaims(currentClaim);
		if (childClaims.isEmpty()) {
			throw new UserActionException("The current claim must have at least one dependent claim.");
		}

		// Example: indices {2,4} give fromIndex 2 and toIndex 5, so the interval holds positions
		// 2, 3 and 4, and specific takes interval entries 0 and 2.
		int fromIndex = Arrays.stream(indices).min().getAsInt();
		int toIndex = Arrays.stream(indices).max().getAsInt() + 1;

		// the affected interval (fragments with affected indices)
		// will be removed and placed back
		// after the more general fragment
		List<Molecule> affectedInterval = MoleculeUtils.cloneMolecules(fragModel.getFragments(rgroupId).subList(fromIndex, toIndex));
		// these are the more specific variants
		List<Molecule> specific = Arrays.stream(indices).map(i -> i - fromIndex).mapToObj(affectedInterval::get).collect(Collectors.toList());

		List<ClaimId> ancestryOfCurrentClaim = ClaimUtils.getAncestry(fragModel, currentClaim);

		// Each selected fragment must be in the current claim and in at least one direct child
		// claim.
		if (!specific.stream().allMatch(mol -> ClaimUtils.isIncluded(mol, currentClaim) && childClaims.stream().anyMatch(id -> ClaimUtils.isIncluded(mol, id)))) {
			throw new UserActionException("All selected fragments must be included in the current claim and at least one of its dependent claims.");
		}

		// A fragment already excluded from the current claim or any ancestor counts as already
		// generalized.
		if (!specific.stream().allMatch(mol -> ancestryOfCurrentClaim.stream().allMatch(id -> ClaimUtils.isIncluded(mol, id)))) {
			throw new UserActionException("The selected fragments cannot be already generalized.");
		}

		if (specific.stream().anyMatch(MoleculeUtils::containsRatom)) {
			throw new UserActionException("Cannot replace fragments containing nested R-groups.");
		}

		SingleStructureEditor editor = new SingleStructureEditor();
		editor.addChecker(NOT_MARKUSH_CHECKER);
		editor.addChecker(DOES_NOT_CONTAIN_RATOMS_CHECKER);
		editor.addChecker(REPLACE_WITH_MORE_GENERAL_SINGLE_FRAGMENT_CHECKER);
		// The consistency check runs after the cheaper structural checks.
		editor.addChecker(createConsistencyCheckerForMoreGeneral(fragModel, rgroupId, specific));
		editor.setEmptyMoleculeCreator(getEmptyMoleculeCreator(fragModel));
		editor.setSaveAction(general -> {
			// include generalized only in the ancestry of current claim
			ClaimUtils.setExclusion(general, ClaimUtils.getAllClaimsExcept(fragModel, ancestryOfCurrentClaim));
			// exclude specific from claims in the ancestry of current claim
			specific.forEach(mol -> ClaimUtils.modifyExclusionSet(mol, s -> s.addAll(ancestryOfCurrentClaim)));
			// The interval is written back after the general fragment, so the list grows by one
			// and the general fragment sits at fromIndex, which is then selected.
			setFragmentSubList(fragModel, rgroupId, fromIndex, toIndex, concat(general, affectedInterval), FusedStructureEditor.ReceivedMarkush.empty());
			fragModel.getSelectionModel().selectFragments(rgroupId, fromIndex, fromIndex);
		});
		return editor;
	}

	private static StructureEditor.Checker createConsistencyCheckerForMoreGeneral(GuiFragmentModel fragModel, int rgroupId, List<Molecule> specific) {
		return mol -> {
			// Works on a clone so that adding attachment points does not change the molecule being
			// edited.
			List<Molecule> generalInList = Collections.singletonList(mol.clone());
			RgroupAttachmentFixer.addAttachmentPoints(fragModel.getMarkush(), rgroupId, generalInList, RgroupAttachmentChecker.CheckingMode.PERMISSIVE);
			return FragmentMatcher.areMatching(generalInList, MoleculeUtils.cloneMolecules(specific), false) ? Optional.empty() : Optional.of(MORE_GENERAL_FRAGMENT_IS_INCONSISTENT_MESSAGE);
		};
	}

	/**
	 * Splits one fragment into specific variants for the subtree of a dependent claim where the
	 * fragment was included.
	 */
	public static StructureEditor getEditorToReplaceWithMoreSpecific(GuiFragmentModel fragModel, int rgroupId, int index) throws UserActionException {

		// prerequisites:

		ClaimId currentClaim = requiredCurrentClaim(fragModel, CLAIMS_REQUIRED_FOR_REPLACEMENT_MESSAGE);

		ClaimId parentClaim = fragModel.getParentClaim(currentClaim);
		if (parentClaim == null) {
			throw new UserActionException("The current claim must be a dependent claim.");
		}

		// Cloned because its exclusion set is changed on save before it replaces the original.
		Molecule general = fragModel.getFragment(rgroupId, index).clone();
		if (!(ClaimUtils.isIncluded(general, currentClaim) && ClaimUtils.isIncluded(general, parentClaim))) {
			throw new UserActionException("The selected fragment must be included in the current claim and its referred claim.");
		}
		if (!MoleculeUtils.isEnumerable(general)) {
			throw new UserActionException("The selected fragment must have enumerable features.");
		}

		// Keeps the subtree claims in which the general fragment is currently included.
		List<ClaimId> includedSubTree = ClaimUtils.getSubtree(fragModel, currentClaim)
				.stream()
				.filter(id -> ClaimUtils.isIncluded(general, id))
				.collect(Collectors.toList());
		// New fragments are excluded from every claim outside includedSubTree, so they take over
		// exactly the claims that the general fragment gives up.
		Collection<ClaimId> exclusionOfNewFragments = ClaimUtils.getAllClaimsExcept(fragModel, includedSubTree);

		if (MoleculeUtils.containsRatom(general)) {
			throw new UserActionException("Cannot replace fragment containing nested R-groups.");
		}

		// Starts empty with nothing marked for editing; the user draws the specific fragments.
		FusedStructureEditor editor = new FusedStructureEditor(Collections.emptyList(), new BitSet());

		editor.addChecker(NOT_MARKUSH_CHECKER);
		editor.addChecker(DOES_NOT_CONTAIN_RATOMS_CHECKER);
		editor.addChecker(createConsistencyCheckerForMoreSpecific(fragModel, rgroupId, general));

		editor.setEmptyMoleculeCreator(getEmptyMoleculeCreator(fragModel));

		editor.setSaveAction((specific, receivedMarkush) -> {
			// The general fragment leaves the included subtree and stays in the claims outside it,
			// such as the parent claim.
			ClaimUtils.modifyExclusionSet(general, exclusion -> exclusion.addAll(includedSubTree));
			specific.forEach(mol -> ClaimUtils.setExclusion(mol, exclusionOfNewFragments));
			int oldFragCount = fragModel.getFragmentCount(rgroupId);
			// The single fragment at index is replaced by the general fragment followed by the new
			// specific ones.
			setFragmentSubList(fragModel, rgroupId, index, index + 1, concat(general, specific), FusedStructureEditor.ReceivedMarkush.empty());
			int newFragCount = fragModel.getFragmentCount(rgroupId);
			// Example: three specific fragments at index 4 raise the count by three, so positions
			// 5 to 7 are selected.
			fragModel.getSelectionModel().selectFragments(rgroupId, index + 1, index + newFragCount - oldFragCount);
		});

		return editor;
	}

	private static StructureEditor.Checker createConsistencyCheckerForMoreSpecific(GuiFragmentModel fragModel, int rgroupId, Molecule general) {
		return mol -> {
			List<Molecule> specific = StructureEditor.splitRoot(mol);
			// Attachment points are added in place to the split fragments before they are matched
			// against a clone of the general fragment.
			RgroupAttachmentFixer.addAttachmentPoints(fragModel.getMarkush(), rgroupId, specific, RgroupAttachmentChecker.CheckingMode.PERMISSIVE);
			return FragmentMatcher.areMatching(Collections.singletonList(general.clone()), specific, false) ? Optional.empty() : Optional.of(MORE_SPECIFIC_FRAGMENTS_ARE_INCONSISTENT_MESSAGE);
		};
	}

	/**
	 * Returns null when there is no current claim or when no claim lies outside the ancestry.
	 * Otherwise each added molecule is excluded from every claim outside the current claim's
	 * ancestry.
	 */
	private static UnaryOperator<Molecule> getAdditionPolicy(GuiFragmentModel fragModel) {
		ClaimId currentClaim = fragModel.getCurrentClaim().getClaimId().orElse(null);
		if (currentClaim == null) {
			return null;
		}

		Collection<ClaimId> exclusion = ClaimUtils.getAllClaimsExcept(fragModel, ClaimUtils.getAncestry(fragModel, currentClaim));
		if (exclusion.isEmpty()) {
			return null;
		}

		return mol -> {
			ClaimUtils.setExclusion(mol, exclusion);
			return mol;
		};
	}

	/**
	 * Returns null for the root claim. Elsewhere a removed molecule is excluded from the current
	 * claim and returned.
	 */
	private static UnaryOperator<Molecule> getRemovalPolicy(GuiFragmentModel fragModel) {
		GuiFragmentModel.ClaimModel currentClaim = fragModel.getCurrentClaim();
		return currentClaim.isRoot() ? null : mol -> {
			ClaimUtils.exclude(fragModel, currentClaim.getClaimId().get(), mol);
			return mol;
		};
	}

	/**
	 * Each call makes a fresh empty Molecule with the model's attachment-order display properties
	 * set on it.
	 */
	private static Supplier<Molecule> getEmptyMoleculeCreator(GuiFragmentModel fragModel) {
		return () -> {
			Molecule mol = new Molecule();
			fragModel.setAttachmentOrderDisplayPropertiesOn(ListUtils.of(mol));
			return mol;
		};
	}

	private static void setFragmentSubList(GuiFragmentModel fragModel, int rgroupId, int fromIndex, int toIndex, List<Molecule> molecules, FusedStructureEditor.ReceivedMarkush receivedMarkush) {
		// An empty range with nothing to insert and no Markush leaves the model unchanged.
		if (fromIndex == toIndex && molecules.isEmpty() && receivedMarkush.isEmpty()) {
			return;
		}

		RgMolecule markush = fragModel.getMarkush();
		// Attachment points are added in place to the incoming molecules before they are spliced
		// in.
		RgroupAttachmentFixer.addAttachmentPoints(markush, rgroupId, molecules, RgroupAttachmentChecker.CheckingMode.PERMISSIVE);
		List<Molecule> oldFragmentList = fragModel.getFragments(rgroupId);

		// Example: old [a,b,c,d] with fromIndex 1, toIndex 3 and molecules [x] becomes [a,x,d].
		List<Molecule> fragmentList = new ArrayList<>();
		fragmentList.addAll(oldFragmentList.subList(0, fromIndex));
		fragmentList.addAll(molecules);
		fragmentList.addAll(oldFragmentList.subList(toIndex, oldFragmentList.size()));

		// With a received Markush, setting the list and merging happen on one copy, so the model
		// is replaced once.
		if (!receivedMarkush.isEmpty()) {
			bulkUpdate(fragModel, fm -> {
				fm.setFragments(rgroupId, fragmentList, false);
				mergeFragments(receivedMarkush.get(), fm);
			});
		} else {
			fragModel.setFragments(rgroupId, fragmentList, false);
		}
	}

	/**
	 * Converts the molecule into a temporary fragment model and adds attachment points for all its
	 * R-groups. Then it appends the fragments of each non-bridge R-group to the target under the
	 * same id.
	 */
	private static void mergeFragments(RgMolecule molecule, FragmentModel fragModel) {
		FragmentModel tempModel = ClaimHierarchyAdapter.of(molecule);
		for (int rgroupId : tempModel.getRgroupIds()) {
			RgroupAttachmentFixer.addAttachmentPoints(molecule, rgroupId, tempModel.getFragments(rgroupId), RgroupAttachmentChecker.CheckingMode.PERMISSIVE);
		}
		for (int rgId : tempModel.getRgroupIds()) {
			if (!tempModel.isBridge(rgId)) {
				fragModel.addFragments(rgId, tempModel.getFragments(rgId));
			}
		}
	}

	public static void includeFragments(GuiFragmentModel fragModel, int rgroupId, int... indices) throws UserActionException {
		modifyExclusionOfFragments(fragModel, rgroupId, indices, true);
	}

	public static void excludeFragments(GuiFragmentModel fragModel, int rgroupId, int... indices) throws UserActionException {
		modifyExclusionOfFragments(fragModel, rgroupId, indices, false);
	}

	private static void modifyExclusionOfFragments(GuiFragmentModel fragModel, int rgroupId, int[] indices, boolean include) throws UserActionException {
		ClaimId claimId = requiredCurrentClaim(fragModel, CLAIMS_REQUIRED_FOR_EXCLUSION_MESSAGE);

		// Works on a copy of the list and clones only the selected fragments, so exclusion changes
		// do not reach molecules held by the current model.
		List<Molecule> fragments = new ArrayList<>(fragModel.getFragments(rgroupId));
		Arrays.stream(indices).forEach(i -> fragments.set(i, fragments.get(i).clone()));

		Molecule[] selected = Arrays.stream(indices).mapToObj(fragments::get).toArray(Molecule[]::new);

		if (include) {
			ClaimId root = fragModel.getRootClaimId();
			// A fragment outside the root claim cannot be included with this action.
			if (Arrays.stream(selected).anyMatch(mol -> !ClaimUtils.isIncluded(mol, root))) {
				throw new UserActionException(CANNOT_INCLUDE_SPECIFIC_FRAGMENT_MESSAGE);
			}
		} else {
			checkThatExclusionWillNotMakeFragmentsExcludedEverywhere(fragModel, claimId, Arrays.stream(selected));
		}

		// The list is written back only when ClaimUtils reports a change.
		if (modifyExclusion(fragModel, claimId, selected, include)) {
			fragModel.setFragments(rgroupId, fragments, false);
		}
	}

	private static boolean modifyExclusion(GuiFragmentModel fragModel, ClaimId claimId, Molecule[] molecules, boolean include) {
		if (include) {
			return ClaimUtils.include(fragModel, claimId, molecules);
		} else {
			return ClaimUtils.exclude(fragModel, claimId, molecules);
		}
	}

	public static void excludeRgroups(GuiFragmentModel fragModel, Collection<Integer> rgroupIds) throws UserActionException {
		ClaimId claimId = requiredCurrentClaim(fragModel, CLAIMS_REQUIRED_FOR_EXCLUSION_MESSAGE);

		// -1 stands for the scaffold
		List<Integer> filteredIds = rgroupIds.stream().filter(id -> id != -1).collect(Collectors.toList());

		// The stream is consumed by the check, and anyMatch stops at the first fragment that
		// fails.
		Stream<Molecule> allFragments = filteredIds.stream()
				.map(fragModel::getFragments)
				.flatMap(Collection::stream);
		checkThatExclusionWillNotMakeFragmentsExcludedEverywhere(fragModel, claimId, allFragments);

		modifyRgroups(fragModel, filteredIds, (fm, id) -> {
			// Clones before excluding, then replaces the R-group's list with the modified clones.
			Molecule[] fragments = fm.getFragments(id).stream().map(Molecule::clone).toArray(Molecule[]::new);
			ClaimUtils.exclude(fragModel, claimId, fragments);
			fm.setFragments(id, Arrays.asList(fragments), false);
		});
	}

	/**
	 * Claims outside claimId's subtree keep their current inclusion. A fragment already excluded
	 * from all of them would become excluded everywhere. When the subtree contains every claim,
	 * the set is empty, containsAll holds, and any fragment makes the check throw.
	 */
	private static void checkThatExclusionWillNotMakeFragmentsExcludedEverywhere(GuiFragmentModel fragModel, ClaimId claimId, Stream<Molecule> fragments) throws UserActionException {
		List<ClaimId> subtree = ClaimUtils.getSubtree(fragModel, claimId);
		Set<ClaimId> willRemainUnchanged = ClaimUtils.getAllClaimsExcept(fragModel, subtree, HashSet::new);
		if (fragments.anyMatch(mol -> ClaimUtils.getExclusion(mol).containsAll(willRemainUnchanged))) {
			throw new UserActionException(CANNOT_EXCLUDE_FRAGMENT_EVERYWHERE_MESSAGE);
		}
	}

	/**
	 * Throws the unchecked IllegalArgumentException, not UserActionException, when the model has
	 * no current claim.
	 */
	private static ClaimId requiredCurrentClaim(GuiFragmentModel fragModel, String errorMessage) {
		return fragModel.getCurrentClaim().getClaimId().orElseThrow(() -> new IllegalArgumentException(errorMessage));
	}

	public static void removeRgroup(GuiFragmentModel fragModel, int rgroupId) {
		removeRgroups(fragModel, ListUtils.of(rgroupId));
	}

	public static void removeRgroups(GuiFragmentModel fragModel, Collection<Integer> rgroupIds) {
		modifyRgroups(fragModel, rgroupIds, (fm, id) -> {
			// -1 stands for the scaffold
			if (id == -1) {
				// The scaffold is replaced with an empty Molecule rather than removed.
				fm.setScaffold(new Molecule());
			} else {
				fm.removeRgroup(id);
			}
		});
	}

	/**
	 * Several ids are applied to a copy in one bulk update, a single id is applied directly to the
	 * model, and an empty collection does nothing.
	 */
	private static void modifyRgroups(GuiFragmentModel fragModel, Collection<Integer> rgroupIds, BiConsumer<ClaimsFragmentModel, Integer> action) {
		if (rgroupIds.size() > 1) {
			bulkUpdate(fragModel, fm -> rgroupIds.forEach(id -> action.accept(fm, id)));
		} else if (rgroupIds.size() == 1) {
			action.accept(fragModel, rgroupIds.iterator().next());
		}
	}

	/**
	 * The action changes a BasicClaimsFragmentModel built from the model, and the result replaces
	 * the model in one setFragmentModel call.
	 */
	static void bulkUpdate(GuiFragmentModel fragModel, Consumer<ClaimsFragmentModel> action) {
		ClaimsFragmentModel tempModel = new BasicClaimsFragmentModel(fragModel);
		action.accept(tempModel);
		fragModel.setFragmentModel(tempModel, false);
	}

	/**
	 * Returns a new list with the molecule first, followed by the list's elements in order.
	 */
	private static List<Molecule> concat(Molecule molecule, List<Molecule> list) {
		return Stream.concat(Stream.of(molecule), list.stream()).collect(Collectors.toList());
	}
}
