/*
 * Wraps the claims fragment model for the Markush editor so that each edit is gated by an editable
 * flag and announced to listeners as an event carrying before and after snapshots. Most overrides
 * route their change through one of three private wrappers, for the whole Markush, the scaffold or
 * one Rgroup. Each wrapper checks editability, captures the old state, runs the base-class change
 * and fires the matching event. The model also tracks a current claim, exposed as a ClaimModel
 * view that filters fragments by claim inclusion, and moves it to a surviving ancestor when an
 * edit removes it. Derived display state, the Rgroup alias map and the attachment-order
 * properties, is rebuilt by a listener registered in the constructor whenever a
 * FragmentModelActualChangeEvent arrives.
 */
package com.beldetia.markush.gui.editor.model;

import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.gui.checker.CheckerStatus;
import com.beldetia.markush.gui.editor.model.events.FragmentModelActualChangeEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.HitColoringChangeEvent;
import com.beldetia.markush.gui.editor.model.events.MarkushChangeEvent;
import com.beldetia.markush.gui.editor.model.events.RgroupChangeEvent;
import com.beldetia.markush.gui.editor.model.events.RgroupReorderedEvent;
import com.beldetia.markush.gui.editor.model.events.ScaffoldChangeEvent;
import com.beldetia.markush.gui.editor.model.events.SimpleClaimSelectionEvent;
import com.beldetia.markush.gui.hitcoloring.HitColoring;
import com.beldetia.markush.gui.hitcoloring.RgroupHitStatus;
import com.beldetia.markush.gui.util.IndexBiMap;
import com.beldetia.markush.gui.util.MarkushPropertyCleaner;
import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.model.RlogicCondition;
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

public final class GuiFragmentModel extends BasicClaimsFragmentModel
{

    /**
     * Maps an Rgroup ID to its alias text. updateAliasMap rebuilds it wholesale, and the
     * display-name methods and collectDisplaySortedRgroupIds read it.
     */
    private final Map<Integer, String> aliasMap = new HashMap<>();
    /**
     * Holds the last coloring passed to applyHitColoringToCurrentClaim. It starts as
     * HitColoring.EMPTY, so getRgroupHitStatus works before any coloring is applied.
     */
    private HitColoring hitColoring = HitColoring.EMPTY;
    /**
     * Set only through setEditable, which only the constructor calls, so it stays fixed for the
     * life of the model.
     */
    private boolean editable;
    private String contextKey = "";
    /**
     * Not null once the constructor has run. setCurrentClaim replaces it rather than mutating it,
     * so a reference obtained earlier keeps pointing at the old claim.
     */
    private ClaimModel currentClaim;
    private final MarkushTreeModel treeModel;
    private final FragmentSelectionModel selectionModel;
    /**
     * May stay null; the getCheckerStatus overloads then report OK.
     */
    private FragmentModelChecker checker;
    /**
     * Guarded by synchronizing on the list itself in add, remove and fire.
     */
    private final List<FragmentModelListener> fragmentModelListeners = new ArrayList<>();
    
    
    
    // ---------------------------------------
    // Constructors
    // ---------------------------------------
    public GuiFragmentModel()
    {
        // Defaults to an empty RgMolecule and an editable model, so the license check runs.
        this( new RgMolecule(), /*editable=*/true );
    }
    
    public GuiFragmentModel(Molecule molecule)
    {
        this( molecule, /*editable=*/true );
    }
    
    public GuiFragmentModel(Molecule molecule, boolean editable)
    {
        // Calls the base setMarkush directly. The override goes through modifyFullMarkush, which
        // at this point would throw from checkEditable, because editable is still false, and would
        // dereference the not yet assigned currentClaim.
        super.setMarkush( molecule, true );
        setEditable( editable );
        // Builds the alias map and the attachment-order properties for the initial molecule, since
        // the listener below only reacts to later events.
        update();
        // This is the first listener added, so it runs before any listener registered later. Those
        // listeners therefore see a refreshed alias map when they handle the same event.
        addListener( e -> { if ( e instanceof FragmentModelActualChangeEvent ) update(); } );
        // Starts at the root claim. If getRootClaimId() returns null, this ClaimModel stands for
        // the whole Markush.
        currentClaim = new ClaimModel(this, getRootClaimId());
        // The selection and tree models receive this model before its constructor finishes; they
        // are created last, so every other field is already set.
        selectionModel = new FragmentSelectionModel( this );
        treeModel = new MarkushTreeModel( this );
    }
    
    
    
    // ---------------------------------------
    // Intended modifiers
    // ---------------------------------------
    public void setFragmentModel(ClaimsFragmentModel fragModel)
    {
        setFragmentModel( fragModel, true );
    }
    
    public void setFragmentModel(ClaimsFragmentModel fragModel, boolean clone)
    {
        // Identity check only; an equal but distinct model is accepted.
        if ( fragModel == this )
        {
            throw new IllegalArgumentException( "Cannot set to itself." );
        }
        else
        {
            // Goes through modifyFullMarkush. A read-only model therefore throws, the current
            // claim is re-homed if it vanished, and one MarkushChangeEvent is fired.
            modifyFullMarkush( () -> super.setFragmentModel( fragModel, clone ) );
        }
    }



    // ---------------------------------------
    // Intended accessors
    // ---------------------------------------
    @Override
    protected RgMolecule getFilteredMarkush(Predicate<Molecule> f, boolean clone)
    {
        // The base result is post-processed to strip the hit-coloring and attachment-order display
        // properties, which this class puts on the molecules, from the returned structure.
        RgMolecule markush = super.getFilteredMarkush( f, clone );
        MarkushPropertyCleaner.nop()
                .setRemoveHitColoring( true )
                .setRemoveAttachmentOrderDisplayProperties( true )
                .accept( markush );
        return markush;
    }
    
    
    
    // ---------------------------------------
    // Intended modifiers that throws a MarkushChangeEvent or ScaffoldChangeEvent
    // ---------------------------------------
    
    /** Sets the markush structure. */
    @Override
    public void setMarkush(Molecule markush, boolean clone)
    {
        modifyFullMarkush( () -> super.setMarkush( markush, clone ) );
    }
    
    /** Sets the common scaffold. */
    @Override
    public void setScaffold(Molecule scaffold, boolean clone)
    {
        // Scaffold changes fire a ScaffoldChangeEvent rather than a MarkushChangeEvent.
        modifyScaffold( () -> super.setScaffold( scaffold, clone ) );
    }
    
    
    
    // ---------------------------------------
    // Intended modifiers that throws a RgroupChangeEvent
    // ---------------------------------------
    
    
    @Override
    public void addFragments(int rgroupId, Collection<Molecule> fragments, boolean clone)
    {
        // An empty collection returns before checkEditable. On a read-only model it is silently
        // ignored instead of throwing, and no event is fired.
        if (fragments.isEmpty())
        {
            // No change
            return;
        }
        modifyRgroup( rgroupId, () -> super.addFragments( rgroupId, fragments, clone ) );
    }
    
    /**
     * There is no no-change shortcut here, so every call checks editability and fires a
     * RgroupChangeEvent.
     */
    @Override
    public void setFragment(int rgroupId, int index, Molecule fragment, boolean clone)
    {
        
        modifyRgroup( rgroupId, () -> super.setFragment(rgroupId, index, fragment, clone) );
    }
    
    @Override
    public void setFragments(int rgroupId, Collection<Molecule> fragments, boolean clone)
    {
        // Skips only when both the new list and the current Rgroup are empty. Replacing fragments
        // with an equal list still fires an event.
        if (fragments.isEmpty() && this.getFragmentCount(rgroupId) == 0)
        {
            // No change
            return;
        }
        modifyRgroup( rgroupId, () -> super.setFragments(rgroupId, fragments, clone) );
    }
    
    @Override
    public void removeFragments(int rgroupId, int... indices)
    {
        if (indices.length == 0)
        {
            // No change
            return;
        }
        modifyRgroup( rgroupId, () -> super.removeFragments(rgroupId, indices) );
    }
    
    @Override
    public void removeAllFragments(int rgroupId)
    {
        // An Rgroup without fragments needs no clearing, so no event is fired for it.
        if ( ! hasFragments( rgroupId ) )
        {
            // No change
            return;
        }
        modifyRgroup( rgroupId, () -> super.removeAllFragments(rgroupId) );
    }

    @Override
    public void removeRgroup(int rgroupId)
    {
        // Unknown Rgroup IDs are ignored without an editability check.
        if ( ! containsRgroup( rgroupId ) )
        {
            // No change
            return;
        }
        modifyRgroup( rgroupId, () -> super.removeRgroup(rgroupId) );
    }
    
    /**
     * @param indexMapping original index - new index
     */
    public void reorderFragments(int rgroupId, IndexBiMap indexMapping)
    {
        // An empty mapping returns before checkEditable, like the other no-change shortcuts.
        if (indexMapping.isEmpty())
        {
            // No change
            return;
        }
        checkEditable();
        List<Molecule> oldFragments = getFragments( rgroupId );
        List<Molecule> newFragments = new ArrayList<>(oldFragments);
        // Positions below firstDiff() keep what the copy gave them. Each old fragment is written
        // to its new slot, reading from oldFragments so that earlier writes never feed later ones.
        // For example, with mapping 0→0, 1→2, 2→1 and firstDiff() of 1, fragments [a, b, c] become
        // [a, c, b].
        for (int from = indexMapping.firstDiff(); from < indexMapping.size(); from++)
        {
            int to = indexMapping.get(from);
            newFragments.set( to, oldFragments.get( from )  );
        }
        // Calls the base setFragments, so no RgroupChangeEvent is fired; the single
        // RgroupReorderedEvent below carries the mapping instead.
        super.setFragments( rgroupId, newFragments, false );
        fireModelEvent( new RgroupReorderedEvent(this, rgroupId, indexMapping) );
    }
    
    public void setRgroup(int rgroupId, RgroupState state)
    {
        Objects.requireNonNull( state );
        // The three base setters run inside one modifyRgroup, so restoring fragments, bridge ID
        // and Rlogic condition yields a single RgroupChangeEvent. The overridden
        // setRlogicCondition would have fired a second one.
        modifyRgroup( rgroupId,
                () ->
                {
                    super.setFragments( rgroupId, state.getClonedFragments(), false );
                    super.setBridgeId( rgroupId, state.getBridgeId() );
                    super.setRlogicCondition( rgroupId, state.getRlogicCondition() );
                } );
    }
    
    
    
    // ---------------------------------------
    // Intended modifiers that throws a RgroupChangeEvent
    // ---------------------------------------
    
    @Override
    public int createBridge(RgroupBridgeId bridgeId)
    {
        // Not routed through modifyRgroup because the Rgroup ID is only known after creation, so
        // the event's old state is RgroupState.empty().
        checkEditable();
        int rgroupId = super.createBridge( bridgeId );
        fireModelEvent( new RgroupChangeEvent(this, rgroupId, RgroupState.empty(), RgroupState.of(this, rgroupId)) );
        return rgroupId;
    }
    
    @Override
    public void setRlogicCondition(int rgroupId, RlogicCondition condition)
    {
        // Two cases count as no change: clearing a condition that is absent, or setting one equal
        // to the current condition.
        if(    (condition == null && ! hasRlogicCondition(rgroupId))
            || (getRlogicCondition(rgroupId).equals(condition)) )
        {
            // No change
            return;
        }
        modifyRgroup(rgroupId, () -> super.setRlogicCondition(rgroupId, condition));
    }
    
    @Override
    public void setFragmentInclusion(int rgroupId, int index, Collection<ClaimId> claimIds)
    {
        // Always fires, even when the inclusion set is unchanged.
        modifyRgroup(rgroupId, () -> super.setFragmentInclusion(rgroupId, index, claimIds));
    }

    
    
    // ---------------------------------------
    // Intended modifiers that throws a MarkushChangeEvent or ScaffoldChangeEvent
    // ---------------------------------------
    
    /**
     * Inserts a new claim as a child of the parent and selects it.
     * @param parent the ID of a parent claim
     * @return the ID of the new claim node
     */
    @Override
    public ClaimId createClaim(ClaimId parent)
    {
        // The new claim becomes current inside the callable. modifyFullMarkush therefore finds it
        // in the model, skips the ancestor search, and fires only a MarkushChangeEvent, not a
        // SimpleClaimSelectionEvent.
        return modifyFullMarkush( () ->
        {
            ClaimId id = super.createClaim( parent );
            setCurrentClaim( id );
            return id;
        } );
    }
    
    /**
     * Inserts a new parent claim of the claim specified by the argument.
     * @param claimId the ID of the claim who will be the child of the new claim
     * @return the ID of the newly created parent claim
     */
    @Override
    public ClaimId insertParentClaim(ClaimId claimId)
    {
        // As in createClaim, the new parent is made current before the event is fired.
        return modifyFullMarkush( () ->
        {
            ClaimId id = super.insertParentClaim( claimId );
            setCurrentClaim( id );
            return id;
        } );
    }

    @Override
    public void renumberClaim(ClaimId claimId, int newNumber)
    {
        modifyFullMarkush( () -> super.renumberClaim(claimId, newNumber) );
    }
    
    /**
     * Removes the specified claims.
     */
    @Override
    public void removeClaims(Collection<ClaimId> claimIds)
    {
        // If the current claim is among those removed, modifyFullMarkush selects the first claim
        // of its recorded ancestry that is still in the model, or the root.
        modifyFullMarkush( () -> super.removeClaims(claimIds) );
    }
    
    
    
    // ---------------------------------------
    // Private modifiers that convert callables to runnables
    // ---------------------------------------

    private void modifyFullMarkush(Runnable r)
    {
        // Adapts a void change to the callable form by returning null.
        modifyFullMarkush(() ->
        {
            r.run();
            return null;
        });
    }
    
    

    // ---------------------------------------
    // Private modifiers that throws a ChangeEvent
    // ---------------------------------------

    
    @FunctionalInterface private interface CallableWithoutException<T> extends Callable<T>
    { @Override T call(); }
    
    /**
     * CallableWithoutException narrows call() to throw no checked exceptions, so this method can
     * invoke it without a try block. The ancestry of the current claim is recorded before the
     * change because the change may remove that claim from the model.
     */
    private <T> T modifyFullMarkush(CallableWithoutException<T> c)
    {
        checkEditable();
        RgMolecule oldMolecule = getMarkush();
        List<ClaimId> oldSelectedPath = currentClaim.getClaimId()
                .map(id -> ClaimUtils.getAncestry(this, id))
                .orElse( Collections.emptyList() );
        final T result = c.call();
        // Updates
        boolean containsCurrentClaim = currentClaim.getClaimId().map(this::containsClaim).orElse(false);
        if (!containsCurrentClaim)
        {
            // Select closest ancestor if current is not in the model
            int index = 0;
            // Picks the first entry of the old path that is still present. If the path was [C5,
            // C2, C1] and C5 was removed, index stops at 1 and C2 becomes current. If none
            // survive, null is passed and setCurrentClaim falls back to the root.
            while (index < oldSelectedPath.size() && !containsClaim(oldSelectedPath.get(index)) )
            {
                index++;
            }
            setCurrentClaim( index < oldSelectedPath.size() ? oldSelectedPath.get(index) : null );
        }
        // Fired after the selection is repaired, so listeners read a current claim that exists in
        // the model.
        fireModelEvent( new MarkushChangeEvent(this, oldMolecule, getMarkush()) );
        return result;
    }
    
    private void modifyScaffold(Runnable r)
    {
        // Checked before the snapshot, so a read-only model throws with nothing changed.
        checkEditable();
        Molecule oldScaffold = getScaffold();
        r.run();
        fireModelEvent( new ScaffoldChangeEvent(this, oldScaffold, getScaffold()) );
    }
    
    private void modifyRgroup(int rgroupId, Runnable r)
    {
        checkEditable();
        // Both snapshots come from RgroupState.of, so the old one can be handed back to setRgroup
        // to restore the Rgroup.
        RgroupState oldState = RgroupState.of( this, rgroupId );
        r.run();
        fireModelEvent( new RgroupChangeEvent(this, rgroupId, oldState, RgroupState.of( this, rgroupId )) );
    }
    
    
    
    // ---------------------------------------
    // Editable
    // ---------------------------------------
    
    public boolean isEditable()
    {
        return editable;
    }
    
    private void setEditable(boolean editable)
    {
        if ( editable )
        {
            // The license is checked only when the model is made editable.
            // If it throws, the constructor throws too.
            LicenseHandler licenseHandler = LicenseHandler.getInstance();
            licenseHandler.checkLicense("Markush Editor");
        }
        this.editable = editable;
    }
    
    private void checkEditable()
    {
        // Every edit path calls this before changing anything, but the no-change shortcuts of
        // several overrides return before reaching it.
        if (!editable)
        {
            throw new UnsupportedOperationException("Unmodifiable model.");
        }
    }
    
    
    
    // ---------------------------------------
    // Current claim model
    // ---------------------------------------

    /** @return a claim model representation of the currently selected claim */
    public ClaimModel getCurrentClaim()
    {
        return currentClaim;
    }
    
    private boolean setCurrentClaim(ClaimId claimId)
    {
        // An absent ID is compared as null, and a null argument is mapped to the root claim ID
        // before comparing. Selecting the root when it is already current is therefore a no-op.
        final ClaimId currentClaimId = this.currentClaim.getClaimId().orElse( null );
        final ClaimId newClaimId = claimId == null ? getRootClaimId() : claimId;
        if ( Objects.equals(currentClaimId, newClaimId) )
        {
            // No change
            return false;
        }
        // A fresh ClaimModel is built instead of changing the old one. The method returns true so
        // callers know to announce the change.
        this.currentClaim = new ClaimModel(this, newClaimId);
        return true;
    }
    
    public void selectClaim(ClaimId claimId)
    {
        // Unlike setCurrentClaim, this method ignores null rather than treating it as the root
        // claim.
        if (claimId == null)
        {
            return;
        }
        if ( setCurrentClaim( claimId ) )
        {
            // Fired only on an actual change; re-selecting the current claim sends nothing.
            fireModelEvent( new SimpleClaimSelectionEvent(this) );
        }
    }

    
    

    // ---------------------------------------
    // Listeners
    // ---------------------------------------

    public void addListener(FragmentModelListener listener)
    {
        synchronized ( fragmentModelListeners )
        {
            // Duplicates are detected with equals, so a listener is registered at most once and a
            // single removeListener call drops it.
            if ( ! fragmentModelListeners.contains( listener ) )
            {
                fragmentModelListeners.add( listener );
            }
        }
    }

    public void removeListener(FragmentModelListener listener)
    {
        synchronized ( fragmentModelListeners )
        {
            fragmentModelListeners.remove( listener );
        }
    }

    /**
     * Package-private, so code in the same package can fire events through this listener list as
     * well.
     */
    void fireModelEvent(FragmentModelEvent event)
    {
        synchronized ( fragmentModelListeners )
        {
            // Listeners are called while the lock is held. A snapshot is iterated, so a listener
            // that adds or removes listeners from inside modelChanged does not disturb the current
            // notification.
            for (FragmentModelListener listener : new ArrayList<>(fragmentModelListeners))
            {
                listener.modelChanged( event );
            }
        }
    }
    
    
    
    // ---------------------------------------
    // Updaters
    // ---------------------------------------
    
    private void update()
    {
        // The order of these two calls does not matter, because the attachment-order properties do
        // not read the alias map.
        updateAliasMap();
        updateAttachmentOrderDisplayProperties();
    }
    
    private void updateAliasMap()
    {
        // Cleared first so aliases that no longer exist in the model do not linger.
        aliasMap.clear();
        aliasMap.putAll( FragmentModelUtils.collectRgroupAliasMap( this ) );
    }
    
    private void updateAttachmentOrderDisplayProperties()
    {
        // The model itself is passed as the Iterable, so every molecule it yields gets the
        // properties.
        setAttachmentOrderDisplayPropertiesOn( this );
    }
    
    
    
    // ---------------------------------------
    // Miscellaneous
    // ---------------------------------------

    void setAttachmentOrderDisplayPropertiesOn(Iterable<Molecule> molecules)
    {
        // Joins with commas, in the order of getRgroupIdView(), the IDs of Rgroups whose fragments
        // RgroupAttachmentChecker does not judge simple. For Rgroups 2 and 5 the string is "2,5";
        // it is empty when no Rgroup qualifies.
        final String rgroupsWithVisibleOrder = getRgroupIdView().stream()
                .filter( rgId -> !RgroupAttachmentChecker.isSimpleRgroup( getFragments(rgId) ) )
                .map(Object::toString)
                .collect( Collectors.joining(",") );
        
        molecules.forEach( fragment ->
        {
            // Every molecule gets the editor-mode visibility and the same Rgroup list, whatever
            // Rgroup it belongs to.
            AttachmentOrderVisibility.MARKUSH_EDITOR_MODE.apply( fragment );
            fragment.setPropertyObject(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER.toString(), rgroupsWithVisibleOrder);
        });
    }
    

    // Hit coloring

    public void applyHitColoringToCurrentClaim(HitColoring coloring)
    {
        // The coloring is stored for getRgroupHitStatus but applied only to the claim that is
        // current now. Selecting another claim later does not re-apply it.
        hitColoring = coloring;
        hitColoring.apply( currentClaim );
        fireModelEvent( new HitColoringChangeEvent(this) );
    }


    // Tree model

    public MarkushTreeModel getTreeModel()
    {
        return treeModel;
    }


    // Selection model

    public FragmentSelectionModel getSelectionModel()
    {
        return selectionModel;
    }


    // Checker

    public void registerChecker(FragmentModelChecker checker)
    {
        // Replaces any earlier checker; passing null makes status lookups report OK again.
        this.checker = checker;
    }

    public FragmentModelChecker getChecker()
    {
        return checker;
    }

    /**
     * Gets the status of a Rgroup in the checker. If the checker is not registered, it returns {@link CheckerStatus#OK}.
     * @param rgId an Rgroup ID
     * @return the status of the Rgroup or {@link CheckerStatus#OK} if there is no checker registered
     */
    public CheckerStatus getCheckerStatus(int rgId)
    {
        return checker == null ? CheckerStatus.OK : checker.getStatus( rgId );
    }

    /**
     * Gets the status of a fragment in the checker. If the checker is not registered, it returns {@link CheckerStatus#OK}.
     * @param rgId an Rgroup ID
     * @param index a fragment index
     * @return the status of the fragment or {@link CheckerStatus#OK} if there is no checker registered
     */
    public CheckerStatus getCheckerStatus(int rgId, int index)
    {
        return checker == null ? CheckerStatus.OK : checker.getStatus( rgId, index );
    }

    /**
     * Gets the status of a claim in the checker. If the checker is not registered, it returns {@link CheckerStatus#OK}.
     * @param claimId a claim ID
     * @return the status of the claim or {@link CheckerStatus#OK} if there is no checker registered
     */
    public CheckerStatus getCheckerStatus(ClaimId claimId)
    {
        return checker == null ? CheckerStatus.OK : checker.getStatus( claimId );
    }


    // Context key

    /**
     * Sets a key representing it's context. The default key is an empty string.
     * @param contextKey key representing it's context; must not be {@code null}
     * @throws IllegalArgumentException if the contextKey is {@code null}
     */
    public void setContextKey(String contextKey)
    {
        if (contextKey == null)
        {
            throw new IllegalArgumentException( "Context key cannot be null." );
        }
        this.contextKey = contextKey;
    }

    /** @return a key representing it's context */
    public String getContextKey()
    {
        return contextKey;
    }
    
    
    
    // ---------------------------------------
    // Display/number conversions
    // ---------------------------------------

    /** Provides an enumeration estimate. */
    public String getEnumerationCountString()
    {
        try
        {
            // A new plugin is built per call and fed the current claim's Markush, so the estimate
            // covers only fragments included in that claim. Homology enumeration is switched off.
            final MarkushEnumerationPlugin enumerationPlugin = new MarkushEnumerationPlugin();
            enumerationPlugin.setEnumerateHomology( false );
            enumerationPlugin.setMolecule( getCurrentClaim().getMarkush() );
            return enumerationPlugin.getLibrarySizeString();
        }
        catch (Exception e)
        {
            // Any exception from building or running the plugin is shown as "N/A" rather than
            // propagated.
            return "N/A";
        }
    }


    // Rgroup hit coloring status

    public RgroupHitStatus getRgroupHitStatus(int rgroupId)
    {
        // Reads the coloring last stored by applyHitColoringToCurrentClaim, which is
        // HitColoring.EMPTY until then.
        return hitColoring.getRgroupHitStatus( rgroupId );
    }


    // Display name

    public boolean hasNonDefaultDisplayName(int rgroupId)
    {
        // A bridge always counts, since its name is built from its two Rgroups even without an
        // alias.
        return isBridge( rgroupId ) || hasAlias( rgroupId );
    }

    public boolean hasAlias(int rgroupId)
    {
        return aliasMap.containsKey( rgroupId );
    }

    @Override
    public String getDisplayName(int rgroupId)
    {
        return getDisplayName( rgroupId, false );
    }

    public String getFullDisplayName(int rgroupId)
    {
        return getDisplayName( rgroupId, true );
    }

    private String getDisplayName(int rgroupId, boolean verbose)
    {
        // Bridges take precedence over aliases: the name joins the short names of the two bridged
        // Rgroups, even in verbose mode. With aliases "X" for Rgroup 1 and "Y" for Rgroup 2, their
        // bridge is shown as "X+Y".
        if ( isBridge( rgroupId ) )
        {
            RgroupBridgeId bridgeId = getBridgeId( rgroupId );
            String bridgeLabel1 = getDisplayName( bridgeId.getRgroupId1(), false );
            String bridgeLabel2 = getDisplayName( bridgeId.getRgroupId2(), false );
            return String.format( "%s+%s", bridgeLabel1, bridgeLabel2 );
        }
        else if ( aliasMap.containsKey( rgroupId ) )
        {
            // Verbose mode adds the numeric ID, so alias "Ar" on Rgroup 4 becomes "Ar (R4)".
            // Rgroup IDs that FragmentModelUtils treats as special keep the bare alias.
            return verbose && ! FragmentModelUtils.isSpecialRgroupId( rgroupId )
                    ? String.format( "%s (R%s)", aliasMap.get( rgroupId ), rgroupId )
                    : aliasMap.get( rgroupId );
        }
        else
        {
            // Falls through to the base naming when there is neither a bridge nor an alias.
            return super.getDisplayName( rgroupId );
        }
    }

    public List<Integer> collectDisplaySortedRgroupIds()
    {
        final List<Integer> result = new ArrayList<>();

        // Aliased, sorted by Alias
        Map<String, Integer> aliasInverseMap = new TreeMap<>();
        // The TreeMap sorts aliases in natural String order. If two Rgroups share one alias, only
        // one of them stays here, and the other falls into the non-aliased section below.
        for (Map.Entry<Integer, String> entry : aliasMap.entrySet())
        {
            aliasInverseMap.put( entry.getValue(), entry.getKey() );
        }
        result.addAll( aliasInverseMap.values() );

        // Not aliased, sorted by Rgroup Id
        List<Integer> rgroupIds = new ArrayList<>( FragmentModelUtils.collectAllRgroupIds( this ) );
        Collections.sort( rgroupIds );
        for (int rgroupId : rgroupIds)
        {
            // Bridges are skipped here because the loop below places each one next to its members.
            if (   ! aliasInverseMap.containsValue( rgroupId )
                && ! isBridge( rgroupId ) )
            {
                result.add( rgroupId );
            }
        }

        // Bridges, using their bridged Rgroups
        for (RgroupBridgeId bridgeId : getBridgeIds())
        {
            // Each bridge goes right after whichever of its two Rgroups comes later. With [3, 1,
            // 2] and a bridge of 1 and 2, indexOf gives 1 and 2, so the bridge is inserted at
            // index 3. If neither Rgroup is listed, both give -1 and the bridge goes first.
            int index = Math.max( result.indexOf( bridgeId.getRgroupId1() ),
                                  result.indexOf( bridgeId.getRgroupId2() ));
            result.add( index + 1, getRgroupId( bridgeId ) );
        }

        return result;
    }
    
    
    
    // ---------------------------------------
    // Inner Classes
    // ---------------------------------------
    
    /**
     * Represents a Markush structure from a single claim's point of view, applying a claim-specific inclusion filter.
     */
    public static class ClaimModel implements Iterable<Molecule>
    {
        
        /**
         * The view holds no fragment data of its own; every accessor reads the model at call time,
         * so later edits show through.
         */
        private final GuiFragmentModel fragModel;
        /**
         * Null means the view covers the whole Markush with no inclusion filter.
         */
        private final ClaimId claimId;
        
        
        
        ClaimModel(GuiFragmentModel fragmentModel, ClaimId claimId)
        {
            this.fragModel = fragmentModel;
            this.claimId = claimId;
        }
        
        
        
        // ---------------------------------------
        // Accessors
        // ---------------------------------------
        
        public GuiFragmentModel getFragmentModel()
        {
            return fragModel;
        }
        
        public Optional<ClaimId> getClaimId()
        {
            return Optional.ofNullable(claimId);
        }
        
        public Optional<Integer> getNumber()
        {
            // A whole-Markush view has no claim number.
            return isEntireMarkush() ? Optional.empty() : Optional.of( fragModel.getClaimNumber( claimId ) );
        }
        
        public boolean isRoot()
        {
            // A null claim counts as root, as does the model's actual root claim.
            return claimId == null || fragModel.isRootClaim( claimId );
        }
        
        private boolean isEntireMarkush()
        {
            return claimId == null;
        }
        
        public boolean isIncluded(Molecule molecule)
        {
            // Inclusion is decided per molecule by ClaimUtils against this claim's ID; a
            // whole-Markush view includes everything.
            return isEntireMarkush() || ClaimUtils.isIncluded( molecule, claimId );
        }
        
        
        
        // ---------------------------------------
        // Markush-data accessors
        // ---------------------------------------
        
        /**
         * Produces a Markush structure containing only the fragments included in this claim.
         * If there is no claim, the whole Markush structure of the model is returned.
         */
        public RgMolecule getMarkush()
        {
            return isEntireMarkush() ? fragModel.getMarkush() : fragModel.getIncludedMarkush( claimId );
        }
        
        public int getFragmentCount(int rgroupId)
        {
            // Counts included fragments directly instead of building the filtered list.
            return isEntireMarkush()
                    ? fragModel.getFragmentCount( rgroupId )
                    : (int)fragModel.getFragments( rgroupId )
                            .stream()
                            .filter(this::isIncluded)
                            .count();
        }
        
        public List<Molecule> getFragments(int rgroupId)
        {
            return isEntireMarkush()
                    ? fragModel.getFragments( rgroupId )
                    : fragModel.getIncludedFragments( rgroupId, claimId );
        }
        
        
        
        // ---------------------------------------
        // For the claim view
        // ---------------------------------------
        
        @Override
        public final Iterator<Molecule> iterator()
        {
            // Returns a lazy Guava view over the model's molecules, so filtering happens as the
            // iterator advances.
            return Iterators.filter( fragModel.iterator(), this::isIncluded );
        }
        
    }

}
