/*
 * Static helpers for the structure library: string import and export that turn IOException into
 * UncheckedIOException, cloning, picking atoms by atomic number, fusing fragments into one
 * molecule, and predicates on molecules and atoms. Every atom query, whether list, stream, count
 * or contains, goes through atoms(), so they all share one filter on the atomic number.
 * canBePlainHydrogen builds on canBeHydrogen, which joins an atom-type test with a bond test.
 */
package com.beldetia.util.mol;

import beldetia.calculations.clean.Cleaner;
import beldetia.enumeration.MarkushChecker;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.GenericQueryAtomHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MoleculeUtils {

    private MoleculeUtils() {
    }

    /**
     * Wraps the checked IOException so callers need not declare it; the import cause stays on the
     * thrown exception.
     */
    public static Molecule importMol(String input) {
        try {
            return MolImporter.importMol(input);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Molecule importMol(String input, String format) {
        try {
            return MolImporter.importMol(input, format);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String toFormat(Molecule mol, String format) {
        try {
            return MolExporter.exportToFormat(mol, format);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String toMrv(Molecule mol) {
        return toFormat(mol, "mrv");
    }

    public static String toSmiles(Molecule mol) {
        return toFormat(mol, "cxsmiles");
    }

    public static String toSmarts(Molecule mol) {
        return toFormat(mol, "cxsmarts");
    }

    /**
     * Unlike toFormat, this declares IOException, and it exports the whole collection as one
     * document through an export module made for the format.
     */
    public static String exportAll(Collection<Molecule> molecules, String format) throws IOException {
        return (String)MolExporter.exportToObject(molecules.toArray(new Molecule[0]),
                                                  format,
                                                  MFileFormatUtil.createExportModule(format));
    }

    public static String exportToMrv(Collection<Molecule> molecules) throws IOException {
        return exportAll(molecules, "mrv");
    }

    /**
     * Returns a new list holding a clone of each element, in iteration order.
     */
    public static ArrayList<Molecule> cloneMolecules(Iterable<Molecule> molecules) {
        ArrayList<Molecule> result = new ArrayList<>();
        for (Molecule mol : molecules) {
            result.add(mol.clone());
        }
        return result;
    }

    public static List<MolAtom> collectRatoms(Molecule mol) {
        return collectAtoms(mol, MolAtom.RGROUP);
    }

    public static List<MolAtom> collectAttachmentAtoms(Molecule mol) {
        return collectAtoms(mol, 138);
    }

    public static List<MolAtom> collectAtoms(Molecule mol, int atno) {
        return atoms(mol, atno).toList();
    }

    public static Stream<MolAtom> ratoms(Molecule mol) {
        return atoms(mol, MolAtom.RGROUP);
    }

    public static Stream<MolAtom> attachmentAtoms(Molecule mol) {
        return atoms(mol, 138);
    }

    /**
     * Lazy stream over mol.atoms() keeping atoms whose atomic number equals atno exactly; each
     * helper above passes either RGROUP or 138.
     */
    public static Stream<MolAtom> atoms(Molecule mol, int atno) {
        return mol.atoms().stream().filter(atom -> atom.getAtno() == atno);
    }

    public static int getRatomCount(Molecule mol) {
        return getAtomCount(mol, MolAtom.RGROUP);
    }

    public static int getAttachmentAtomCount(Molecule mol) {
        return getAtomCount(mol, 138);
    }

    public static int getAtomCount(Molecule mol, int atno) {
        return (int)atoms(mol, atno).count();
    }

    public static boolean containsRatom(Molecule mol) {
        return containsAtom(mol, MolAtom.RGROUP);
    }

    public static boolean containsAttachmentAtom(Molecule mol) {
        return containsAtom(mol, 138);
    }

    public static boolean containsAtom(Molecule mol, int atno) {
        return atoms(mol, atno).findAny().isPresent();
    }

    /**
     * A set merges repeated numbers; for example, two R1 atoms and one R2 atom give {1, 2}.
     */
    public static Set<Integer> collectReferencedRgroupIds(Molecule mol) {
        return ratoms(mol).map(MolAtom::getRgroup).collect(Collectors.toSet());
    }

    public static Molecule fuseFragments(Collection<Molecule> fragments) {
        return fuseFragments(fragments, true);
    }

    public static Molecule fuseFragments(Collection<Molecule> fragments, boolean clone) {
        // Target dimension is the highest among the fragments; an empty collection gives 0.
        int dim = fragments.stream().mapToInt(MoleculeGraph::getDim).max().orElse(0);

        // Cleaning runs on the passed fragments themselves, before any cloning, so callers'
        // molecules can change even when clone is true; for example, dims 0 and 2 give dim 2, and
        // the 0-dimensional fragment is cleaned in 2D.
        fragments.stream()
                .filter(m -> m.getDim() != dim)
                .forEach(m -> Cleaner.clean(m, dim));

        Molecule result = new Molecule();
        result.setDim(dim);
        for (Molecule fragment : fragments) {
            result.fuse(clone ? fragment.clone() : fragment);
        }

        // Component arrangement runs only for a 2D result.
        if (dim == 2) {
            CleanUtil.arrangeComponents(result, true, true);
        }

        return result;
    }

    public static boolean isCompound(Molecule mol) {
        // True only when every test fails: not an RgMolecule, query or reaction, with no atom
        // numbered 138 or PSEUDO, and no multicenter or repeating-unit group.
        return !(mol instanceof RgMolecule)
                && !mol.isQuery()
                && !mol.isReaction()
                && !containsAtom(mol, 138)
                && !containsAtom(mol, MolAtom.PSEUDO)
                && !MarkushChecker.containsMulticenter(mol)
                && !MarkushChecker.containsRepeatingUnit(mol);
    }

    public static boolean canBePlainHydrogen(MolAtom atom) {
        // Adds charge 0 and mass number 0 or 1 to canBeHydrogen; an atom with mass number 2 fails.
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
        // Real elements pass only as hydrogen; R-atoms always pass, while list atoms, atom number
        // 129 and pseudo atoms with a generic query symbol are accepted when the classifier says
        // hydrogen is possible.
        if (atno <= 118) {
            return atno == 1;
        } else if (atno == MolAtom.RGROUP) {
            // R1-H
            return true;
        } else if (atno == MolAtom.LIST
                || atno == 129
                || atno == MolAtom.PSEUDO && GenericQueryAtomHandler.fromSymbol(atom.getSymbol()) != null) {
            return AtomTypeClassifier.isHydrogen(atom).canBeTrue();
        }
        return false;
    }

    private static boolean canHaveSingleBond(MolAtom atom) {
        int bondCount = atom.getBondCount();
        // A single bond is accepted only with type 1, 0, 5 or 6; any other bond count except zero
        // fails.
        if (bondCount == 1) {
            int bondType = atom.getBond(0).getType();
            return bondType == 1
                    || bondType == 0
                    || bondType == 5
                    || bondType == 6;
        }
        return bondCount == 0;
    }

    public static boolean containsContractedSgroup(Molecule mol) {
        int sgCount = mol.getSgroupCount();
        for (int i = 0; i < sgCount; ++i) {
            // Returns at the first S-group whose X state is 2; with no S-groups the loop is
            // skipped and the result is false.
            if (mol.getSgroup(i).getXState() == 2) {
                return true;
            }
        }
        return false;
    }

}
