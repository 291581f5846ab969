package com.beldetia.util.mol;

import beldetia.struc.Molecule;

import com.beldetia.util.serialization.MoleculeSerializer;

import java.util.Objects;

/**
 * Efficient {@code Molecule} holder.
 */
public class CompactMolecule {
    private final byte[] molData;
    private final Molecule mol;
    private final boolean standardize;

    private Integer hashCode = null;

    public CompactMolecule(Molecule mol) {
        this(mol, true);
    }

    public CompactMolecule(Molecule mol, boolean standardize) {
        Objects.requireNonNull(mol);
        // Serialized bytes are kept, and a cloned molecule only when serialization throws. Either
        // way, later edits to the caller's molecule do not reach this holder.
        molData = serialize(mol);
        this.mol = molData != null ? null : mol.clone();
        this.standardize = standardize;
    }

    private static byte[] serialize(Molecule mol) {
        try {
            return MoleculeSerializer.writeMol(mol);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a molecule representing the internally stored molecule.
     * There can be no guarantee that the returned object is the same instance
     * that was set to this {@code CompactMolecule}.
     *
     * @return a molecule representing the internally stored molecule.
     */
    public Molecule getMol() {
        // When bytes are held, each call reads them again, so edits to a returned molecule are not
        // kept.
        return mol != null ? mol : MoleculeSerializer.readMol(molData);
    }

    /**
     * Returns the standardized molecule for equivalency checking.
     * @return the standardized molecule
     */
    public Molecule getStandardizedMol() {
        // Standardization runs again on every call. Only the hash is cached.
        return standardize ? MoleculeHasher.standardize(getMol()) : getMol();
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

        CompactMolecule other = (CompactMolecule) obj;
        // Both sides are already standardized here, so the checker is told not to standardize
        // again.
        return DuplicateChecker.areDuplicates(getStandardizedMol(), other.getStandardizedMol(), false);
    }
}
