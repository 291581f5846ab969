package com.beldetia.util.mol;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * It removes duplicates from a list of molecules and can be used as a filter predicate too.
 * <p>
 * It can be used on its own without streams:
 * {@code List<Molecule> uniqueMols = DuplicateFilter.filter(molecules);}
 * </p>
 */
public final class DuplicateFilter implements Predicate<Molecule>, MolFilter {
    /**
     * The set decides uniqueness, and the list keeps accepted molecules in acceptance order. The
     * concurrent set and the synchronized list add let add run on several threads.
     */
    private final boolean standardize;
    private final List<Molecule> list;
    private final Set<EqMolecule> set;

    /**
     * Removes the duplicates, keeping the order of molecules.
     *
     * @param molecules list of molecules
     * @return filtered {@code molecules} list
     */
    public static List<Molecule> filter(Collection<? extends Molecule> molecules) {
        return filter(molecules, true);
    }

    public static List<Molecule> filter(Collection<? extends Molecule> molecules, boolean standardize) {
        // Keeps the first of each group of duplicates and preserves input order.
        return filter(molecules.stream(), new HashSet<>(), standardize);
    }

    public static List<Molecule> parallelFilter(Collection<? extends Molecule> molecules) {
        return parallelFilter(molecules, true);
    }

    public static List<Molecule> parallelFilter(Collection<? extends Molecule> molecules, boolean standardize) {
        // The output keeps input order. When duplicates are tested at the same time, which one is
        // kept can vary between runs.
        return filter(molecules.parallelStream(), ConcurrentHashMap.newKeySet(), standardize);
    }

    private static List<Molecule> filter(Stream<? extends Molecule> molecules,
                                         Set<EqMolecule> set,
                                         boolean standardize) {
        return molecules.filter(mol -> set.add(new EqMolecule(mol, standardize))).collect(Collectors.toList());
    }

    public DuplicateFilter() {
        this(true);
    }

    public DuplicateFilter(boolean standardize) {
        this.standardize = standardize;
        list = new ArrayList<>();
        set = ConcurrentHashMap.newKeySet();
    }

    public boolean add(Molecule mol) {
        Objects.requireNonNull(mol);
        // Only the first molecule of each equivalence class returns true and is listed. A null
        // molecule throws NullPointerException.
        if (set.add(new EqMolecule(mol, standardize))) {
            synchronized (list) {
                list.add(mol);
            }
            return true;
        }

        return false;
    }

    /**
     * @param molecules molecules to add
     * @return the number of molecules newly added to the filter
     */
    public int addAll(Collection<? extends Molecule> molecules) {
        Objects.requireNonNull(molecules);
        // Every molecule goes through add, so counting also records them in the filter.
        return (int)molecules.stream()
                             .filter(this::add)
                             .count();
    }

    // MolFilter

    public boolean accept(Molecule mol) {
        // Accepting records the molecule, so a later equivalent molecule returns false.
        return add(mol);
    }

    // Predicate

    @Override
    public boolean test(Molecule mol) {
        return add(mol);
    }

    /**
     * @return unmodifiable list of unique molecules
     */
    public List<Molecule> getMolecules() {
        // A copy taken under the list lock, so later additions do not show through it.
        synchronized (list) {
            return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }
}
