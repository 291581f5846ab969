package com.beldetia.search;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class calculates hash code for each molecule that is added. The
 * molecules with hash codes already in the filter are rejected.
 *
 */
public final class DuplicateFilter implements Predicate<Molecule>, MolFilter {

    private final boolean standardize;
    private final List<Molecule> list;
    /**
     * The set decides acceptance, and the list keeps the accepted molecules.
     */
    private final Set<EqMolecule> set;

    /**
     * Utility method to filter a collection. Uses standardized molecule.
     *
     * @param molecules
     * @return the filtered collection
     */
    public static List<Molecule> filter(Collection<? extends Molecule> molecules) {
        return filter(molecules.stream(), true);
    }

    /**
     * Utility method to filter a collection.
     *
     * @param molecules
     * @param standardize
     * @return the filtered collection
     */
    public static List<Molecule> filter(Collection<? extends Molecule> molecules, boolean standardize) {
        return filter(molecules.stream(), standardize);
    }

    /**
     * Utility method to filter a collection in parallel. Uses standardized
     * molecule.
     *
     * @param molecules
     * @return the filtered collection
     */
    public static List<Molecule> parallelFilter(Collection<? extends Molecule> molecules) {
        return filter(molecules.parallelStream(), true);
    }

    /**
     * Utility method to filter a collection in parallel.
     *
     * @param molecules
     * @param standardize
     * @return the filtered collection
     */
    public static List<Molecule> parallelFilter(Collection<? extends Molecule> molecules, boolean standardize) {
        return filter(molecules.parallelStream(), standardize);
    }

    private static List<Molecule> filter(Stream<? extends Molecule> molecules, boolean standardize) {
        // A concurrent key set lets parallel streams add from several threads. The first equal
        // molecule to reach the set is kept. In a parallel stream, which of two duplicates wins
        // depends on timing.
        Set<EqMolecule> set = ConcurrentHashMap.newKeySet();
        return molecules
                .filter(mol -> set.add(new EqMolecule(mol, standardize)))
                .collect(Collectors.toList());
    }

    /**
     * Molecules are standardized by default.
     */
    public DuplicateFilter() {
        this(true);
    }

    /**
     * Create a new filter.
     *
     * @param standardize
     */
    public DuplicateFilter(boolean standardize) {
        this.standardize = standardize;
        this.list = new ArrayList<>();
        this.set = ConcurrentHashMap.newKeySet();
    }

    /**
     * Adds a molecule to the list of molecules.
     *
     * @param mol
     * @return true if the molecule is added, false if it is rejected
     */
    public boolean add(Molecule mol) {
        // Null is rejected with NullPointerException before any hashing.
        Preconditions.checkNotNull(mol);
        // Adding to the set is the atomic accept-or-reject decision. The list append happens
        // afterwards, so across threads the list order can differ from the call order.
        if (set.add(new EqMolecule(mol, standardize))) {
            // ArrayList is not thread-safe, so appends are serialized on the list itself.
            synchronized (list) {
                list.add(mol);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a collection of molecules to the list of molecules.
     *
     * @param molecules
     * @return the number of added molecules
     */
    public int addAll(Collection<? extends Molecule> molecules) {
        Preconditions.checkNotNull(molecules);
        // Every element goes through add, so duplicates within the collection and against earlier
        // additions are both rejected. The result counts only accepted molecules.
        return (int) molecules.stream()
                .filter(this::add)
                .count();
    }

    @Override
    public boolean accept(Molecule mol) {
        // Accepting also records the molecule, so a second call with an equal molecule returns
        // false.
        return add(mol);
    }

    @Override
    public boolean test(Molecule mol) {
        // Like accept, testing records the molecule as a side effect.
        return add(mol);
    }

    /**
     * Returns an unmodifiable list of molecules added to this filter.
     *
     * @return the list of molecules added to this filter
     */
    public List<Molecule> getMolecules() {
        // This is a copy taken under the list lock, so later additions do not show through it.
        synchronized (list) {
            return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

}
