package com.beldetia.markush.editor.model;

import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.editor.model.events.FragmentModelActualChangeEvent;
import com.beldetia.markush.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.editor.model.events.HitColoringChangeEvent;
import com.beldetia.markush.editor.model.events.MarkushChangeEvent;
import com.beldetia.markush.editor.model.events.RgroupChangeEvent;
import com.beldetia.markush.editor.model.events.RgroupReorderedEvent;
import com.beldetia.markush.editor.model.events.ScaffoldChangeEvent;
import com.beldetia.markush.editor.model.events.SimpleClaimSelectionEvent;
import com.beldetia.markush.gui.checker.CheckerStatus;
import com.beldetia.markush.gui.util.IndexBiMap;
import com.beldetia.markush.gui.util.MarkushPropertyCleaner;
import com.beldetia.markush.hitcoloring.HitColoring;
import com.beldetia.markush.hitcoloring.RgroupHitStatus;
import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.beldetia.marvin.editor.model.util.AttachmentOrderVisibility;
import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Model class for use in Markush Editor.
 * 
 */
public final class GuiFragmentModel extends BasicClaimsFragmentModel {

	/**
	 * Narrows call() so it throws no checked exception, letting the modify helpers run lambdas
	 * without a try block.
	 */
	@FunctionalInterface
	private static interface CallableWithoutException<T> extends Callable<T> {
		@Override
		public T call();
	}

	/**
	 * Represents a claim that is possibly included in a model.
	 * If an R-group does not contain any fragment whose inclusion is
	 * defined or the claim ID is {@code null}, the claim is always considered
	 * to be included.
	 * 
	 */
	public static class ClaimModel implements Iterable<Molecule> {

		private final GuiFragmentModel fragModel;

		private final ClaimId claimId;

		/**
		 * A null claim ID makes this model stand for the entire Markush, with no inclusion
		 * filtering.
		 */
		ClaimModel(GuiFragmentModel fragmentModel, ClaimId claimId) {
			this.fragModel = fragmentModel;
			this.claimId = claimId;
		}

		public GuiFragmentModel getFragmentModel() {
			return this.fragModel;
		}

		/**
		 * The ID of this claim.
		 * 
		 * @return The claim ID or {@code Optional#empty()} if the claim
		 * refers to the entire model
		 */
		public Optional<ClaimId> getClaimId() {
			return Optional.ofNullable(this.claimId);
		}

		/**
		 * The number of this claim.
		 * 
		 * @return The claim number or {@code Optional#empty()} if the claim
		 * refers to the entire model
		 */
		public Optional<Integer> getNumber() {
			return isEntireMarkush() ? Optional.empty()
				: Optional.of(fragModel.getClaimNumber(claimId));
		}

		/**
		 * Test if this claim is root.
		 * 
		 * @return {@code true} if this claim is root or it represents the
		 * entire model
		 */
		public boolean isRoot() {
			return this.claimId == null || this.fragModel.isRootClaim(claimId);
		}

		private boolean isEntireMarkush() {
			return this.claimId == null;
		}

		/**
		 * Test if a molecule is included or not in this claim.
		 * 
		 * @param molecule a Markush or a fragment
		 * @return {@code true} if claim is {@code null} or the claim does not
		 * exclude the molecule
		 */
		public boolean isIncluded(Molecule molecule) {
			return isEntireMarkush() || ClaimUtils.isIncluded(molecule, claimId);
		}

		/**
		 * Returns the Markush that only contains fragments that are included
		 * in this claim.
		 * 
		 * @return Markush that includes all fragments if the claim is {@code Optional#empty},
		 * otherwise the included fragments.
		 */
		public RgMolecule getMarkush() {
			return isEntireMarkush() ? this.fragModel.getMarkush()
				: this.fragModel.getIncludedMarkush(claimId);
		}

		/**
		 * For a real claim this counts only fragments the claim does not exclude, so it can be
		 * lower than the model's own count.
		 */
		public int getFragmentCount(int rgroupId) {
			return isEntireMarkush() ? this.fragModel.getFragmentCount(rgroupId)
				: (int) this.fragModel.getFragments(rgroupId).stream()
					.filter(this::isIncluded).count();
		}

		public List<Molecule> getFragments(int rgroupId) {
			return isEntireMarkush() ? this.fragModel.getFragments(rgroupId)
				: this.fragModel.getIncludedFragments(rgroupId, claimId);
		}

		@Override
		public final Iterator<Molecule> iterator() {
			// Lazily filters the model's molecules, so it reflects the model at iteration time,
			// not at construction.
			return Iterators.filter(this.fragModel.iterator(), this::isIncluded);
		}
		
	}

	private boolean editable;
	
	/**
	 * The R-group IDs mapped to their aliases.
	 */
	private final Map<Integer, String> aliasMap = new HashMap<>();
	
	private ClaimModel currentClaim;
	
	/**
	 * HitColoring instance of the currently selected claim.
	 */
	private HitColoring hitColoring = HitColoring.EMPTY;
	
	private String contextKey = "";
	
	private final MarkushTreeModel treeModel;
		
	private final FragmentSelectionModel selectionModel;
	
	private FragmentModelChecker checker;
	
	private final List<FragmentModelListener> fragmentModelListeners = new ArrayList<>();

	/**                  
	 * Constructs a model with following properties:
	 * <ul>
	 * <li> a new Markush instance is used</li>
	 * <li> the new model is editable</li>
	 * <li> no claims</li>
	 * </ul>
	 * 
	 */
	public GuiFragmentModel() {
		this(new RgMolecule(), true);
	}
	
	/**
	 * Constructs a model from the specified Markush.
	 * @param molecule Markush to import
     */
	public GuiFragmentModel(Molecule molecule) {
		this(molecule, true);
	}
	
	/**
	 * Constructs a model from the specified Markush.
	 * @param molecule Markush to import
	 * @param editable true if model is editable
     */
	public GuiFragmentModel(Molecule molecule, boolean editable) {
		// Calls the superclass directly because this.setMarkush goes through modifyFullMarkush,
		// which needs editable and currentClaim, neither of which is set yet.
		super.setMarkush(molecule, true);
		this.setEditable(editable);
		// Runs once by hand because the listener below is not yet registered to trigger it.
		this.update();
		this.addListener((e) -> {
			if (e instanceof FragmentModelActualChangeEvent) {
				this.update();
			}
		});
		// Built after the Markush is imported so the root claim ID reflects the imported claims.
		this.currentClaim = new ClaimModel(this, getRootClaimId());
		this.selectionModel = new FragmentSelectionModel(this);
		this.treeModel = new MarkushTreeModel(this);
	}
	
	public void set(ClaimsFragmentModel fragModel) {
		modifyFullMarkush(() -> {
			super.setFragmentModel(fragModel);
		});
	}
	
	@Override
	protected RgMolecule getFilteredMarkush(Predicate<Molecule> fragmentFilter, boolean clone) {
		RgMolecule markush = super.getFilteredMarkush(fragmentFilter, clone);
		// Strips the editor-only hit coloring and attachment-order display properties from the
		// filtered result.
		MarkushPropertyCleaner.nop()
			.setRemoveHitColoring(true)
			.setRemoveAttachmentOrderDisplayProperties(true)
			.accept(markush);
		return markush;
	}

	@Override
	public void setMarkush(Molecule molecule, boolean clone) {
		modifyFullMarkush(() -> {
			super.setMarkush(molecule, clone);
		});
	}
	
	@Override
	public void setScaffold(Molecule molecule, boolean clone) {
		this.modifyScaffold(() -> super.setScaffold(molecule, clone));
	}

	@Override
	public void addFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
		// An empty addition returns before the editable check and fires no event.
		if (fragments.isEmpty()) {
			return;
		}
		this.modifyRgroup(rgroupId, () -> super.addFragments(rgroupId, fragments, clone));
	}
	
	@Override
	public void setFragment(int rgroupId, int index, Molecule fragment, boolean clone) {
		this.modifyRgroup(rgroupId, () -> super.setFragment(rgroupId, index, fragment, clone));
	}

	@Override
	public void setFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
		this.modifyRgroup(rgroupId, () -> super.setFragments(rgroupId, fragments, clone));
	}

	@Override
	public void removeFragments(int rgroupId, int... indices) {
		if (!containsRgroup(rgroupId) || indices.length == 0) {
			return;
		}
		this.modifyRgroup(rgroupId, () -> super.removeFragments(rgroupId, indices));
	}
	
	@Override
	public void removeRgroup(int rgroupId) {
		if (!containsRgroup(rgroupId)) {
			return;
		}
		this.modifyRgroup(rgroupId, () -> super.removeRgroup(rgroupId));
	}
	
	public void reorderFragments(int rgroupId, IndexBiMap indexMapping) {
		if (indexMapping.isEmpty()) {
			return;
		}
		this.checkEditable();
		// Copies the list so reads from oldFragments are unaffected by writes. Positions before
		// firstDiff keep their fragment. Example: mapping 0→0, 1→2, 2→1 gives firstDiff 1,
		// new[2]=old[1] and new[1]=old[2].
		List<Molecule> oldFragments = this.fragments.get(rgroupId);
		List<Molecule> newFragments = new ArrayList<>(oldFragments);
		for (int from = indexMapping.firstDiff(); from < indexMapping.size(); ++from) {
			int to = indexMapping.get(from);
			newFragments.set(to, oldFragments.get(from));
		}
		this.fragments.put(rgroupId, newFragments);
		fireModelEvent(new RgroupReorderedEvent(this, rgroupId, indexMapping));
	}

	@Override
	public int createBridge(RgroupBridgeId bridgeId) {
		return this.modifyFullMarkush(() -> super.createBridge(bridgeId));
	}

	@Override
	public void removeBridge(RgroupBridgeId bridgeId) {
		this.modifyFullMarkush(() -> {
			super.removeBridge(bridgeId);
		});
	}

	@Override
	public void setFragmentInclusion(int rgroupId, int index, Collection<ClaimId> claimIds) {
		this.modifyRgroup(rgroupId, () -> super.setFragmentInclusion(rgroupId, index, claimIds));
	}
	
	@Override
	public ClaimId createClaim(ClaimId parent) {
		return this.modifyFullMarkush(() -> {
			// createClaim and insertParentClaim select the new claim inside the action, so the
			// check after the action finds it present and keeps it.
			ClaimId id = super.createClaim(parent);
			setCurrentClaim(id);
			return id;
		});
	}
	
	@Override
	public ClaimId insertParentClaim(ClaimId claimId) {
		return this.modifyFullMarkush(() -> {
			ClaimId id = super.insertParentClaim(claimId);
			setCurrentClaim(id);
			return id;
		});
	}
	
	@Override
	public void renumberClaim(ClaimId claimId, int newNumber) {
		this.modifyFullMarkush(() -> {
			super.renumberClaim(claimId, newNumber);
		});
	}
	
	@Override
	public void removeClaims(Collection<ClaimId> claimIds) {
		this.modifyFullMarkush(() -> {
			super.removeClaims(claimIds);
		});
	}
	
	private void modifyFullMarkush(Runnable action) {
		this.modifyFullMarkush(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * Modifies the Markush and updates the current claim after action execution.
	 * 
	 * @param action
	 */
	private <T> T modifyFullMarkush(CallableWithoutException<T> action) {
		this.checkEditable();
		// Captured before the action so the change event carries both states.
		RgMolecule oldMolecule = getMarkush();
		// The ancestry is recorded before the action because a removed claim can no longer be
		// resolved afterwards.
		List<ClaimId> oldSelectedPath = this.currentClaim.getClaimId()
				.map(id -> ClaimUtils.getAncestry(this, id))
				.orElse(Collections.emptyList());
		
		T result = action.call();

		boolean containsCurrentClaim = this.currentClaim.getClaimId()
				.map(this::containsClaim).orElse(false);

		// If the current claim no longer exists, select the first recorded ancestor that still
		// does, or the root claim if none survive. This path fires only MarkushChangeEvent, not a
		// selection event.
		if (!containsCurrentClaim) {
			int index = 0;
			for (; index < oldSelectedPath.size()
					&& !containsClaim(oldSelectedPath.get(index)); ++index) {
				// DO NOTHING
			}
			setCurrentClaim(index < oldSelectedPath.size() ? oldSelectedPath.get(index) : null);
		}
		fireModelEvent(new MarkushChangeEvent(this, oldMolecule, getMarkush()));
		return result;
	}

	/**
	 * Checks and modifies the scaffold.
	 * 
	 * @param action
	 */
	private void modifyScaffold(Runnable action) {
		this.checkEditable();
		Molecule oldScaffold = this.scaffold;
		action.run();
		fireModelEvent(new ScaffoldChangeEvent(this, oldScaffold, this.scaffold));
	}

	/**
	 * Checks and modifies the fragment of a specific R-group.
	 * 
	 * @param rgroupId
	 * @param action
	 */
	private void modifyRgroup(int rgroupId, Runnable action) {
		this.checkEditable();
		// Clones are taken before the action because the action may change the fragment list and
		// molecules in place, which would make old and new identical.
		List<Molecule> oldFragments = cloneFragments(rgroupId);
		action.run();
		fireModelEvent(new RgroupChangeEvent(this, rgroupId, oldFragments, cloneFragments(rgroupId)));
	}

	public boolean isEditable() {
		return editable;
	}

	private void setEditable(boolean editable) {
		if (editable) {
			// The license is checked only when editing is enabled; read-only models need none.
			LicenseHandler licenseHandler = LicenseHandler.getInstance();
			licenseHandler.checkLicense("Markush Editor");
		}
		this.editable = editable;
	}

	private void checkEditable() {
		if (!this.editable) {
			throw new UnsupportedOperationException("Unmodifiable model.");
		}
	}
	
	public ClaimModel getCurrentClaim() {
		return currentClaim;
	}
	
	/**
	 * Sets the current claim.
	 * 
	 * @param claimId the claim ID, or {@code null} for the root claim
	 * @return true if the current claim was changed
	 */
	private boolean setCurrentClaim(ClaimId claimId) {
		ClaimId currentClaimId = this.currentClaim.getClaimId().orElse(null);
		// A null argument means the root claim. Returns false when nothing changes, so callers can
		// skip the selection event.
		ClaimId newClaimId = claimId == null ? getRootClaimId() : claimId;
		if (Objects.equals(currentClaimId, newClaimId)) {
			return false;
		}
		this.currentClaim = new ClaimModel(this, newClaimId);
		return true;
	}

	/**
	 * Selects a claim.
	 * 
	 * @param claimId the claim that should be selected
	 */
	public void selectClaim(ClaimId claimId) {
		// A null claim is ignored here, unlike setCurrentClaim, which maps null to the root.
		if (claimId == null) {
			return;
		}
		if (setCurrentClaim(claimId)) {
			fireModelEvent(new SimpleClaimSelectionEvent(this));
		}
	}

	/**
	 * Adds a listener that will be notified on model change.
	 * 
	 * @param listener
	 */
	public void addListener(FragmentModelListener listener) {
		synchronized (this.fragmentModelListeners) {
			// Duplicates are ignored, so a listener is notified once per event.
			if (!this.fragmentModelListeners.contains(listener)) {
				this.fragmentModelListeners.add(listener);
			}
		}
	}

	
	/**
	 * Removes a registered listener.
	 * 
	 * @param listener
	 */
	public void removeListener(FragmentModelListener listener) {
		synchronized (this.fragmentModelListeners) {
			this.fragmentModelListeners.remove(listener);
		}
	}

	/**
	 * Notifies the registered listeners about an event.
	 * 
	 * @param event
	 */
	void fireModelEvent(FragmentModelEvent event) {
		// Listeners run while the list lock is held. A snapshot is iterated, so adding or removing
		// a listener from inside modelChanged does not disturb the current notification.
		synchronized (this.fragmentModelListeners) {
			for (FragmentModelListener listener : new ArrayList<>(this.fragmentModelListeners)) {
				listener.modelChanged(event);
			}
		}
	}

	private void update() {
		this.updateAliasMap();
		this.updateAttachmentOrderDisplayProperties();
	}

	private void updateAliasMap() {
		this.aliasMap.clear();
		this.aliasMap.putAll(FragmentModelUtils.collectRgroupAliasMap(this));
	}
	
	private void updateAttachmentOrderDisplayProperties() {
		this.setAttachmentOrderDisplayPropertiesOn(this);
	}

	void setAttachmentOrderDisplayPropertiesOn(Iterable<Molecule> molecules) {
		// Comma-joined IDs of the R-groups that are not simple, e.g. "1,3". This value is written
		// onto every molecule passed in.
		String rgroupsWithVisibleOrder = this.fragments.entrySet().stream()
			.filter(e -> !RgroupAttachmentChecker.isSimpleRgroup(e.getValue()))
			.map(e -> e.getKey().toString())
			.collect(Collectors.joining(","));
		molecules.forEach(fragment -> {
			AttachmentOrderVisibility.MARKUSH_EDITOR_MODE.apply(fragment);
			fragment.setPropertyObject(
				NonVisiblePropertyKey.GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER.toString(),
				rgroupsWithVisibleOrder);
		});
	}
	
	private List<Molecule> cloneFragments(int rgroupId) {
		List<Molecule> list = new ArrayList<>();
		for (Molecule mol : getFragments(rgroupId)) {
			Molecule copy = mol.clone();
			// The copies go into change events, so cached info is cleared on them only, not on the
			// live fragments.
			copy.clearCachedInfo(0);
			list.add(copy);
		}
		return list;
	}
	
	/**
	 * Applies hit-coloring to the current claim's Markush structure and all
	 * R-groups. Also notifies the registered listeners.
	 * 
	 * @param coloring
	 */
	public void applyHitColoringToCurrentClaim(HitColoring coloring) {
		// Stored for getRgroupHitStatus but applied only to the claim current at this moment.
		// Selecting another claim later does not reapply it.
		this.hitColoring = coloring;
		this.hitColoring.apply(this.currentClaim);
		fireModelEvent(new HitColoringChangeEvent(this));
	}
	
	public MarkushTreeModel getTreeModel() {
		return this.treeModel;
	}
	
	public FragmentSelectionModel getSelectionModel() {
		return this.selectionModel;
	}

	public void registerChecker(FragmentModelChecker checker) {
		this.checker = checker;
	}

	public FragmentModelChecker getChecker() {
		return this.checker;
	}

	public CheckerStatus getCheckerStatus(int rgId) {
		// Without a registered checker every status is OK.
		return this.checker == null ? CheckerStatus.OK
				: this.checker.getStatus(rgId);
	}

	public CheckerStatus getCheckerStatus(int rgId, int index) {
		return this.checker == null ? CheckerStatus.OK
				: this.checker.getStatus(rgId, index);
	}

	public CheckerStatus getCheckerStatus(ClaimId claimId) {
		return this.checker == null ? CheckerStatus.OK
			: this.checker.getStatus(claimId);
	}

	public void setContextKey(String contextKey) {
		// The key may be empty (the default) but never null.
		if (contextKey == null) {
			throw new IllegalArgumentException(
					"Context key cannot be null.");
		}
		this.contextKey = contextKey;
	}

	public String getContextKey() {
		return this.contextKey;
	}
	
	public String getEnumerationCountString() {
		// Homology enumeration is off and only the current claim's fragments count. Any failure
		// yields "N/A" instead of an exception.
		try {
			MarkushEnumerationPlugin enumerationPlugin = new MarkushEnumerationPlugin();
			enumerationPlugin.setEnumerateHomology(false);
			enumerationPlugin.setMolecule(getCurrentClaim().getMarkush());
			return enumerationPlugin.getLibrarySizeString();
		} catch (Exception e) {
			return "N/A";
		}
	}
	
	public RgroupHitStatus getRgroupHitStatus(int rgroupId) {
		return this.hitColoring.getRgroupHitStatus(rgroupId);
	}
	
	/**
	 * Returns the display name of an R-group: the alias if it has one,
	 * the joined names of the bridged R-groups for a bridge, otherwise
	 * the default name.
	 **/
	@Override
	public String getDisplayName(int rgroupId) {
		return getDisplayName(rgroupId, false);
	}

	public String getFullDisplayName(int rgroupId) {
		return getDisplayName(rgroupId, true);
	}

	private String getDisplayName(int rgroupId, boolean verbose) {
		// Bridge sides always use the short names. For example, sides aliased "A" and "B" give
		// "A+B".
		if (isBridge(rgroupId)) {
			RgroupBridgeId bridgeId = getBridgeId(rgroupId);
			String bridgeLabel1 = getDisplayName(bridgeId.getRgroupId1(), false);
			String bridgeLabel2 = getDisplayName(bridgeId.getRgroupId2(), false);
			return String.format("%s+%s", bridgeLabel1, bridgeLabel2);
		}
		if (this.aliasMap.containsKey(rgroupId)) {
			// Verbose adds the R number, e.g. alias "Aryl" on 3 gives "Aryl (R3)". Special R-group
			// IDs keep the bare alias.
			return verbose && !FragmentModelUtils.isSpecialRgroupId(rgroupId)
					? String.format("%s (R%s)", this.aliasMap.get(rgroupId), rgroupId)
					: this.aliasMap.get(rgroupId);
		}
		return super.getDisplayName(rgroupId);
	}
	

	public List<Integer> collectDisplaySortedRgroupIds() {
		List<Integer> result = new ArrayList<>();
		// Aliased R-groups come first in alias order. If two groups share an alias, only the
		// later-mapped one is kept here; the other is then placed in the numeric section.
		Map<String, Integer> aliasInverseMap = new TreeMap<>();
		for (Map.Entry<Integer, String> entry: this.aliasMap.entrySet()) {
			aliasInverseMap.put(entry.getValue(), entry.getKey());
		}
		result.addAll(aliasInverseMap.values());
		List<Integer> rgroupIds = new ArrayList<>(FragmentModelUtils.collectAllRgroupIds(this));
		Collections.sort(rgroupIds);
		for (int rgroupId: rgroupIds) {
			// Remaining non-bridge IDs follow in ascending order.
			if (!aliasInverseMap.containsValue(rgroupId) && !bridgeMap.containsValue(rgroupId))
				result.add(rgroupId);
		}
		for (RgroupBridgeId bridgeId : bridgeMap.keySet()) {
			// Each bridge is inserted right after the later of its two R-groups. Example: aliases
			// 5:"A", 2:"B", IDs 1 to 4, bridge 6 of 1 and 5: [5,2,1,3,4] becomes [5,2,1,6,3,4]. If
			// neither side is listed the index is -1 and the bridge goes first.
			int index = Math.max(result.indexOf(bridgeId.getRgroupId1()), result.indexOf(bridgeId.getRgroupId2()));
			result.add(index + 1, bridgeMap.get(bridgeId));
		}
		return result;
	}
}
