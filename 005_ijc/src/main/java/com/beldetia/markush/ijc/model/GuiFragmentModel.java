/*
 * A read-only fragment model built from one Markush molecule. The constructor loads the molecule,
 * then creates the selection model and the tree model. Every mutator overridden or declared here
 * throws `UnsupportedOperationException`, so the content is fixed after construction.
 * `FragmentSelectionModel` notifies the `Runnable` listeners kept here on each selection change.
 * The model also gives the enumeration library size and the R-group order used to build the tree.
 */
package com.beldetia.markush.ijc.model;

import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.AbstractFragmentModel;
import com.beldetia.markush.model.FragmentModelUtils;
import com.beldetia.markush.model.RlogicCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The model contains a scaffold and side fragments, which can be used to build
 * a Markush structure. Each R-group of the Markush structure is associated with
 * a list of R-group fragments, and the structure can have (cyclic or chain)
 * bridges. This Markush structure can be extracted via {@link #getMarkush()}.
 *
 * <p><i>Note: Bridging is supported only for backward compatibility purpose.
 * Creating new bridge is disabled. </i>
 *
 * @deprecated
 */
@Deprecated
public final class GuiFragmentModel extends AbstractFragmentModel {
    private final MarkushTreeModel treeModel;
    private final FragmentSelectionModel selectionModel;
    private final List<Runnable> selectionListeners = new ArrayList<>();

    public GuiFragmentModel(Molecule molecule) {
        // This calls the superclass method directly because the override below throws. The
        // molecule must be loaded before `MarkushTreeModel` is built, since its nodes read the
        // scaffold and fragments from this model.
        super.setMarkush(molecule, true);
        this.selectionModel = new FragmentSelectionModel(this);
        this.treeModel = new MarkushTreeModel(this);
    }

    @Override
    public void setMarkush(Molecule markush, boolean cloneArgument) {
        // Each mutator, including this one, rejects changes unconditionally.
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public void setScaffold(Molecule scaffold, boolean cloneArgument) {
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public void addFragments(int rgroupId, Collection<Molecule> fragments, boolean cloneArgument) {
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public void setFragment(int rgroupId, int idx, Molecule fragment, boolean cloneArgument) {
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public void setFragments(int rgroupId, Collection<Molecule> fragments, boolean cloneArgument) {
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public void removeFragments(int rgroupId, int... indices) {
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public void removeAllFragments(int rgroupId) {
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public void removeRgroup(int rgroupId) {
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public int createBridge(RgroupBridgeId bridgeId) {
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public void setRlogicCondition(int rgroupId, RlogicCondition condition) {
        throw new UnsupportedOperationException("Unmodifiable model.");
    }

    public void addSelectionListener(Runnable listener) {
        // Duplicates are detected with `equals`, so adding the same listener instance twice
        // registers it once and it runs once per event.
        if (!selectionListeners.contains(listener)) {
            selectionListeners.add(listener);
        }
    }

    public void removeSelectionListener(Runnable listener) {
        // Removing a listener that was never added changes nothing.
        selectionListeners.remove(listener);
    }

    /**
     * Runs listeners in registration order, on the thread that changed the selection.
     */
    void fireSelectionEvent() {
        for (Runnable listener : selectionListeners) {
            listener.run();
        }
    }

    public MarkushTreeModel getTreeModel() {
        return treeModel;
    }

    public FragmentSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public String getEnumerationCountString() {
        try {
            MarkushEnumerationPlugin enumerationPlugin = new MarkushEnumerationPlugin();
            // Homology enumeration is turned off before the library size is computed.
            enumerationPlugin.setEnumerateHomology(false);
            enumerationPlugin.setMolecule(getMarkush());
            return enumerationPlugin.getLibrarySizeString();
        } catch (Exception e) {
            // Any failure, including one while setting the molecule, is reported as the text
            // "N/A".
            return "N/A";
        }
    }

    /**
     * Non-bridge IDs come first in ascending order, then each bridge ID is inserted right after
     * the later of its two ends. For example, with [1,2,3] and a bridge between 1 and 2, the index
     * is 1, giving [1,2,B,3]. If neither end is in the list, the index is -1 and the bridge goes
     * first.
     */
    public List<Integer> collectDisplaySortedRgroupIds() {
        List<Integer> result = new ArrayList<>(FragmentModelUtils.
                collectAllRgroupIds(this).stream().filter(rgId -> !isBridge(rgId)).
                collect(Collectors.toList()));
        Collections.sort(result);
        // Bridges are inserted in `getBridgeIds` order, and each insertion shifts the positions
        // seen by later bridges.
        for (RgroupBridgeId bridgeId: getBridgeIds()) {
            int index = Math.max(result.indexOf(bridgeId.getRgroupId1()), result.indexOf(bridgeId.getRgroupId2()));
            result.add(index + 1, getRgroupId(bridgeId));
        }
        return result;
    }

}
