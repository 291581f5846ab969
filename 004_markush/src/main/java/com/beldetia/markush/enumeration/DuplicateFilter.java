/*
 * Rejects any molecule that is structurally equal to one already accepted, remembering each
 * accepted molecule in standardized form, grouped by hash. accept hashes a standardized copy and
 * runs the full duplicate test only against its hash group; memory persists across calls.
 */
package com.beldetia.markush.enumeration;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import com.beldetia.search.MoleculeHasher;
import com.beldetia.search.sss.SubstructureSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A MolFilter implementation that is used to remove duplicates during a Markush
 * enumeration.
 */
public final class DuplicateFilter implements MolFilter {

    /**
     * Molecules with equal hashes share a list, and areDuplicates separates them, so different
     * structures that collide are both kept.
     */
    private final HashMap<Integer, List<Molecule>> molecules
        = new HashMap<Integer, List<Molecule>>();

    private final MoleculeHasher hasher = new MoleculeHasher();

    @Override
    public boolean accept(final Molecule mol) {
        // Standardizing first lets aromaticity and explicit hydrogens not hide duplicates.
        final Molecule stdMol = standardize(mol);
        final int molHash = hasher.hashCode(stdMol);
        if (molecules.containsKey(molHash)) {
            for (Molecule otherMol : molecules.get(molHash)) {
                if (SubstructureSearch.areDuplicates(stdMol, otherMol)) {
                    return false;
                }
            }
            molecules.get(molHash).add(stdMol);
        } else {
            final List<Molecule> molList = new ArrayList<Molecule>();
            molList.add(stdMol);
            molecules.put(molHash, molList);
        }
        return true;
    }

    private Molecule standardize(final Molecule mol) {
        // The clone keeps aromatization and hydrogen conversion off the caller's molecule.
        final Molecule stdMol = mol.clone();
        stdMol.aromatize();
        Hydrogenize.convertExplicitHToImplicit(stdMol);
        return stdMol;
    }
}
