package com.beldetia.search;

import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

/**
 * Wraps a molecule for collection usage, where the equals() and hashCode() method
 * is based on the standardized molecule. Standardized molecule is computed only if it is needed.
 * <p>
 * NOTE: molecule is not cloned
 *
 */
public class EqMolecule {

    private final Molecule mol;
    /**
     * Null means "not computed yet". When standardize is false this is the input itself, so equals
     * and hashCode use the molecule as given.
     */
    private Molecule stdMol = null;
    /**
     * The hash is cached after the first call. Because the molecule is not cloned, it must not
     * change while the wrapper sits in a hash-based collection.
     */
    private Integer hashCode = null;

    /**
     * Molecule is standardized before use in equals() and hashCode().
     *
     * @param mol
     */
    public EqMolecule(Molecule mol) {
        this(mol, true);
    }

    /**
     * Initialize using the specified molecule.
     * <p>
     * NOTE: molecule is not cloned
     *
     * @param mol
     * @param standardize
     *            if true, molecule is standardized before use in equals().
     */
    public EqMolecule(Molecule mol, boolean standardize) {
        Preconditions.checkNotNull(mol);
        this.mol = mol;
        this.stdMol = standardize ? null : mol;
    }

    /**
     * @return the molecule
     */
    public Molecule getMol() {
        return mol;
    }

    /**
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
            // The molecule is already standardized here, so the hasher is told not to standardize
            // it again.
            MoleculeHasher hasher = new MoleculeHasher(false);
            hashCode = hasher.hashCode(getStandardizedMol());
        }
        return hashCode;
    }

    /**
     * The molecules are equal, when DuplicateChecker.areDuplicates(mol1, mol2,
     * false) returns true
     *
     * @param obj
     * @return the molecules are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EqMolecule other = (EqMolecule) obj;
        // Passing false avoids a second standardization. Equality and hashCode both work on the
        // same standardized form, which keeps them consistent.
        return DuplicateChecker.areDuplicates(getStandardizedMol(), other.getStandardizedMol(),
                false);
    }

}
