package com.beldetia.util.mol;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.struc.CIPStereoDescriptorIface;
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
import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;

/**
 * {@link Molecule} hasher that is sensitive to all aspects of molecular
 * structure and properties that distinguish molecules in substructure search.
 */
public class MoleculeHasher {
    /**
     * Used when no radius is given; the effective radius is also capped by atom count minus one.
     */
    private static final int DEFAULT_MAX_RADIUS = 8;

    private final boolean standardize;
    private final int maxRadius;

    /**
     * These flags can only be switched on, and they change every later hash from this instance, so
     * set them before hashing anything.
     */
    private boolean ignoreRgroupIds = false;
    private boolean useTetrahedralSteroInfo = false;

    public MoleculeHasher() {
        this(true, DEFAULT_MAX_RADIUS);
    }

    public MoleculeHasher(boolean standardize) {
        this(standardize, DEFAULT_MAX_RADIUS);
    }

    public MoleculeHasher(boolean standardize, int maxRadius) {
        this.standardize = standardize;
        this.maxRadius = maxRadius;
    }

    /**
     * Standardizes {@code mol} for hash code calculation
     * Standardization is applied automatically to {@link Molecule}s passed
     * by the client to the {@link #hashCode(Molecule)} method.
     * <p>
     * The following standardization procedure is performed:
     * <ol>
     *   <li>Valence check is performed.
     *   <li>Aromatization is performed.
     *   <li>Explicit hydrogens are converted to implicit.
     *   <li>S-groups are expanded. This is necessary so that the hash code
     *   calculation algorithm can use all information.
     * </ol>
     *
     * @param mol Molecule to standardize; it is cloned and left unchanged.
     * @return Standardized molecule ready to be used with
     * {@link #hashCode(Molecule)} methods.
     */
    public static Molecule standardize(Molecule mol) {
        // Works on a clone, so the caller's molecule keeps its explicit hydrogens, S-groups and
        // aromaticity.
        Molecule stdMol = mol.clone();
        stdMol.valenceCheck();
        stdMol.aromatize();
        Hydrogenize.convertExplicitHToImplicit(stdMol);
        expandSgroups(stdMol);
        return stdMol;
    }

    private static void expandSgroups(Molecule mol) {
        mol.setGUIContracted(true);
        mol.expandSgroups();
    }

    /**
     * An RgMolecule with no R-groups is hashed as a plain molecule.
     */
    static boolean isMarkush(Molecule mol) {
        return mol instanceof RgMolecule && ((RgMolecule)mol).getRgroupCount() > 0;
    }

    /**
     * If called, this hasher ignores R-group number attributes. R-atoms that
     * differ only in their R-group numbers produce the same hash code.
     */
    public void ignoreRgroupIds() {
        ignoreRgroupIds = true;
    }

    /**
     * If called, the tetrahedral CIP stereo descriptors of the atoms
     * (R, S, r, s, unknown or wiggly) are included in the atom hash codes.
     */
    public void useTetrahedralSteroInfo() {
        useTetrahedralSteroInfo = true;
    }

    /**
     * Calculates the hash code of {@code mol}.
     *
     * @param mol Molecule to hash. If this hasher's constructor is initialized
     *        with standardization enabled (default), then {@code mol} will be
     *        standardized before hashing.
     * @return Hash code.
     * @see #standardize(Molecule)
     */
    public int hashCode(Molecule mol) {
        // Without standardization the molecule is hashed exactly as given, so equal structures
        // drawn differently can hash differently.
        Molecule stdMol = standardize ? standardize(mol) : mol;

        // Tested before the reaction check, so any molecule passing both tests takes the Markush
        // path.
        if (isMarkush(stdMol)) {
            return markushHashCode((RgMolecule)stdMol);
        }
        if (stdMol instanceof RxnMolecule) {
            return reactionHashCode((RxnMolecule)stdMol);
        }
        return molHashCode(stdMol);
    }

    private int molHashCode(Molecule mol) {
        // S-group data is left out of the atom codes here because sgroupHashCodes adds it as
        // separate entries.
        int[] extAtomHashCodes = extendedAtomHashCodes(mol, false);
        // Must run before addSorted below, which sorts extAtomHashCodes in place and breaks the
        // atom-index order this call reads.
        int[] sgroupHashCodes = sgroupHashCodes(mol, extAtomHashCodes);

        Hasher hasher = new Hasher();
        // Sorting makes the result independent of atom and S-group order; the two lists are added
        // as separate steps, so their codes never mix.
        hasher.addSorted(extAtomHashCodes);
        hasher.addSorted(sgroupHashCodes);
        return hasher.hashCode;
    }

    private int markushHashCode(RgMolecule markush) {
        Hasher hasher = new Hasher();
        // The root is added first and unsorted, so its position separates it from the R-group
        // members.
        hasher.add(molHashCode(markush.getRoot()));

        IntVector rgroupHash = new IntVector();
        for (int i = 0; i < markush.getRgroupCount(); ++i) {
            int rgId = ignoreRgroupIds ? 0 : markush.getRgroupId(i);
            int count = markush.getRgroupMemberCount(i);
            for (int j = 0; j < count; ++j) {
                int h = molHashCode(markush.getRgroupMember(i, j));
                // Pairs each member with its R-group id (unless ids are ignored), so the same member
                // under two ids gives two different values; sorting then hides group and member order.
                rgroupHash.add(Hasher.addHash(rgId, h));
            }
        }
        hasher.addSorted(rgroupHash.toArray());

        IntVector bridgeHash = new IntVector();
        for (RgroupBridgeId bridgeId : markush.getRgroupBridgeIds()) {
            bridgeHash.add(Hasher.addHash(bridgeId.hashCode(), ignoreRgroupIds ? 0 : markush.getRgroupId(bridgeId)));
        }
        hasher.addSorted(bridgeHash.toArray());

        return hasher.hashCode;
    }

    private int reactionHashCode(RxnMolecule mol) {
        Hasher hasher = new Hasher();

        // Reactants, products and agents are kept as three sorted lists, so order within a role is
        // ignored but moving a molecule to another role changes the hash.
        IntVector reactantHash = new IntVector();
        for (Molecule m : mol.getReactants()) {
            reactantHash.add(molHashCode(m));
        }
        hasher.addSorted(reactantHash.toArray());

        IntVector productHash = new IntVector();
        for (Molecule m : mol.getProducts()) {
            productHash.add(molHashCode(m));
        }
        hasher.addSorted(productHash.toArray());

        IntVector agentHash = new IntVector();
        for (Molecule m : mol.getAgents()) {
            agentHash.add(molHashCode(m));
        }
        hasher.addSorted(agentHash.toArray());

        return hasher.hashCode;
    }

    /**
     * Calculates the extended hash codes of the atoms of {@code mol}, using a
     * radius up to the maximum radius (8 by default), which can be overridden
     * at the creation of this object. The radius is also limited by the atom
     * count of the molecule.
     *
     * @param mol Molecule to hash. It is not standardized by this method.
     * @param includeSgroupInfo Whether or not to include RepeatingUnitSgroups,
     *        MulticenterSgroups and MultipleSgroups in the calculation.
     * @return Hash code array.
     * @throws IllegalStateException if this hasher was created with
     *         standardization enabled.
     * @see #hashCode(Molecule)
     */
    public int[] calculateExtendedAtomHashCodes(Molecule mol, boolean includeSgroupInfo) {
        // This method does not standardize, so hashers that promise standardization reject it
        // rather than return codes for an unstandardized molecule.
        if (standardize) {
            throw new IllegalStateException("This method cannot be used with automatic standardization.");
        }
        return extendedAtomHashCodes(mol, includeSgroupInfo);
    }

    private int[] extendedAtomHashCodes(Molecule mol, boolean includeSgroupInfo) {
        // Radius is atom count minus one, clamped to 0..maxRadius: 0 or 1 atom gives 0, 3 atoms
        // give 2, 20 atoms give 8 by default.
        int radius = Math.min(Math.max(0, mol.getAtomCount() - 1), maxRadius);
        int[] atomHashCodes = atomHashCodes(mol, includeSgroupInfo);
        int[] bondHashCodes = bondHashCodes(mol);
        return EcfpHashCalculator.calculateExtendedAtomHashCodes(mol, atomHashCodes, bondHashCodes,
                                                                 radius);
    }

    private int[] atomHashCodes(Molecule mol, boolean includeSgroupInfo) {
        int[] hashCodes = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            // Index i in the array matches atom index i; later steps look atoms up through
            // mol.indexOf.
            hashCodes[i] = hashCode(mol.getAtom(i));
        }

        if (includeSgroupInfo) {
            for (Sgroup sgroup : mol.getSgroupArray()) {
                if (isSupportedSgroup(sgroup)) {
                    // An atom in several supported S-groups is folded once per group, in S-group
                    // array order.
                    addSgroupInfoToAtomHashCodes(mol, sgroup, hashCodes);
                }
            }
        }

        if (useTetrahedralSteroInfo) {
            Collection<CIPStereoDescriptorIface> result = CIPStereoCalculator.calculateCIPStereoDescriptors(mol,
                    EnumSet.of(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL), true);
            if (!result.isEmpty()) {
                for (CIPStereoDescriptorIface res : result) {
                    int tetrahedralCode = getTetrahedralCode(res);
                    // Only the first stereo-active part's atom receives the code.
                    int atomIdx = res.getStereoActiveParts()[0].getStereoActiveAtom();
                    // Codes are 0 to 5, e.g. a hash of 10 with S becomes 31*10 + 1 = 311.
                    hashCodes[atomIdx] = 31*hashCodes[atomIdx] + tetrahedralCode;
                }
            }
        }
        return hashCodes;
    }

    private static int getTetrahedralCode(CIPStereoDescriptorIface res) {
        int i;
        switch ((CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue) res.getStereoValue()) {
            case R:
                i = 0;
                break;
            case S:
                i = 1;
                break;
            case r:
                i = 2;
                break;
            case s:
                i = 3;
                break;
            case UNKNOWN:
                i = 4;
                break;
            case WIGGLY:
                i = 5;
                break;
            default:
                // Any value other than the six listed throws; a non-tetrahedral value already
                // fails at the cast.
                throw new IncompatibleClassChangeError();
        }
        return i;
    }

    private static void addSgroupInfoToAtomHashCodes(Molecule mol, Sgroup sgroup, int[] hashCodes) {
        int sgroupHashCode = sgroupHashCodeWithoutAtoms(sgroup);
        for (MolAtom atom : sgroup.getAtomArray()) {
            int i = mol.indexOf(atom);
            // Every S-group atom must belong to mol; an index of -1 would throw.
            hashCodes[i] = 31*hashCodes[i] + sgroupHashCode;
        }
    }

    private int[] bondHashCodes(Molecule mol) {
        int[] hashCodes = new int[mol.getBondCount()];
        for (int j = 0; j < mol.getBondCount(); ++j) {
            hashCodes[j] = hashCode(mol.getBond(j));
        }
        return hashCodes;
    }

    private int[] sgroupHashCodes(Molecule mol, int[] atomHashCodes) {
        // The empty array is still passed to addSorted, which leaves it unchanged.
        if (mol.getSgroupCount() == 0) {
            return ArrayTools.EMPTY_INT_ARRAY;
        }
        IntVector hashCodes = new IntVector();
        for (Sgroup sgroup : mol.getSgroupArray()) {
            // Other S-group types add nothing to the hash.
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

    /**
     * Calculates the hash code of {@code atom} from its atomic number, valence,
     * charge, mass number, radical count, R-group and attachment point data,
     * alias, atom list, link node repetitions, query and homology properties.
     */
    public int hashCode(MolAtom atom) {
        Hasher hasher = new Hasher();
        int atno = atom.getAtno();
        hasher.add(atno);
        hasher.add(atom.getValence());
        hasher.add(atom.getCharge());
        hasher.add(atom.getMassno());
        hasher.add(atom.getRadicalCount());
        // R-group numbers are skipped when ignoreRgroupIds was called.
        if (atno == MolAtom.RGROUP && !ignoreRgroupIds) {
            hasher.add(atom.getRgroup());
        }
        if (atno == 138) {
            hasher.add(atom.getRgroupAttachmentPointOrder());
        }
        if (atno == MolAtom.PSEUDO) {
            hasher.add(getStandardizedAlias(atom));
        }
        if (atno == MolAtom.LIST || atno == 129) {
            // Sorting makes the list's order irrelevant; addSorted sorts the returned array
            // itself.
            hasher.addSorted(atom.getList());
        }
        if (atom.isLinkNode()) {
            hasher.add(atom.getMinRepetitions());
            hasher.add(atom.getMaxRepetitions());
        }
        hasher.add(atom.getValenceProp());
        hasher.add(getQueryPropertyHash(atom));
        // A null query string counts as 0.
        hasher.add(atom.getQueryString());
        hasher.add(getHomologyPropertyHash(atom));
        return hasher.hashCode;
    }

    private static String getStandardizedAlias(MolAtom atom) {
        String alias = atom.getAliasstr();
        if (alias == null) {
            return null;
        }
        HomologyGroup homologyGroup = HomologyGroup.get(alias);
        // A known homology group hashes by its name; any other alias is trimmed and lower-cased
        // with a fixed locale, so case, surrounding spaces and the default locale do not matter.
        return homologyGroup != null ? homologyGroup.name() : alias.trim().toLowerCase(Locale.ENGLISH);
    }

    private int getQueryPropertyHash(MolAtom atom) {
        if (!atom.hasQProps()) {
            return 0;
        }

        int hash = 0;
        for (String qPropName : atom.getQPropNameSet()) {
            // Terms are summed, so the iteration order of the property names does not matter.
            hash += qPropName.hashCode() ^ atom.getQPropAsInt(qPropName);
        }
        return hash;
    }

    private int getHomologyPropertyHash(MolAtom atom) {
        if (atom.propertyCount() == 0) {
            return 0;
        }

        int hash = 0;
        for (String propName : atom.propertyKeySet()) {
            // Only reserved homology property names count, and null values are skipped.
            if (ArrayTools.contains(HomologyPropertyTypes.getAllReservedPropertyNames(), propName)) {
                Object value = atom.getProperty(propName);
                if (value != null) {
                    hash += propName.hashCode() ^ value.hashCode();
                }
            }
        }
        return hash;
    }

    public int hashCode(MolBond bond) {
        Hasher hasher = new Hasher();
        hasher.add(bond.getType());
        // Only flag bits 10 to 15 contribute; all other bits are ignored.
        hasher.add(bond.getFlags() & 0xfc00);
        hasher.add(bond.getQuerystr());
        return hasher.hashCode;
    }

    private static int sgroupHashCode(Molecule mol, Sgroup sgroup, int[] atomHashCodes) {
        Hasher hasher = new Hasher();
        hasher.add(sgroupHashCodeWithoutAtoms(sgroup));
        int atomHash = 0;
        for (MolAtom atom : sgroup.getAtomArray()) {
            // Summing makes the result independent of S-group atom order; it uses the extended
            // codes, not the plain atom codes.
            atomHash += atomHashCodes[mol.indexOf(atom)];
        }
        hasher.add(atomHash);

        if (sgroup instanceof MulticenterSgroup) {
            MolAtom centralAtom = ((MulticenterSgroup)sgroup).getCentralAtom();
            // The central atom is added on its own, so the same atoms with a different centre hash
            // differently.
            hasher.add(atomHashCodes[mol.indexOf(centralAtom)]);
        }
        return hasher.hashCode;
    }

    private static int sgroupHashCodeWithoutAtoms(Sgroup sgroup) {
        Hasher hasher = new Hasher();
        // Uses the enum ordinal, so reordering that enum changes every S-group hash.
        hasher.add(sgroup.getSgroupType().ordinal());
        hasher.add(sgroup.getSubType());
        hasher.add(sgroup.getConnectivity());
        // Subscript and superscript must be non-null; case is ignored using a fixed locale.
        hasher.add(sgroup.getSubscript().toLowerCase(Locale.ENGLISH));
        hasher.add(sgroup.getSuperscript().toLowerCase(Locale.ENGLISH));

        return hasher.hashCode;
    }


    /**
     * Order-sensitive polynomial hash starting at 0: add(2) then add(3) gives 2*31 + 3 = 65, while
     * add(3) then add(2) gives 95.
     */
    private static class Hasher {

        private int hashCode;

        private void add(int value) {
            hashCode = addHash(hashCode, value);
        }

        private void add(String str) {
            hashCode = addHash(hashCode, str == null ? 0 : str.hashCode());
        }

        private void addSorted(int[] array) {
            // Sorts the caller's array in place.
            Arrays.sort(array);
            hashCode = addHash(hashCode, Arrays.hashCode(array));
        }

        private static int addHash(int hash, int value) {
            // int overflow wraps silently, which is acceptable for a hash.
            return hash * 31 + value;
        }
    }
}
