package com.beldetia.util.mol;

import beldetia.struc.Molecule;

import java.util.Objects;

/**
 * {@code Molecule} wrapper/holder for equivalency checking and hashCode calculation.
 */
public class EqMolecule {
    private final Molecule mol;
    private Molecule stdMol;

    private Integer hashCode = null;

    public EqMolecule(Molecule mol) {
        this(mol, true);
    }

    public EqMolecule(Molecule mol, boolean standardize) {
        Objects.requireNonNull(mol);
        // The molecule is held by reference, not copied. Editing it after hashing or
        // standardization leaves the cached values stale.
        this.mol = mol;
        // Without standardization, the original molecule is used as is for hashing and comparison.
        stdMol = standardize ? null : mol; // standardized later on demand
    }

    /**
     * Returns the molecule originally set to this {@code EqMolecule}.
     *
     * @return the molecule originally set to this {@code EqMolecule}
     */
    public Molecule getMol() {
        return mol;
    }

    /**
     * Returns the standardized molecule for equivalency checking.
     *
     * @return the standardized molecule
     */
    public Molecule getStandardizedMol() {
        if (stdMol == null) {
            stdMol = MoleculeHasher.standardize(mol);
        }

        return stdMol;
    }

    @Override
    public int hashCode() {
        if (hashCode == null) {
            hashCode = new MoleculeHasher(false).hashCode(getStandardizedMol());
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

        EqMolecule other = (EqMolecule)obj;
        // Both sides are already standardized, so the checker skips standardizing again.
        return DuplicateChecker.areDuplicates(getStandardizedMol(), other.getStandardizedMol(), false);
    }
}
