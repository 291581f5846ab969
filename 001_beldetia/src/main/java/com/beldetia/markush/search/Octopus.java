package com.beldetia.markush.search;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.util.mol.MoleculeHasher;
import com.beldetia.util.mol.MoleculeUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * Partially built, constraint enumerated (or terminal) Markush fragment to extend by selecting a
 * vector and the actual R groups to attach to that vector.
 */
class Octopus {
    /**
     * Shared instance holding an empty molecule, not partial, with no occurrences, no filtered
     * fragments and no last fragment index.
     */
    static final Octopus EMPTY = new Octopus(new Molecule());

    static final int EMPTY_FRAGMENT = -1; // Fragment index indicating no more fragments to expand by
    /**
     * Bits 12 to 15 of the bond flags hold this field, which is why markRatomBonds clears them
     * with the mask 0xf000 before writing.
     */
    private static final int BOND_REACTION_ROLE_FLAGS_OFFSET = 12; // Reaction role field in the flags field of the bond record

    private static final Logger logger = Logger.getLogger(Octopus.class.getName());

    private final Molecule mol;
    private boolean partial;
    /**
     * Both maps are copied on construction and so in every clone. Recording occurrences or storing
     * fragments on a child never changes its parent, while the FilteredFragments values themselves
     * are shared.
     */
    private final Map<RgroupInContext,Integer> rgroupOccurrences;
    private final Map<String,FilteredFragments> filteredFragmentsMap;
    private Integer lastExpandedFragmentIndex;

    //--- THREAD UNSAFE caches ---//
    private Molecule filteredMol = null;
    /**
     * Change counts at which the caches were filled. A cached value is reused only while
     * mol.getGrinvCC() still returns the recorded count.
     */
    private long filteredMolChangeCount = -1;
    private Integer hashCode = null;
    private long hashCodeChangeCount = -1;

    Octopus(Molecule mol) {
        // The immutable empty maps are copied into HashMaps by the private constructor, so this
        // Octopus can still record occurrences and fragments.
        this(mol, false, Map.of(), Map.of(), null);
    }

    /**
     * Creates an Octopus.
     *
     * @param mol the molecule this octopus holds
     * @param partial whether the {@code mol} is a partially substituted variant of the original Markush structure
     * @param rgroupOccurrences number of occurrence of each R group used to construct the current {@link #mol}
     * @param filteredFragmentsMap filtered fragments (for each vector) that pass the hitlist constraints
     * @param lastExpandedFragmentIndex fragment used recently to expand this population
     */
    private Octopus(Molecule mol,
                    boolean partial,
                    Map<RgroupInContext,Integer> rgroupOccurrences,
                    Map<String,FilteredFragments> filteredFragmentsMap,
                    Integer lastExpandedFragmentIndex) {
        this.mol = mol;
        this.partial = partial;
        this.rgroupOccurrences = new HashMap<>(rgroupOccurrences);
        this.filteredFragmentsMap = new HashMap<>(filteredFragmentsMap);
        this.lastExpandedFragmentIndex = lastExpandedFragmentIndex;
    }

    Molecule getMol() {
        return mol;
    }

    boolean isComplete() {
        return !partial;
    }

    boolean isPartial() {
        return partial;
    }

    void setPartial() {
        partial = true;
        hashCode = null; // "partial" state is used in hashCode()
    }

    /**
     * Is the molecule terminal (i.e. no more to expand)?
     *
     * @return true if all the external connections have been instantiated
     */
    boolean isTerminal() {
        return !MoleculeUtils.containsRatom(getMol());
    }

    /**
     * Returns the R group occurrence numbers in the current {@link #mol}.
     *
     * @return the R group occurrence numbers in the current {@link #mol}
     */
    Map<RgroupInContext,Integer> getRgroupOccurrences() {
        return rgroupOccurrences;
    }

    /**
     * Updates the R group occurrence numbers given an R group at a vector context.
     *
     * @param rgroupInContext the R group at a vector context
     * @param countIncrement the increment
     */
    void addRgroupOccurrence(RgroupInContext rgroupInContext, int countIncrement) {
        // A missing entry counts as 0, so a negative first increment stores a negative count.
        rgroupOccurrences.compute(rgroupInContext, (k,v) -> ((v != null ? v : 0) + countIncrement));
    }

    /**
     * Returns the filtered fragments (R groups) for the specified vector
     *
     * @param ratomId vector id
     * @return the filtered fragments stored for the vector or null
     */
    FilteredFragments getFilteredFragments(String ratomId) {
        return filteredFragmentsMap.get(ratomId);
    }

    /**
     * Associates (and stores) the filtered fragments with a vector
     *
     * @param ratomId the id of the vector which the fragments are associated to
     * @param childOctopuses octopuses containing the filtered fragments
     */
    void storeFilteredFragments(String ratomId, Collection<Octopus> childOctopuses) {
        filteredFragmentsMap.put(ratomId, new FilteredFragments(childOctopuses));
    }

    Integer getLastExpandedFragmentIndex() {
        return lastExpandedFragmentIndex;
    }

    void setLastExpandedFragmentIndex(int fragmentIndex) {
        this.lastExpandedFragmentIndex = fragmentIndex;
    }

    @Override
    public Octopus clone() {
        // Deep-copies the molecule so the clone can be substituted further without touching this
        // Octopus's structure.
        return clone(mol.clone());
    }

    /**
     * Creates another Octopus with the {@code newMol} and copies all the extra information from this
     * Octopus to the new one which is necessary for continuing the population expansion (R group
     * occurrence numbers, filtered fragment data and last expanded fragment index).
     * The field {@link Octopus#partial} of the new Octopus is copied from this Octopus.
     *
     * @param newMol the molecule in the new Octopus
     * @return the new population member
     */
    Octopus clone(Molecule newMol) {
        // The constructor copies both maps. The partial flag and the last fragment index are
        // carried over as values.
        return new Octopus(newMol, partial, rgroupOccurrences, filteredFragmentsMap, lastExpandedFragmentIndex);
    }

    @Override
    public int hashCode() {
        // Recomputed whenever the molecule has been edited since the last hash. An Octopus whose
        // molecule changes while it is a hash set element or map key can therefore no longer be
        // found there.
        if (hashCode == null || mol.getGrinvCC() != hashCodeChangeCount) {
            MoleculeHasher hasher = new MoleculeHasher(false);
            // The partial flag adds a different constant for each state, so a partial and a
            // complete Octopus with the same structure hash apart. R group occurrences are left
            // out of the hash, and equals also compares them.
            hashCode = hasher.hashCode(getFilteredMol()) + (partial ? 1231 : 1237);
            hashCodeChangeCount = mol.getGrinvCC();
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Octopus other = (Octopus)obj;
        // Occurrence maps must match exactly, so an entry with count 0 differs from a missing
        // entry.
        return partial == other.partial &&
               areDuplicates(getFilteredMol(), other.getFilteredMol()) &&
               rgroupOccurrences.equals(other.rgroupOccurrences);
    }

    /**
     * Returns the structure converted for duplicate checking, cached until the molecule changes.
     *
     * @return original or converted structure
     */
    private Molecule getFilteredMol() {
        // The converted copy is rebuilt after any change to the molecule, since the bond marks
        // depend on the current bond order at each R atom.
        if (filteredMol == null || mol.getGrinvCC() != filteredMolChangeCount) {
            filteredMol = convertMolForDuplicateChecking(mol);
            filteredMolChangeCount = mol.getGrinvCC();
        }

        return filteredMol;
    }

    protected static Molecule convertMolForDuplicateChecking(Molecule mol) {
        // The molecule is cloned only when at least one atom needs marking. Otherwise the same
        // instance is returned and its bond flags are never altered.
        boolean hasMultiRatoms = mol.atoms().stream().anyMatch(Octopus::isRatomWithMultipleBonds);
        if (hasMultiRatoms) {
            Molecule newMol = mol.clone();
            newMol.atoms().stream()
                  .filter(Octopus::isRatomWithMultipleBonds)
                  .forEach(Octopus::markRatomBonds);
            return newMol;
        }

        return mol;
    }

    private static boolean isRatomWithMultipleBonds(MolAtom atom) {
        return atom.getAtno() == MolAtom.RGROUP && atom.getBondCount() > 1;
    }

    private static void markRatomBonds(MolAtom atom) {
        // Set the reaction role bits in the "flags" field of the bonds incident to the R-atom
        // (all but the first) so that these bonds can be told apart.
        for (int i = 1; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            // Bond i gets i in bits 12 to 15: the second bond (i = 1) gets 0x1000 and the third
            // gets 0x2000. The first bond's flags are left unchanged.
            int dummyReactionRole = i << BOND_REACTION_ROLE_FLAGS_OFFSET;
            // Clearing the field first keeps an earlier role value from mixing with the index.
            // Bits outside 0xf000 are kept.
            bond.setFlags((bond.getFlags() & ~0xf000) | dummyReactionRole);
        }
    }

    private static boolean areDuplicates(Molecule mol1, Molecule mol2) {
        if (mol1 == mol2) {
            return true;
        }

        MolSearchOptions options = new MolSearchOptions(5);
        options.setImplicitHMatching(2);
        // With this comparator, atoms that differ in optional substitution status do not match, so
        // such Octopuses are not merged.
        options.addUserComparator(new OptSubComparator());

        try {
            SimpleSearcher searcher = new BaseMolSearch(options);
            searcher.setQuery(mol1);
            searcher.setTarget(mol2);
            return searcher.isMatching();
        } catch (SearchException e) {
            // A failed search is logged at FINE and treated as not duplicates, so both Octopuses
            // are kept.
            logger.log(Level.FINE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * A mini list to save memory
     */
    static class FilteredFragments {
        /**
         * Only lastExpandedFragmentIndex values are kept, not the Octopuses themselves.
         */
        private final int[] indices;

        FilteredFragments(Collection<Octopus> octopuses) {
            // Octopuses without a last expanded index are skipped, and a repeated index is kept
            // once in first-seen order. For example, indices 4, null, 2, 4 give [4, 2], and an
            // empty collection gives an empty array.
            indices = octopuses.stream()
                               .map(Octopus::getLastExpandedFragmentIndex)
                               .filter(Objects::nonNull)
                               .mapToInt(Integer::intValue)
                               .distinct()
                               .toArray();
        }

        IntStream stream() {
            return Arrays.stream(indices);
        }
    }

    /**
     * Match atoms only when their optional substitution status is the same.
     */
    private static class OptSubComparator extends MolComparator {
        public boolean compareAtoms(int index1, int index2) {
            int qa = getOrigQueryAtom(index1);
            int ta = getOrigTargetAtom(index2);
            // When either atom has a negative original index, this comparator accepts the pair and
            // leaves the decision to the rest of the search.
            if (qa >= 0 && ta >= 0) {
                boolean qOptSub = MarkushMatcherUtils.isOptionallySubstituted(query.getAtom(qa));
                boolean tOptSub = MarkushMatcherUtils.isOptionallySubstituted(target.getAtom(ta));
                return qOptSub == tOptSub;
            }
            return true;
        }
    }
}
