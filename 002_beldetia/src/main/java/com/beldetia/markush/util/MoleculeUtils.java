package com.beldetia.markush.util;

import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.beldetia.search.DuplicateChecker;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.GenericQueryAtomHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MoleculeUtils {

    private MoleculeUtils() {
    }

    public static RgMolecule getAsRgMolecule(Molecule mol) {
        return (mol instanceof RgMolecule) ? (RgMolecule) mol : new RgMolecule(mol);
    }

    public static ArrayList<Molecule> cloneMolecules(Iterable<Molecule> molecules) {
        ArrayList<Molecule> result = new ArrayList<>();
        for (Molecule mol : molecules) {
            result.add(mol.clone());
        }
        return result;
    }

    public static boolean containsContractedSgroup(Molecule mol) {
        int sgCount = mol.getSgroupCount();
        for (int i = 0; i < sgCount; i++) {
            if (mol.getSgroup(i).getXState() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a molecule contains features that can be enumerated.
     * <p>
     * Returns true if molecule contains link nodes, R atoms, certain query atoms, homology groups, query bonds,
     * multicenter attachment points or repeating unit S groups.
     *
     * @param mol the molecule to be checked.
     * @return true if molecule contains enumerable features.
     */
    public static boolean isEnumerable(Molecule mol) {
        return mol.atoms().stream().anyMatch(MoleculeUtils::isEnumerable)
            || mol.bonds().stream().anyMatch(MolBond::isQuery)
            || ExpansionUtilHelper.containsMulticenter(mol)
            || ExpansionUtilHelper.containsRepeatingUnit(mol);
    }

    private static boolean isEnumerable(MolAtom atom) {
        int atno = atom.getAtno();
        return atom.isLinkNode() || atno == MolAtom.LIST || atno == MolAtom.RGROUP || (atno == MolAtom.PSEUDO
                && HomologyUtil.isHomology(atom.getAliasstr()));
    }

    public static Set<Integer> collectRgroupIds(Molecule mol) {
        return ratoms(mol).map(MolAtom::getRgroup).collect(Collectors.toSet());
    }

    /**
     * Returns with all R atoms in the specified molecule.
     *
     * @param mol a molecule
     * @return a list of R atoms in the specified molecule
     */
    public static List<MolAtom> collectRatoms(Molecule mol) {
        return collectAtoms(mol, MolAtom.RGROUP);
    }

    /**
     * Returns with all attachment point atoms in the specified molecule.
     *
     * @param mol a molecule
     * @return a list of attachment point atoms in the specified molecule
     */
    public static List<MolAtom> collectAttachmentAtoms(Molecule mol) {
        return collectAtoms(mol, 138);
    }

    /**
     * Collects all atoms of the specified atomic number in the specified molecule.
     *
     * @param mol a molecule
     * @param atno atomic number of atoms to include
     * @return a list of atoms with the specified atomic number in the specified molecule
     * @see MolAtom#getAtno()
     */
    public static List<MolAtom> collectAtoms(Molecule mol, int atno) {
        return atoms(mol, atno).collect(Collectors.toList());
    }

    public static Stream<MolAtom> ratoms(Molecule mol) {
        return atoms(mol, MolAtom.RGROUP);
    }

    public static Stream<MolAtom> attachmentAtoms(Molecule mol) {
        return atoms(mol, 138);
    }

    public static Stream<MolAtom> atoms(Molecule mol, int atno) {
        return mol.atoms().stream().filter(atom -> atom.getAtno() == atno);
    }

    public static int getAttachmentAtomCount(Molecule mol) {
        return getAtomCount(mol, 138);
    }

    public static int getAtomCount(Molecule mol, int atno) {
        return (int) atoms(mol, atno).count();
    }

    public static boolean containsRatom(Molecule mol) {
        return containsAtom(mol, MolAtom.RGROUP);
    }

    /**
     * Returns true if the specified molecule contains at least one attachment point atom.
     *
     * @param mol a molecule
     * @return true if the specified molecule contains at least one attachment point atom.
     */
    public static boolean containsAttachmentAtom(Molecule mol) {
        return containsAtom(mol, 138);
    }

    /**
     * Returns true if the specified molecule contains at least one atom with the given atomic number.
     *
     * @param mol a molecule
     * @param atno atomic number of atoms to check
     * @return true if the specified molecule contains at least one atom with the given atomic number.
     * @see MolAtom#getAtno()
     */
    public static boolean containsAtom(Molecule mol, int atno) {
        return atoms(mol, atno).findAny().isPresent();
    }

    public static void removeRatoms(Molecule mol) {
        for (MolAtom atom : collectRatoms(mol)) {
            mol.removeAtom(atom);
        }
    }

    public static Molecule fuseFragments(Collection<Molecule> fragments) {
        return fuseFragments(fragments, true);
    }

    public static Molecule fuseFragments(Collection<Molecule> fragments, boolean clone) {
        Molecule result = new Molecule();
        result.setDim(2);
        for (Molecule fragment : fragments) {
            result.fuse(clone ? fragment.clone() : fragment);
        }
        CleanUtil.arrangeComponents(result, true, true);
        return result;
    }

    public static boolean isCompound(Molecule mol) {
        return !(mol instanceof RgMolecule)
                && !mol.isQuery()
                && !mol.isReaction()
                && !containsAtom(mol, 138)
                && !containsAtom(mol, MolAtom.PSEUDO)
                && !ExpansionUtilHelper.containsMulticenter(mol)
                && !ExpansionUtilHelper.containsRepeatingUnit(mol);
    }

    public static boolean canBePlainHydrogen(MolAtom atom) {
        return canBeHydrogen(atom)
                && atom.getCharge() == 0
                && (atom.getMassno() == 0 || atom.getMassno() == 1);
    }

    public static boolean canBeHydrogen(MolAtom atom) {
        return canBeHydrogenAtom(atom)
                && canHaveSingleBond(atom);
    }

    private static boolean canBeHydrogenAtom(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno <= 118) { // Not isElement(), only an upper bound check on the element range
            return atno == 1;
        } else if (atno == MolAtom.RGROUP) {
            return true;
        } else if (atno == MolAtom.LIST || atno == 129
                || (atno == MolAtom.PSEUDO && GenericQueryAtomHandler.fromSymbol(atom.getSymbol()) != null)) {
            return AtomTypeClassifier.isHydrogen(atom).canBeTrue();
        }
        return false;
    }

    private static boolean canHaveSingleBond(MolAtom atom) {
        int bondCount = atom.getBondCount();
        if (bondCount == 1) {
            int bondType = atom.getBond(0).getType();
            return bondType == 1
                    || bondType == 0
                    || bondType == 5
                    || bondType == 6;
        }
        return bondCount == 0;
    }

    public static MolAtom addAttachmentPoint(MolAtom atom, int order, int bondType, boolean clean2D) {
        return clean2D ? MolImportUtil.addCleanedRgroupAttachmentPoint(atom, order, bondType)
                : atom.addRgroupAttachmentPoint(order, bondType);
    }

    public static void shiftSetSeq(Molecule mol) {
        for (MolAtom atom : mol.atoms()) {
            if (atom.getSetSeq() != 0) {
                atom.setSetSeq(atom.getSetSeq() + 1);
            }
        }
        for (MolBond bond : mol.bonds()) {
            if (bond.getSetSeq() != 0) {
                bond.setSetSeq(bond.getSetSeq() + 1);
            }
        }
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof SuperatomSgroup) {
                MolAtom atom = ((SuperatomSgroup) sg).getSuperAtom();
                if (atom.getSetSeq() != 0) {
                    atom.setSetSeq(atom.getSetSeq() + 1);
                }
            }
        }
    }

    public static List<Molecule> readMolecules(File file) throws IOException {
        return readMolecules(new MoleculeImporter(file));
    }

    public static List<Molecule> readMolecules(String str) throws IOException {
        return readMolecules(new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8)));
    }

    public static List<Molecule> readMolecules(InputStream inputStream) throws IOException {
        return readMolecules(new MoleculeImporter(inputStream));
    }

    private static List<Molecule> readMolecules(MoleculeImporter importer) throws IOException {
        List<Molecule> molecules = new ArrayList<>();
        try {
            Iterator<Molecule> molIterator = importer.getIterator();
            while (molIterator.hasNext()) {
                molecules.add(molIterator.next());
            }
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else {
                throw e;
            }
        } finally {
            importer.close();
        }
        return molecules;
    }

    public static String exportToString(Collection<Molecule> molecules) throws IOException {
        return (String) MolExporter.exportToObject(molecules.toArray(new Molecule[0]), "mrv", MFileFormatUtil.createExportModule("mrv"));
    }

    public static String getFormattedLabel(MolAtom atom) {
        Object prop = atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());
        return prop != null ? prop.toString() : null;
    }

    public static void setFormattedLabel(MolAtom atom, String label) {
        atom.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(), label);
    }

    public static void removeFormattedLabel(MolAtom atom) {
        atom.removeProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());
    }

    public static boolean areDuplicatesStrict(Molecule mol1, Molecule mol2) {
        if(mol1 == mol2) {
            return true;
        } else if(mol1 instanceof RgMolecule || mol2 instanceof RgMolecule) {
            RgMolecule markush1 = getAsRgMolecule(mol1);
            RgMolecule markush2 = getAsRgMolecule(mol2);
            if(!DuplicateChecker.areDuplicates(markush1.getRoot(), markush2.getRoot(), false)) {
                return false;
            }
            int rgroupCount = markush1.getRgroupCount();
            if(markush2.getRgroupCount() != rgroupCount) {
                return false;
            }
            for(int i = 0; i < rgroupCount; i++) {
                if(markush1.getRgroupId(i) != markush2.getRgroupId(i)) {
                    return false;
                }
                int fragmentCount = markush1.getRgroupMemberCount(i);
                if(markush2.getRgroupMemberCount(i) != fragmentCount) {
                    return false;
                }
                for(int j = 0; j < fragmentCount; j++) {
                    if(!DuplicateChecker.areDuplicates(markush1.getRgroupMember(i, j), markush2.getRgroupMember(i, j), false)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return DuplicateChecker.areDuplicates(mol1, mol2, false);
        }
    }
}
