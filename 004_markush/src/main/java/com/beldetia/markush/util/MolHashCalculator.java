/*
 * Computes one integer hash for a molecule so that structures meant to be identical get the same
 * code. Each atom and bond first gets its own code from its properties; EcfpCalculator then grows
 * neighbourhood codes around each atom, and these are collapsed, sorted and hashed. The
 * ignoreRGroupIds flag is state shared by all calls and only takes effect on atom codes computed
 * after it is set.
 */
package com.beldetia.markush.util;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.util.EcfpCalculator;

import java.util.Arrays;

/**
 * Hash code calculator based on molecular structure.
 * 
 * This class the same way computes hash codes for two structures which should be considered identical.
 */
public final class MolHashCalculator {
    /**
     * Once set, it stays set for the life of this calculator; nothing here resets it to false.
     */
    private boolean ignoreRGroupIds = false;

    /** Excludes the R-group ids of the atoms from the atom hash codes. */
    public void ignoreRGroupIds() {
        ignoreRGroupIds = true;
    }

    public int calculateHashCode(final Molecule mol) {
        // Integer division, so 5 atoms give radius 2 and a single atom gives radius 0.
        final int maxRadius = mol.getAtomCount() / 2;
        final int[] atomHashCodes = calculateAtomHashCodes(mol);
        final int[] bondHashCodes = calculateBondHashCodes(mol);
        //calculating basic fingerprints around every atom
        final int[][] ecfpHashCodes = EcfpCalculator.calculateHashCodes(mol, atomHashCodes, bondHashCodes, maxRadius);
        final int[] extendedHashCodes = new int[ecfpHashCodes.length];
        //calculating structure hash code from all of the previously calculated hash codes
        for (int i = 0; i < extendedHashCodes.length; i++) {
            // Collapses the per-radius codes of one atom into a single value.
            extendedHashCodes[i] = Arrays.hashCode(ecfpHashCodes[i]);
        }
        // Sorting makes the result independent of atom numbering: the same atoms listed in another
        // order give the same sorted array and so the same hash.
        Arrays.sort(extendedHashCodes);
        return Arrays.hashCode(extendedHashCodes);
    }

    private int[] calculateAtomHashCodes(Molecule mol) {
        int[] atomHashCodes = new int[mol.getAtomCount()];
        // calculating atomwise fingerprints without ecfp
        for (int i = 0; i < mol.getAtomCount(); i++) {
            atomHashCodes[i] = calculateHashCode(mol.getAtom(i));
        }
        return atomHashCodes;
    }

    private int[] calculateBondHashCodes(Molecule mol) {
        int[] bondHashCodes = new int[mol.getBondCount()];
        // calculating bondwise fingerprints without ecfp
        for (int j = 0; j < mol.getBondCount(); j++) {
            bondHashCodes[j] = calculateHashCode(mol.getBond(j));
        }
        return bondHashCodes;
    }

    public int calculateHashCode(final MolAtom atom) {
        final IntVector data = new IntVector();
        data.add(atom.getAtno());
        data.add(atom.getCharge());
        data.add(atom.getMassno());
        data.add(atom.getFlags());
        data.add(Arrays.hashCode(atom.getList()));
        data.add(getStringHashCode(atom.getAliasstr()));
        data.add(getStringHashCode(atom.getSymbol()));
        if (!ignoreRGroupIds) {
            data.add(atom.getRgroup());
        }
        data.add(atom.getRgroupAttachmentPointOrder());
        data.add(atom.propertySet().hashCode());
        data.add(atom.getValenceProp());
        // The codes are summed, and addition is commutative, so the iteration order of the name
        // set does not change h.
        if (atom.hasQProps()) {
            int h = 0;
            for (String qPropName : atom.getQPropNameSet()) {
                h += qPropName.hashCode() ^ atom.getQPropAsInt(qPropName);
            }
            data.add(h);
        }
        data.add(getStringHashCode(atom.getQueryString()));
        if (atom.isLinkNode()) {
            data.add(atom.getMinRepetitions());
            data.add(atom.getMaxRepetitions());
            data.add(atom.getLinkNodeOuterAtom(0));
            data.add(atom.getLinkNodeOuterAtom(1));
        }
        // The list hash depends on both the order and the count of values, which is why the
        // optional entries keep a fixed position in the sequence.
        return data.asUnmodifiableList().hashCode();
    }

    public int calculateHashCode(final MolBond bond) {
        final IntVector data = new IntVector();
        data.add(getBondFlagsWithoutSetSeq(bond));
        data.add(bond.propertySet().hashCode());
        return data.asUnmodifiableList().hashCode();
    }

    private static int getBondFlagsWithoutSetSeq(MolBond bond) {
        // The mask clears bits 24 to 29 and keeps the top two bits and the low 24 bits, so bonds
        // that differ only in the cleared bits hash alike.
        return bond.getFlags() & 0xC0FFFFFF;
    }

    private static int getStringHashCode(String str) {
        // Null maps to 0, so a missing string hashes like any string whose own hash is 0.
        return str == null ? 0 : str.hashCode();
    }
}
