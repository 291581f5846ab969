package com.beldetia.markush.search;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.MoleculeHasher;
import com.beldetia.search.SimpleSearcher;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * A class containing data about a matching Markush structure which is being
 * expanded.
 */
class Octopus {

	/**
	 * One instance shared by all callers, wrapping an empty molecule, not partial, with no R-group
	 * counts.
	 */
	static final Octopus EMPTY = new Octopus(new Molecule());
	/**
	 * Fragment index -1, outside the range of real fragment indices.
	 */
	static final int EMPTY_FRAGMENT = -1;

	private final Molecule mol;

	private boolean partial;


	/**
	 * Bond flag bits 12 to 15 hold the reaction role; the mask 0xf000 in markRatomBonds covers
	 * exactly these bits.
	 */
	private static final int BOND_REACTION_ROLE_FLAGS_OFFSET = 12;

	private static final Logger logger = Logger.getLogger(Octopus.class.getName());

	/**
	 * Number of occurrences of each R-group in the matching Markush.
	 */
	private final Map<RgroupInContext, Integer> rgroupOccurrences;

	private final Map<String, FilteredFragments> filteredFragmentsMap;

	/**
	 * Null until a fragment has been expanded; FilteredFragments ignores octopuses whose index is
	 * null.
	 */
	private Integer lastExpandedFragmentIndex;

	/**
	 * Creates an Octopus from a new molecule.
	 */
	Octopus(Molecule mol) {
		this(mol, false,
				Collections.emptyMap(),
				Collections.emptyMap(), null);
	}

	/**
	 * Internal constructor.
	 */
	private Octopus(Molecule mol, boolean partial,
					Map<RgroupInContext, Integer> rgroupOccurrences,
					Map<String, FilteredFragments> filteredFragmentsMap,
					Integer lastExpandedFragmentIndex) {
		this.mol = mol;
		this.partial = partial;
		// Both maps are copied, so a clone can add counts or filtered fragments without changing
		// the source Octopus.
		this.rgroupOccurrences = new HashMap<>(rgroupOccurrences);
		this.filteredFragmentsMap = new HashMap<>(filteredFragmentsMap);
		this.lastExpandedFragmentIndex = lastExpandedFragmentIndex;
	}

	/**
	 * Gets the molecule of the Octopus.
	 *
	 * @return a molecule which is possibly a part of bigger Markush structure.
	 */
	Molecule getMol() {
		return mol;
	}

	/**
	 * Returns <code>true</code> if this Octopus represents a complete chemical
	 * structure.
	 */
	boolean isComplete() {
		return !partial;
	}

	/**
	 * Returns <code>true</code> if this Octopus represents a partial chemical
	 * structure.
	 */
	boolean isPartial() {
		return partial;
	}

	void setPartial() {
		partial = true;
		// The partial flag is part of the hash, and the cached hash is otherwise only refreshed
		// when the molecule changes.
		hashCode = null;
	}

	/**
	 * Returns true if this Octopus cannot be further expanded by replacing
	 * R-atoms with fragments, false otherwise.
	 */
	boolean isTerminal() {
		return !MoleculeUtils.containsRatom(getMol());
	}

	/**
	 * @return number of occurrences of each R-group in the matching Markush.
	 */
	Map<RgroupInContext, Integer> getRgroupOccurrences() {
		return rgroupOccurrences;
	}

	void addRgroupOccurrence(RgroupInContext rgroupInContext,
							 int countIncrement) {
		// A missing key counts from 0, so adding 2 to an absent R-group stores 2.
		rgroupOccurrences.compute(rgroupInContext,
				(key, value) -> (value != null ? value : 0) + countIncrement);
	}

	FilteredFragments getFilteredFragments(String ratomId) {
		return filteredFragmentsMap.get(ratomId);
	}

	void storeFilteredFragments(String ratomId,
			Collection<Octopus> childOctopuses) {
		// Replaces any earlier entry for the same R-atom id.
		filteredFragmentsMap.put(ratomId,
				new FilteredFragments(childOctopuses));
	}

	Integer getLastExpandedFragmentIndex() {
		return lastExpandedFragmentIndex;
	}

	void setLastExpandedFragmentIndex(int fragmentIndex) {
		this.lastExpandedFragmentIndex = fragmentIndex;
	}

	@Override
	public Octopus clone() {
		// The molecule is deep-cloned, and the maps are copied by the private constructor.
		return clone(mol.clone());
	}

	Octopus clone(Molecule newMol) {
		return new Octopus(newMol, partial, rgroupOccurrences, filteredFragmentsMap, lastExpandedFragmentIndex);
	}

	private Integer hashCode = null;
	/**
	 * Both caches are keyed to the molecule's grinv change count, so an edit to the molecule
	 * invalidates them.
	 */
	private long changeCountForHashCode = -1;

	@Override
	public int hashCode() {
		if (hashCode == null || mol.getGrinvCC() != changeCountForHashCode) {
			MoleculeHasher hasher = new MoleculeHasher(false);
			// 1231 and 1237 are the values Boolean.hashCode uses, so a partial and a complete
			// Octopus over the same molecule hash differently.
			hashCode = hasher.hashCode(getConvertedMol()) + (partial ? 1231 : 1237);
			changeCountForHashCode = mol.getGrinvCC();
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		} else {
			Octopus other = (Octopus) obj;
			// The cheap flag check runs first and the substructure search second, so the search is
			// skipped for octopuses that differ in partiality.
			return partial == other.partial
					&& areDuplicates(getConvertedMol(), other.getConvertedMol())
					&& rgroupOccurrences.equals(other.rgroupOccurrences);
		}
	}

	private Molecule convertedMol = null;
	private long changeCountForConvertedMol = -1L;

	private Molecule getConvertedMol() {
		if (convertedMol == null || mol.getGrinvCC() != changeCountForConvertedMol) {
			this.convertedMol = convertMolForDuplicateChecking(mol);
			changeCountForConvertedMol = mol.getGrinvCC();
		}
		return convertedMol;
	}

	/*
	 * Returns a copy with the bonds of multiply attached R-atoms marked, or the
	 * molecule itself if there is no such R-atom.
	 */
	protected static Molecule convertMolForDuplicateChecking(Molecule mol) {
		// Without an R-atom having two or more bonds, the molecule itself is returned. Otherwise a
		// clone is marked, so the caller's bond flags are untouched.
		final boolean hasMultiRatoms = mol.atoms().stream()
				.anyMatch(Octopus::isRatomWithMultipleBonds);
		if (hasMultiRatoms) {
			final Molecule newMol = mol.clone();
			newMol.atoms().stream()
					.filter(Octopus::isRatomWithMultipleBonds)
					.forEach(Octopus::markRatomBonds);
			return newMol;
		} else {
			return mol;
		}
	}

	private static boolean isRatomWithMultipleBonds(MolAtom atom) {
		return atom.getAtno() == MolAtom.RGROUP && atom.getBondCount() > 1;
	}

	/**
	 * When comparing Markush molecules, it is necessary that we mark those bonds
	 * of an attachment point, which are different (positioned differently on the
	 * (Markush) atom).
	 */
	private static void markRatomBonds(MolAtom atom) {
		// Starts at 1, so the first bond keeps its flags. Bond i gets i in bits 12 to 15; for
		// example, i = 3 gives 0x3000.
		for (int i = 1; i < atom.getBondCount(); i++) {
			MolBond b = atom.getBond(i);
			int dummyReactionRole = i << BOND_REACTION_ROLE_FLAGS_OFFSET;
			// The old role bits are cleared before the OR so that they do not mix with the new
			// value.
			b.setFlags((b.getFlags() & ~0xf000) | dummyReactionRole);
		}
	}

	private static boolean areDuplicates(Molecule mol1, Molecule mol2) {
		// Also covers the case where both sides are the same unconverted molecule.
		if (mol1 == mol2) {
			return true;
		} else {
			final MolSearchOptions options = new MolSearchOptions(5);
			options.setImplicitHMatching(2);
			// Besides the search options, atoms must agree on optional substitution to count as
			// duplicates.
			options.addUserComparator(new OptSubComparator());
			try {
				final SimpleSearcher searcher = new BaseMolSearch(options);
				// The check is one-way: mol1 is the query and mol2 is the target.
				searcher.setQuery(mol1);
				searcher.setTarget(mol2);
				return searcher.isMatching();
			} catch (SearchException e) {
				// A search failure is logged at FINE and treated as not duplicate.
				logger.log(Level.FINE, e.getMessage(), e);
				return false;
			}
		}
	}

	static class FilteredFragments {

		private final int[] indices;

		FilteredFragments(Collection<Octopus> octopuses) {
			// Null indices are dropped and duplicates removed, keeping first-seen order; for
			// example, 2, null, 5, 2 gives [2, 5].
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

	private static class OptSubComparator
		extends MolComparator {

		@Override
		public boolean compareAtoms(int index1, int index2) {
			int qa = getOrigQueryAtom(index1);
			int ta = getOrigTargetAtom(index2);
			// Atoms with no original index always match. Otherwise both must be optionally
			// substituted, or neither.
			if (qa >= 0 && ta >= 0) {
				final boolean qOptSub = MarkushMatcherUtils.isOptionallySubstituted(query.getAtom(qa));
				final boolean tOptSub = MarkushMatcherUtils.isOptionallySubstituted(target.getAtom(ta));
				return qOptSub == tOptSub;
			} else {
				return true;
			}
		}
	}

}
