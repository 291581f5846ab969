/*
 * Defines a Markush fragment model: a scaffold plus R-groups, each identified by an int id and
 * holding an ordered list of fragment molecules. Some R-groups are bridges keyed by an
 * RgroupBridgeId, and each R-group has an R-logic condition. The overloads without a copy flag all
 * delegate with copy set to true, and single-fragment additions are wrapped into the collection
 * form, so implementations only handle the full variants. Iterating the model yields the scaffold
 * first and then every fragment in sorted R-group order. fragments() yields the same sequence
 * without the scaffold.
 */
package com.beldetia.markush.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.util.OrderedIterableWithStreamSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public interface FragmentModel extends OrderedIterableWithStreamSupport<Molecule> {

    /**
     * -1 lies outside the 0..0x7fff range accepted by isValidRgroupId, so the scaffold id cannot
     * clash with an R-group id.
     */
    int SCAFFOLD_ID = -1;
    int MIN_RGROUP_ID = 0;
    int MAX_RGROUP_ID = 0x7fff;

    default void setMarkush(Molecule fragment) {
        setMarkush(fragment, true);
    }

    void setMarkush(Molecule fragment, boolean copy);

    RgMolecule getMarkush();

    RgMolecule convertToMarkush();

    /**
     * R-groups with zero fragments still count, so the model is empty only when the scaffold is
     * empty and no R-group ids exist.
     */
    default boolean isEmpty() {
        return getScaffold().isEmpty() && (getRgroupCount() == 0);
    }

    Molecule getScaffold();

    default void setScaffold(Molecule fragment) {
        setScaffold(fragment, true);
    }

    void setScaffold(Molecule fragment, boolean copy);

    int getRgroupCount();

    Collection<Integer> getRgroupIds();

    List<Integer> getSortedRgroupIds();

    boolean containsRgroup(int rgroupId);

    default boolean hasFragments(int rgroupId) {
        return getFragmentCount(rgroupId) > 0;
    }

    int getFragmentCount(int rgroupId);

    Molecule getFragment(int rgroupId, int fragmentIndex);

    List<Molecule> getFragments(int rgroupId);

    default void addFragment(int rgroupId, Molecule fragment) {
        addFragment(rgroupId, fragment, true);
    }

    default void addFragment(int rgroupId, Molecule fragment, boolean copy) {
        addFragments(rgroupId, Collections.singleton(fragment), copy);
    }

    default void addFragments(int rgroupId, Collection<Molecule> fragments) {
        addFragments(rgroupId, fragments, true);
    }

    void addFragments(int rgroupId, Collection<Molecule> fragments, boolean copy);

    default void setFragment(int rgroupId, int fragmentIndex, Molecule fragment) {
        setFragment(rgroupId, fragmentIndex, fragment, true);
    }

    void setFragment(int rgroupId, int fragmentIndex, Molecule fragment, boolean copy);

    default void setFragments(int rgroupId, Collection<Molecule> fragments) {
        setFragments(rgroupId, fragments, true);
    }

    void setFragments(int rgroupId, Collection<Molecule> fragments, boolean copy);

    void removeFragments(int rgroupId, int... fragmentIndexes);

    void removeAllFragments(int rgroupId);

    void removeRgroup(int rgroupId);

    int getBridgeCount();

    Collection<RgroupBridgeId> getBridgeIds();

    default boolean isBridge(int rgroupId) {
        return getBridgeId(rgroupId) != null;
    }

    RgroupBridgeId getBridgeId(int rgroupId);

    default boolean containsBridge(RgroupBridgeId bridgeId) {
        return getRgroupId(bridgeId) != null;
    }

    Integer getRgroupId(RgroupBridgeId bridgeId);

    int createBridge(RgroupBridgeId bridgeId);

    /**
     * Unknown bridges are ignored. A known bridge is removed by removing its whole R-group,
     * fragments included.
     */
    default void removeBridge(RgroupBridgeId bridgeId) {
        Integer rgroupId = getRgroupId(bridgeId);
        if (rgroupId != null) {
            removeRgroup(rgroupId);
        }
    }

    boolean hasRlogic();

    Collection<Integer> getRgroupsWithRlogicCondition();

    default boolean hasRlogicCondition(int rgroupId) {
        // isNonDefault is called on the result directly, so getRlogicCondition must return a
        // condition object, not null, even for R-groups without one.
        return getRlogicCondition(rgroupId).isNonDefault();
    }

    RlogicCondition getRlogicCondition(int rgroupId);

    void setRlogicCondition(int rgroupId, RlogicCondition condition);

    default String getDisplayName(int rgroupId) {
        // For example, -1 gives "Scaffold", a bridge id gives its RgroupBridgeId text, 0 gives "R"
        // and 7 gives "R7". The bridge check comes before the plain numbering.
        if (rgroupId == SCAFFOLD_ID) {
            return "Scaffold";
        }

        if (isBridge(rgroupId)) {
            return getBridgeId(rgroupId).toString();
        }

        return (rgroupId == 0) ? "R" : ("R" + rgroupId);
    }

    default OrderedIterableWithStreamSupport<Molecule> fragments() {
        return () -> new FragmentIterator(this, false);
    }

    @Override
    default Iterator<Molecule> iterator() {
        return new FragmentIterator(this, true);
    }

    static boolean isValidRgroupId(int id) {
        return (id >= MIN_RGROUP_ID) && (id <= MAX_RGROUP_ID);
    }

    /**
     * Works as a one-element lookahead: next holds the element the following next() call returns,
     * and null marks exhaustion. The R-group id list is read once at construction, so ids added
     * later are not visited.
     */
    class FragmentIterator implements Iterator<Molecule> {

        private Molecule next;
        private final FragmentModel fragModel;
        private final List<Integer> rgroupIds;
        private List<Molecule> currentFragmentList;
        private int rgroupIndex;
        private int fragmentIndex;

        private FragmentIterator(FragmentModel fragModel, boolean includeScaffold) {
            this.fragModel = fragModel;
            rgroupIds = fragModel.getSortedRgroupIds();
            // Starting at -1 lets nextRgroup step to index 0 and load its list. With no R-groups,
            // the list becomes null and findNext returns null at once.
            rgroupIndex = -1;
            nextRgroup();
            // With the scaffold included, it is returned first, and the first findNext call then
            // starts at fragment 0 of the first R-group.
            next = includeScaffold ? fragModel.getScaffold() : findNext();
        }

        public boolean hasNext() {
            return next != null;
        }

        public Molecule next() {
            if (next == null) {
                throw new NoSuchElementException("No more elements.");
            }
            Molecule result = next;
            // The next element is fetched before the current one is returned, so hasNext is
            // correct after every call.
            next = findNext();
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException("Removal is not supported by this iterator.");
        }

        private void nextRgroup() {
            rgroupIndex++;
            fragmentIndex = 0;
            // A null list marks the end of all R-groups and stops the findNext loop.
            currentFragmentList = (rgroupIndex < rgroupIds.size())
                    ? fragModel.getFragments(rgroupIds.get(rgroupIndex))
                    : null;
        }

        private Molecule findNext() {
            // R-groups whose fragment lists are empty are skipped by looping through nextRgroup
            // until a fragment is found or the lists run out.
            while (currentFragmentList != null) {
                if (fragmentIndex < currentFragmentList.size()) {
                    return currentFragmentList.get(fragmentIndex++);
                }
                nextRgroup();
            }
            return null;
        }
    }
}
