package com.beldetia.markush.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.util.OrderedIterableWithStreamSupport;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The FragmentModel interface provides a canonical and format independent model
 * for the fragments of RGroup-decomposition type Markush structures. This API allows to
 * manipulate the R-group sets (R-groups with the same numbering) which raises additional
 * considerations about constraints. Similarly to the Markush {@link RgMolecule} the R-group
 * sets are disjunct with each other.
 * </p>
 * The R-group sets consist of three things:
 *     <ul>
 *         <li>An <b>R-group ID</b> which identifies the set. It cannot be smaller than the
 *         {@link FragmentModel#MIN_RGROUP_ID}, and cannot be larger than the
 *         {@link FragmentModel#MAX_RGROUP_ID}.</li>
 *         <li>A set of <b>fragments</b> which contain the R-atoms associated with the
 *         corresponding R-group ID. Note that the fragment set can be empty.</li>
 *         <li>A set of <b>properties</b> associated with the R-group ID: bridge ID,
 *         R-logic expression, and display name.</li>
 *     </ul>
 * <p>
 * The interface provides high level API for most of the {@link RgMolecule} capabilities
 * built on top of the previously mentioned model.
 * </p>
 * <p>
 * Objects in this interface are referred to as fragments but it is important to note that these
 * objects does not need to (but of course can) contain only R-atoms. The only requirement is
 * that the fragments should contain R-atoms in order to include an R-group.
 * </p>
 *
 */
public interface FragmentModel extends OrderedIterableWithStreamSupport<Molecule> {

    /**
     * The scaffold R-group ID ({@value}).
     * It can be used with the {@link FragmentModel#getFragmentCount(int)},
     * {@link FragmentModel#getFragment(int, int)}, {@link FragmentModel#getFragments(int)} and
     * other fragment related method to get the fragments of the scaffold.
     */
    int SCAFFOLD_ID = -1;

    /**
     * The minimum R-group ID ({@value}), inclusive.
     * See {@link FragmentModel R-group ID limit and recommendation}.
     */
    int MIN_RGROUP_ID = 0;

    /**
     * The maximum R-group ID ({@value}), inclusive.
     * See {@link FragmentModel R-group ID limit and recommendation}.
     */
    int MAX_RGROUP_ID = 32767;

    /**
     * Uses the given {@link Molecule} as a new { root structure}.
     * The object is always cloned before it is added to the {@link FragmentModel}.
     *
     * @param markush the RgMolecule or a regular Molecule which serves as a model of the root
     *                structure.
     */
    default void setMarkush(Molecule markush) {
        // The one-argument form always asks for the argument to be cloned.
        setMarkush(markush, true);
    }

    /**
     * {@link FragmentModel#setMarkush(Molecule) Same significance of the argument as previously},
     * but the object is cloned only if {@code cloneArgument} is true.
     *
     * @param markush        the RgMolecule or a regular Molecule which serves as a model of the
     *                       root structure.
     * @param cloneArgument  if {@code true} the supplied Molecule will be cloned.
     */
    void setMarkush(Molecule markush, boolean cloneArgument);

    /**
     * @return a copy of the internally represented {@link RgMolecule}. The results should be
     * considered unsuitable for processing as changes in the {@link FragmentModel} are not
     * reflected in them.
     */
    RgMolecule getMarkush();

    /**
     * Converts the model into an {@link RgMolecule}.
     *
     * @return the model as an {@link RgMolecule}.
     */
    RgMolecule convertToMarkush();

    /**
     * A {@link FragmentModel} is said to be empty if it has no scaffold and no R-groups.
     */
    default boolean isEmpty() {
        // Empty R-groups are counted too, so a model holding only an empty R-group and an empty
        // scaffold is not empty. The R-group count is queried only when the scaffold is empty.
        return getScaffold().isEmpty() && getRgroupCount() == 0;
    }

    /**
     * Returns the {root structure} of the {@link FragmentModel}.
     *
     * @throws IllegalStateException if {@link FragmentModel#setScaffold(Molecule)} or
     *                               {@link FragmentModel#setMarkush(Molecule)} has not been called
     *                               previously.
     */
    Molecule getScaffold();

    /**
     * Sets the {root structure} of the {@link FragmentModel} to the supplied {@link Molecule}.
     * The object is always cloned before it is added to the {@link FragmentModel}.
     *
     * @param scaffold the Molecule that serves as a model of the root structure.
     */
    default void setScaffold(Molecule scaffold) {
        setScaffold(scaffold, true);
    }

    /**
     * {@link FragmentModel#setScaffold(Molecule) Same significance of the argument as previously},
     * but the object is cloned only if {@code cloneArgument} is true.
     *
     * @param scaffold       the Molecule that serves as a model of the root structure.
     * @param cloneArgument  if {@code true} the supplied Molecule will be cloned.
     */
    void setScaffold(Molecule scaffold, boolean cloneArgument);

    /**
     * @return the number of R-groups in the model. The scaffold is not counted.
     */
    int getRgroupCount();

    /**
     * @return the R-group IDs in unspecified order.
     * @see FragmentModel#getRgroupCount()
     */
    Collection<Integer> getRgroupIds();

    /**
     * @return the R-group IDs in the ascending order of their values.
     * @see FragmentModel#getRgroupCount()
     */
    List<Integer> getSortedRgroupIds();

    /**
     * Query the presence of an R-group set with a specified ID in the model.
     * It also considers {@link FragmentModel#isValidRgroupId(int) illegal} IDs.
     *
     * @return true for valid R-group IDs if the R-group is found, false otherwise.
     * @see FragmentModel#getRgroupCount()
     */
    boolean containsRgroup(int rgroupId);

    /**
     * Checks if the R-group contains any fragments, equivalent to
     * {@code getFragmentCount(rgroupId) > 0}.
     */
    default boolean hasFragments(int rgroupId) {
        // Since empty R-groups exist, containsRgroup can be true while this is false.
        return getFragmentCount(rgroupId) > 0;
    }

    /**
     * @return the number of fragments associated with the given R-group ID. It can be 0 in case
     * of an empty R-group.
     */
    int getFragmentCount(int rgroupId);

    /**
     * @return the particular fragment associated with the given R-group ID. The object is
     * <b>not</b> cloned before it is returned. The results should be considered unsuitable for
     * processing (containing meaningful R-atoms) as changes in the {@link FragmentModel}
     * are not reflected in them.
     *
     * @throws IllegalArgumentException if the R-group ID or fragment index value does not exist.
     */
    Molecule getFragment(int rgroupId, int index);

    /**
     * Returns a list of fragments associated with the given R-group ID. The list cannot be
     * modified, but the fragments can.
     */
    List<Molecule> getFragments(int rgroupId);

    /**
     * Adds a single fragment into the R-group with the given R-group ID.
     *
     * @see FragmentModel#addFragments(int, Collection)
     */
    default void addFragment(int rgroupId, Molecule fragment) {
        addFragment(rgroupId, fragment, true);
    }

    /**
     * Adds a single fragment into the R-group with the given R-group ID.
     *
     * @see FragmentModel#addFragments(int, Collection, boolean)
     */
    default void addFragment(int rgroupId, Molecule fragment, boolean cloneArgument) {
        // List.of rejects null elements, so a null fragment fails here with NullPointerException
        // before reaching addFragments.
        addFragments(rgroupId, List.of(fragment), cloneArgument);
    }

    /**
     * Adds a collection of fragments into the R-group with the given R-group ID. If the method
     * creates a new R-group, it inherits the R-logic expression of the scaffold (if there is one).
     * To create a new empty R-group, {@link FragmentModel#createBridge(RgroupBridgeId)} can be used.
     * The fragments are cloned before they are added to the {@link FragmentModel}.
     *
     * @param rgroupId   the R-group ID.
     * @param fragments  the fragments to be added to the R-group.
     *
     * @throws IllegalArgumentException if the R-group ID is too small or too large.
     * @see FragmentModel#addFragments(int, Collection, boolean)
     */
    default void addFragments(int rgroupId, Collection<Molecule> fragments) {
        addFragments(rgroupId, fragments, true);
    }

    /**
     * {@link FragmentModel#addFragments(int, Collection) Same significance of the arguments as
     * previously}, but the objects are cloned only if {@code cloneArgument} is true.
     *
     * @throws IllegalArgumentException if the R-group ID is too small or too large.
     * @see FragmentModel#addFragments(int, Collection)
     */
    void addFragments(int rgroupId, Collection<Molecule> fragments, boolean cloneArgument);

    /**
     * Replaces a fragment in the R-group with the specified ID.
     *
     * @see FragmentModel#setFragments(int, Collection)
     */
    default void setFragment(int rgroupId, int index, Molecule fragment) {
        setFragment(rgroupId, index, fragment, true);
    }

    /**
     * Replaces a fragment in the R-group with the specified ID.
     *
     * @see FragmentModel#setFragments(int, Collection, boolean)
     */
    void setFragment(int rgroupId, int index, Molecule fragment, boolean cloneArgument);

    /**
     * This method creates a new, non-empty R-group with the given fragments. To create a
     * new empty R-group {@link FragmentModel#createBridge(RgroupBridgeId)} can be used. The new
     * R-group inherits the R-logic expression of the scaffold (if there is one) or it is considered
     * unconditional (if there is no R-logic expression at the time); R-logic expression of an
     * already existing R-group cannot be altered. The fragments are cloned before added
     * to the {@link FragmentModel}. The iteration order of methods that return a collection of
     * fragments or R-groups is preserved based upon the given order.
     *
     * @throws IllegalArgumentException if the R-group ID already exists.
     */
    default void setFragments(int rgroupId, Collection<Molecule> fragments) {
        setFragments(rgroupId, fragments, true);
    }

    /**
     * {@link FragmentModel#setFragments(int, Collection) Same significance of the arguments as
     * previously}, but the objects are cloned only if {@code cloneArgument} is true.
     */
    void setFragments(int rgroupId, Collection<Molecule> fragments, boolean cloneArgument);

    /**
     * Removes the fragments of the specified list of indices from the R-group. If after the
     * removal an empty R-group is obtained, the R-group association is also removed.
     *
     * @param rgroupId the R-group ID.
     * @param indices  the indices of the fragments to be removed, currently associated with the
     *                 supplied R-group ID; can be an empty list.
     * @throws IllegalArgumentException if the R-group or an index does not exist.
     */
    void removeFragments(int rgroupId, int... indices);

    /**
     * Removes all fragments from the specified R-group. The R-group association is removed as well.
     * To remove just the fragments, call {@link FragmentModel#setFragments(int, Collection)} with
     * an empty collection.
     *
     * @throws IllegalArgumentException if the R-group does not exist.
     */
    void removeAllFragments(int rgroupId);

    /**
     * Removes the specified R-group from the model. All associated properties (such as R-logic,
     * display name, etc.) are also removed.
     *
     * @param rgroupId the R-group ID.
     * @throws IllegalArgumentException if the R-group does not exist.
     */
    void removeRgroup(int rgroupId);

    /**
     * @return the number of bridges.
     * @see FragmentModel#getBridgeIds()
     */
    int getBridgeCount();

    /**
     * @return the bridges in an unspecified order.
     * @see FragmentModel#getBridgeCount()
     */
    Collection<RgroupBridgeId> getBridgeIds();

    /**
     * Determines whether a given R-group ID or the R-group it represents is found in a bridge.
     * It also considers {@link FragmentModel#isValidRgroupId(int) illegal} IDs.
     */
    default boolean isBridge(int rgroupId) {
        // A null bridge ID means the R-group is not part of a bridge.
        return getBridgeId(rgroupId) != null;
    }

    /**
     * @return the bridge ID bound to the specified R-group. The method tests if the given R-group
     * is found in a bridge and returns the related {@link RgroupBridgeId} if there is one.
     * The R-group member IDs of the {@link RgroupBridgeId} are condensed just like the R-groups are;
     * they can be the same or logical negation of the specified R-group ID.
     */
    RgroupBridgeId getBridgeId(int rgroupId);

    /**
     * Determines whether the model contains a bridge with the given ID.
     * Unlike {@link FragmentModel#isBridge(int)}, this method matches the exact ID.
     */
    default boolean containsBridge(RgroupBridgeId bridgeId) {
        // Matches the bridge exactly; an R-group related to it only through its end points does
        // not count.
        return getRgroupId(bridgeId) != null;
    }

    /**
     * @return the associated R-group ID for a bridge ID, or {@code null} if no such bridge is found.
     * It can be smaller than {@link FragmentModel#MIN_RGROUP_ID} in an unspecified way.
     *
     * @see FragmentModel#isValidRgroupId(int)
     */
    Integer getRgroupId(RgroupBridgeId bridgeId);

    /**
     * @return true if the R-group ID represents a bridge or is related to one. This can produce
     * false positives if the ID is not valid.
     * @see FragmentModel#isValidRgroupId(int)
     * @see FragmentModel#getRelatedBridge(int)
     */
    default boolean isRelatedToBridge(int rgroupId) {
        // With no bridges, the stream in getRelatedBridge is never built.
        return getBridgeCount() > 0 && getRelatedBridge(rgroupId) != null;
    }

    /**
     * @return the bridge ID related to the given R-group ID. The method is similar to
     * {@link FragmentModel#getBridgeId(int)} except that it tests if the given R-group
     * is found in a bridge OR is an end point of a bridge, returning the related
     * {@link RgroupBridgeId} if there is a bridge related to this R-group ID, {@code null}
     * otherwise.
     */
    default RgroupBridgeId getRelatedBridge(int rgroupId) {
        // A bridge matches by the ID of the R-group bound to it or by either end point.
        // getBridgeIds has no specified order, so when several bridges match, the one returned
        // depends on that order.
        return getBridgeIds().stream()
                .filter(bridge -> rgroupId == getRgroupId(bridge) ||
                                  rgroupId == bridge.getRgroupId1() ||
                                  rgroupId == bridge.getRgroupId2())
                .findFirst()
                .orElse(null);
    }

    /**
     * Creates an R-group bridge and assigns it to a new or existing R-group, returning the ID
     * of the R-group the bridge ID is bound to.
     * <br/><br/>
     * For a bridge, two template fragments have to be specified with ID-s marked in the
     * {@link RgroupBridgeId}. If a fragment (or both of them) cannot be found, the method throws
     * an exception. No other validation is done before creating the bridge, e.g. the non-existing
     * IDs (which can destroy later validation) are not recognized.
     * <br/><br/>
     * The ID of the created R-group is automatically attempted to establish by the system which is
     * the smallest value matching each criterion: not negation of an existing ID within the same
     * structure, not positive of an existing ID within the same structure so the bridge end IDs
     * stay unique and not the end point of an existing bridge so the creation is successful. It
     * will determine the condensed ID of the R-group bound to the created bridge.
     *
     * @param bridgeId the bridge ID.
     * @return the ID of the R-group bound to the created bridge.
     *
     * @throws IllegalArgumentException if no valid non-skeletal template fragments are found
     * for one or both of the bridge ends.
     */
    int createBridge(RgroupBridgeId bridgeId);

    /**
     * Removes the R-group bound to the given bridge ID. Does nothing if the bridge ID does not exist.
     *
     * @param bridgeId the bridge ID.
     */
    default void removeBridge(RgroupBridgeId bridgeId) {
        // A null result means no R-group is bound to this bridge, and the call does nothing.
        Integer rgroupId = getRgroupId(bridgeId);
        if (rgroupId != null) {
            removeRgroup(rgroupId);
        }
    }

    /**
     * Determines whether the model contains an R-logic expression on its components
     * ({@link FragmentModel#getScaffold()} or an R-group).
     */
    boolean hasRlogic();

    /**
     * @return the R-group IDs having an R-logic condition in an unspecified order.
     * @see FragmentModel#hasRlogicCondition(int)
     */
    Collection<Integer> getRgroupsWithRlogicCondition();

    /**
     * Checks if the R-group has a non-default R-logic expression. It also considers
     * {@link FragmentModel#isValidRgroupId(int) illegal} IDs.
     */
    default boolean hasRlogicCondition(int rgroupId) {
        // Delegates entirely to getRlogicCondition, so it raises whatever that method raises for
        // the ID, e.g. for bridges.
        return getRlogicCondition(rgroupId).isNonDefault();
    }

    /**
     * @return the R-logic condition associated with the R-group.
     *
     * @throws IllegalArgumentException in case of an R-group that doesn't support a classical
     * R-logic expression (bridges).
     */
    RlogicCondition getRlogicCondition(int rgroupId);

    /**
     * Sets the R-logic between the model components (scaffold and R-groups).
     *
     * @throws IllegalArgumentException in case of non-existing R-group or an R-group that doesn't
     * support a classical R-logic expression (bridges).
     */
    void setRlogicCondition(int rgroupId, RlogicCondition condition);

    /**
     * @return the display name of the specified R-group:
     * <ol>
     *     <li>{@code "Scaffold"} for {@link FragmentModel#SCAFFOLD_ID}</li>
     *     <li>the string representation of the related {@link RgroupBridgeId} if the R-group
     *         is a bridge</li>
     *     <li>otherwise {@code "R<rgroupId>"}, or just {@code "R"} for
     *         {@link FragmentModel#MIN_RGROUP_ID}</li>
     * </ol>
     *
     * @param rgroupId an R-group ID or {@link FragmentModel#SCAFFOLD_ID}.
     */
    default String getDisplayName(int rgroupId) {
        // Checked first, because SCAFFOLD_ID is -1, outside the MIN_RGROUP_ID..MAX_RGROUP_ID
        // range.
        if (rgroupId == SCAFFOLD_ID) {
            return "Scaffold";
        }

        // A bridge is named by its bridge ID, which takes precedence over the numeric form.
        if (isBridge(rgroupId)) {
            return getBridgeId(rgroupId).toString();
        }

        // ID 0 gives "R"; any other ID gives its number, e.g. 5 gives "R5" and -3 gives "R-3".
        return (rgroupId == MIN_RGROUP_ID ? "R" : ("R" + rgroupId));
    }

    /**
     * @return a stream-able collection of the R-group fragments, without the scaffold. The
     * fragments are in the same order as yielded by {@link FragmentModel#iterator()}.
     */
    default OrderedIterableWithStreamSupport<Molecule> fragments() {
        // Each call to iterator() on the returned view builds a fresh FragmentIterator. The view
        // can be traversed repeatedly, and each pass reads the model as it is when that pass
        // starts.
        return () -> new FragmentIterator(this, false);
    }

    /**
     * @return an order preserving iterator that yields the scaffold first, then the stored
     * fragments in increasing order of their associated R-group IDs. If two fragments have
     * the same R-group ID, then they are traversed in their stored order.
     * @see FragmentModel#fragments()
     */
    @Override
    default Iterator<Molecule> iterator() {
        // Same order as fragments(), with the scaffold placed first.
        return new FragmentIterator(this, true);
    }

    /**
     * Checks whether an R-group ID value is among the {@link FragmentModel#MIN_RGROUP_ID}
     * and {@link FragmentModel#MAX_RGROUP_ID} (both inclusive).
     */
    static boolean isValidRgroupId(int rgroupId) {
        // Inclusive range 0..32767. SCAFFOLD_ID (-1) fails this check, as does any ID from
        // getRgroupId that falls below MIN_RGROUP_ID.
        return rgroupId >= FragmentModel.MIN_RGROUP_ID &&
               rgroupId <= FragmentModel.MAX_RGROUP_ID;
    }

    /**
     * The FragmentIterator yields fragments in the following order:
     *     <ol>
     *         <li>First the scaffold is returned (only if it was requested).</li>
     *         <li>Then the fragments are returned in order of their associated R-group IDs.</li>
     *         <li>If multiple fragments have the same R-group ID, then the order by which they
     *             were added to the model determines the order by which they are returned.</li>
     *         <li>During iteration the user is allowed to modify any previously
     *             returned fragment, since the iterator does not depend on their content.</li>
     *     </ol>
     * </p>
     * This ordering puts the Fragments to blocks, where each block contains the fragments
     * that belong to the same R-group. The blocks are in increasing order of their associated
     * R-group IDs.
     */
    class FragmentIterator implements Iterator<Molecule> {

        /**
         * One-element lookahead, where null means exhausted. A null scaffold or a null entry in a
         * fragment list therefore also ends the iteration early.
         */
        private Molecule next;
        private final FragmentModel fragModel;

        // Index of the current R-group in keys
        private int rgroupIndex;
        /**
         * Sorted R-group IDs, read once at construction. The traversal order follows this list,
         * and R-groups added to the model afterwards are not visited.
         */
        private final List<Integer> keys;

        // Current fragment list
        private List<Molecule> current;
        /**
         * Position of the next fragment within current; nextRgroup resets it to 0.
         */
        private int frIndex;

        /**
         * Private, so only code inside FragmentModel can create it: iterator() and fragments().
         */
        private FragmentIterator(FragmentModel fragModel, boolean includeScaffold) {
            this.fragModel = fragModel;
            this.keys = fragModel.getSortedRgroupIds();
            this.rgroupIndex = -1;
            // Starting from -1, this moves to index 0 and loads the first fragment list. It must
            // run before findNext, which reads current.
            nextRgroup();
            // Without the scaffold, the first fragment is fetched here so that hasNext is correct
            // before the first call to next. With the scaffold, the fragment lookup waits until
            // the first next call.
            next = includeScaffold ? fragModel.getScaffold() : findNext();
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Molecule next() {
            // Required by the Iterator contract once the lookahead is exhausted.
            if (next == null) {
                throw new NoSuchElementException("No more elements.");
            }

            Molecule returnVal = next;
            // Advances before returning, so hasNext reflects the element after the one handed out.
            // The iterator therefore always reads one fragment ahead of the caller.
            next = findNext();
            return returnVal;
        }

        @Override
        public void remove() {
            // The iterator is read-only; fragments are removed through removeFragments instead.
            throw new UnsupportedOperationException("Removal is not supported by this iterator.");
        }

        private void nextRgroup() {
            rgroupIndex++;
            frIndex = 0;
            // A null list marks the end of keys. The fragments of each R-group are fetched only
            // when the iterator reaches that group.
            current = rgroupIndex < keys.size() ? fragModel.getFragments(keys.get(rgroupIndex)) : null;
        }

        /**
         * Loops past R-groups that have no fragments, which the model allows, so an empty R-group
         * never yields an element. Returns null once every ID in keys has been consumed.
         */
        private Molecule findNext() {
            while (current != null) {
                if (frIndex < current.size()) {
                    // The post-increment leaves frIndex on the following fragment.
                    return current.get(frIndex++);
                }

                nextRgroup();
            }

            return null;
        }
    }
}
