package com.beldetia.search;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.search.util.EcfpHashCalculator;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Stupid-simple molecule hash code calculator for fast stucture duplication
 * check. It is good enough if there are no value hot collisions (i.e. many
 * molecules collide in one hash value). It supports molecules, reaction and
 * Markush structures.
 * <p>
 * Hash code for reactions are not well tested. Regarding mapping: mapping
 * number is not supported and taken into account, but mapping is supported by
 * means of EcfpHashCalculator.
 *
 * @see EcfpHashCalculator
 *
 */
public final class MoleculeHasher {

    private static final int DEFAULT_MAX_RADIUS = 8;

    private final boolean standardize;
    private final int maxRadius;
    /**
     * Set only through ignoreRgroupIds(), and it affects hashes computed after that call.
     */
    private boolean ignoreRgroupIds = false;

    /**
     * Molecules are standardized by default.
     */
    public MoleculeHasher() {
        this(true, DEFAULT_MAX_RADIUS);
    }

    /**
     * Create a hasher with the default max radius.
     *
     * @param standardize
     */
    public MoleculeHasher(boolean standardize) {
        this(standardize, DEFAULT_MAX_RADIUS);
    }

    /**
     * Create a hasher.
     *
     * @param standardize
     * @param maxRadius
     *            max radius for ecfp hash codes
     */
    public MoleculeHasher(boolean standardize, int maxRadius) {
        this.standardize = standardize;
        this.maxRadius = maxRadius;
    }

    /**
     * Expands graph sgroups, makes hydrogens implicit and aromatize molecule.
     *
     * @param mol
     * @return the standardized molecule
     */
    public static Molecule standardize(Molecule mol) {
        // Working on a clone leaves the caller's molecule unchanged.
        Molecule stdMol = mol.clone();
        stdMol.aromatize();
        Hydrogenize.convertExplicitHToImplicit(stdMol);
        expandSgroups(stdMol);
        return stdMol;
    }

    private static void expandSgroups(Molecule mol) {
        mol.setGUIContracted(true);
        mol.expandSgroups();
    }

    static boolean isMarkush(Molecule mol) {
        // An RgMolecule with no R-groups is hashed and compared as a plain molecule.
        return mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0;
    }

    /**
     * Ignore R-group ids of attachment points and Markush structures.
     */
    public void ignoreRgroupIds() {
        ignoreRgroupIds = true;
    }

    /**
     * If hydrogens are implicit or explicit, the hash code is the same. Atom
     * mapping numbers are ignored too.
     *
     * @param mol
     *            must be standardized, when standardized parameter is false
     * @return the standardized molecule hash code
     */
    public int hashCode(Molecule mol) {
        // With standardize false, the caller must pass an already standardized molecule.
        Molecule stdMol = standardize ? standardize(mol) : mol;
        if (isMarkush(stdMol)) {
            return markushHashCode((RgMolecule) stdMol);
        }
        if (stdMol instanceof RxnMolecule) {
            return reactionHashCode((RxnMolecule) stdMol);
        }
        return molHashCode(stdMol);
    }

    private int molHashCode(Molecule mol) {
        // Sgroup info is left out of the atom codes here because sgroups get their own hash codes
        // below.
        int[] extAtomHashCodes = extendedAtomHashCodes(mol, false);
        // This must run before addSorted, which sorts extAtomHashCodes in place. sgroupHashCodes
        // looks codes up by atom index.
        int[] sgroupHashCodes = sgroupHashCodes(mol, extAtomHashCodes);
        Hasher hasher = new Hasher();
        hasher.addSorted(extAtomHashCodes);
        hasher.addSorted(sgroupHashCodes);
        return hasher.hashCode;
    }

    private int markushHashCode(RgMolecule markush) {
        Hasher hasher = new Hasher();
        // The root hash goes first, then the sorted R-group member hashes, then the sorted bridge
        // hashes. This fixed section order keeps the sections from being interchangeable.
        hasher.add(molHashCode(markush.getRoot()));
        // rgroups
        IntVector rgroupHash = new IntVector();
        for (int i = 0; i < markush.getRgroupCount(); i++) {
            int rgId = ignoreRgroupIds ? 0 : markush.getRgroupId(i);
            int count = markush.getRgroupMemberCount(i);
            for (int j = 0; j < count; j++) {
                int h = molHashCode(markush.getRgroupMember(i, j));
                // Each member hash is combined with its R-group id (unless ids are ignored), so the
                // same member under another id hashes differently. Sorting makes member order irrelevant.
                rgroupHash.add(Hasher.addHash(rgId, h));
            }
        }
        hasher.addSorted(rgroupHash.toArray());
        // bridge bonds
        IntVector bridgeHash = new IntVector();
        for (RgroupBridgeId bridgeId : markush.getRgroupBridgeIds()) {
            bridgeHash.add(Hasher.addHash(bridgeId.hashCode(),
                    ignoreRgroupIds ? 0 : markush.getRgroupId(bridgeId)));
        }
        hasher.addSorted(bridgeHash.toArray());
        return hasher.hashCode;
    }

    private int reactionHashCode(RxnMolecule mol) {
        Hasher hasher = new Hasher();
        // reactants
        IntVector reactantHash = new IntVector();
        // Reactants, products and agents are each sorted separately. Order within a role does not
        // matter, but moving a molecule to another role changes the hash.
        for (Molecule m : mol.getReactants()) {
            reactantHash.add(molHashCode(m));
        }
        hasher.addSorted(reactantHash.toArray());
        // products
        IntVector productHash = new IntVector();
        for (Molecule m : mol.getProducts()) {
            productHash.add(molHashCode(m));
        }
        hasher.addSorted(productHash.toArray());
        // agents
        IntVector agentHash = new IntVector();
        for (Molecule m : mol.getAgents()) {
            agentHash.add(molHashCode(m));
        }
        hasher.addSorted(agentHash.toArray());
        return hasher.hashCode;
    }

    /**
     * If sgroupInfo is true, sgroup descriptions are added to atom hash code.
     *
     * @param mol
     *            must be standardized, when standardized parameter is false
     * @param includeSgroupInfo
     *            sgroup type and contracted members are taken into account for
     *            sgroup and member hash codes
     * @return the extended atom hash codes of the standardized molecule
     * @see EcfpHashCalculator
     */
    public int[] calculateExtendedAtomHashCodes(Molecule mol, boolean includeSgroupInfo) {
        Molecule stdMol = standardize ? standardize(mol) : mol;
        return extendedAtomHashCodes(stdMol, includeSgroupInfo);
    }

    private int[] extendedAtomHashCodes(Molecule mol, boolean includeSgroupInfo) {
        // The radius is capped by both the atom count minus one and maxRadius, and it is never
        // negative. For example, 3 atoms give radius 2, 20 atoms with the default give 8, and 0
        // atoms give 0.
        int radius = Math.min(Math.max(0, mol.getAtomCount() - 1), maxRadius);
        int[] atomHashCodes = atomHashCodes(mol, includeSgroupInfo);
        int[] bondHashCodes = bondHashCodes(mol);
        return EcfpHashCalculator.calculateExtendedAtomHashCodes(mol,
                atomHashCodes, bondHashCodes, radius);
    }

    private int[] atomHashCodes(Molecule mol, boolean includeSgroupInfo) {
        int[] hashCodes = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            hashCodes[i] = hashCode(mol.getAtom(i));
        }
        if (includeSgroupInfo) {
            for (Sgroup sgroup : mol.getSgroupArray()) {
                if (isSupportedSgroup(sgroup)) {
                    addSgroupInfoToAtomHashCodes(mol, sgroup, hashCodes);
                }
            }
        }
        return hashCodes;
    }

    private static void addSgroupInfoToAtomHashCodes(Molecule mol, Sgroup sgroup, int[] hashCodes) {
        int sgroupHashCode = sgroupHashCodeWithoutAtoms(sgroup);
        for (MolAtom atom : sgroup.getAtomArray()) {
            int i = mol.indexOf(atom);
            // if atom is contracted in several sgroups,
            // its original hash code should change depending on the sgroup
            hashCodes[i] = 31 * hashCodes[i] + sgroupHashCode;
        }
    }

    private int[] bondHashCodes(Molecule mol) {
        int[] hashCodes = new int[mol.getBondCount()];
        for (int j = 0; j < mol.getBondCount(); j++) {
            hashCodes[j] = hashCode(mol.getBond(j));
        }
        return hashCodes;
    }

    private int[] sgroupHashCodes(Molecule mol, int[] atomHashCodes) {
        // Shortcut: with no sgroups, the result is an empty array.
        if (mol.getSgroupCount() == 0) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        IntVector hashCodes = new IntVector();
        for (Sgroup sgroup : mol.getSgroupArray()) {
            if (isSupportedSgroup(sgroup)) {
                hashCodes.add(sgroupHashCode(mol, sgroup, atomHashCodes));
            }
        }
        return hashCodes.toArray();
    }

    private static boolean isSupportedSgroup(Sgroup sgroup) {
        return sgroup instanceof MulticenterSgroup
                || sgroup instanceof RepeatingUnitSgroup
                || sgroup instanceof MultipleSgroup;
    }

    public int hashCode(MolAtom atom) {
        Hasher hasher = new Hasher();
        // atom properties
        int atno = atom.getAtno();
        hasher.add(atno);
        hasher.add(atom.getCharge());
        hasher.add(atom.getMassno());
        hasher.add(atom.getRadicalCount());
        // r-group
        if (atno == MolAtom.RGROUP && !ignoreRgroupIds) {
            hasher.add(atom.getRgroup());
        }
        // r-group attachment point
        if (atno == 138) {
            hasher.add(atom.getRgroupAttachmentPointOrder());
        }
        // alias for pseudo atoms
        if (atno == MolAtom.PSEUDO) {
            // Lowercasing with a fixed locale makes alias case irrelevant and keeps the hash
            // independent of the default locale.
            hasher.add(atom.getAliasstr().toLowerCase(Locale.ENGLISH));
        }
        // atom list
        if (atno == MolAtom.LIST || atno == 129) {
            hasher.addSorted(atom.getList());
        }
        // repetition bounds of link nodes
        if (atom.isLinkNode()) {
            hasher.add(atom.getMinRepetitions());
            hasher.add(atom.getMaxRepetitions());
        }
        // valence
        hasher.add(atom.getValenceProp());
        // query properties
        if (atom.hasQProps()) {
            // property names and values does not mean anything for the user,
            // so calculate order invariant hash code
            int propHash = 0;
            for (String qPropName : atom.getQPropNameSet()) {
                // A sum of XORs is independent of the set's iteration order. For example,
                // properties p and q give the same total in either order.
                propHash += qPropName.hashCode() ^ atom.getQPropAsInt(qPropName);
            }
            hasher.add(propHash);
        }
        // query string
        hasher.add(atom.getQueryString());
        
        // order invariant hash code of the homology properties
        int homologyPropHash = 0;
       
        for (String propName : atom.propertyKeySet()) {
            if(ArrayUtils.contains(HomologyPropertyTypes.getAllReservedPropertyNames(),propName)) {
              Object value = atom.getProperty(propName);
              if(value != null) {
                  // Null values are skipped, and the sum keeps the result order-independent.
                  homologyPropHash += propName.hashCode() ^ value.hashCode();
              }
            }
        }
        
        hasher.add(homologyPropHash);
        
        return hasher.hashCode;
    }

    public int hashCode(MolBond bond) {
        Hasher hasher = new Hasher();
        // bond properties
        hasher.add(bond.getType());
        // Only the masked flag bits take part, so the other flag bits never affect the hash.
        hasher.add(bond.getFlags() & 0xfc00);
        // query properties
        hasher.add(bond.getQuerystr());
        return hasher.hashCode;
    }

    /**
     * Add sgroup specific values.
     *
     * @param mol
     * @param sgroup
     * @param atomHashCodes
     * @return sgroup hash code
     */
    private static int sgroupHashCode(Molecule mol, Sgroup sgroup, int[] atomHashCodes) {
        Hasher hasher = new Hasher();
        hasher.add(sgroupHashCodeWithoutAtoms(sgroup));
        // sgroup hash code depends on the hash codes of the member atoms
        int atomHash = 0;
        for (MolAtom atom : sgroup.getAtomArray()) {
            // Summing member hashes makes the result independent of the sgroup's atom order.
            atomHash += atomHashCodes[mol.indexOf(atom)];
        }
        hasher.add(atomHash);
        // central atom of a multicenter group
        if (sgroup instanceof MulticenterSgroup) {
            MolAtom centralAtom = ((MulticenterSgroup) sgroup).getCentralAtom();
            hasher.add(atomHashCodes[mol.indexOf(centralAtom)]);
        }
        return hasher.hashCode;
    }

    /**
     * Add sgroup specific values without using the member atoms.
     *
     * @param sgroup
     * @return sgroup hash code without atom hash codes
     */
    private static int sgroupHashCodeWithoutAtoms(Sgroup sgroup) {
        Hasher hasher = new Hasher();
        hasher.add(sgroup.getSgroupType().ordinal());
        hasher.add(sgroup.getSubType());
        hasher.add(sgroup.getConnectivity());
        hasher.add(sgroup.getSubscript().toLowerCase(Locale.ENGLISH));
        hasher.add(sgroup.getSuperscript().toLowerCase(Locale.ENGLISH));
        return hasher.hashCode;
    }

    private static class Hasher {

        /**
         * Every Hasher starts from 0, and each added value is folded in order.
         */
        private int hashCode;

        private void add(int value) {
            hashCode = addHash(hashCode, value);
        }

        private void add(String str) {
            hashCode = addHash(hashCode, str == null ? 0 : str.hashCode());
        }

        /**
         * Sort the array for order invariance
         *
         * @param array
         */
        private void addSorted(int[] array) {
            // The caller's array is sorted in place, so any index-based use of it must come first.
            Arrays.sort(array);
            hashCode = addHash(hashCode, Arrays.hashCode(array));
        }

        private static int addHash(int hash, int value) {
            // Overflow wraps silently, which is acceptable for a hash. For example, addHash(0, 5)
            // = 5 and addHash(5, 7) = 162.
            return hash * 31 + value;
        }
    }

}
