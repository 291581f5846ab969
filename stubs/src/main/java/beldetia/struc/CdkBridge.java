// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.Bond;
import org.openscience.cdk.silent.PseudoAtom;

import java.util.*;

/** Ring perception, aromaticity and kekulization of a molecule's own graph, handed on to CDK. */
final class CdkBridge {
    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private CdkBridge() {
    }

    /** CDK copy: element atoms keep element, charge and hydrogens; others become pseudo atoms. */
    private static IAtomContainer toCdk(List<MolAtom> atoms, List<MolBond> bonds) {
        IAtomContainer ac = new AtomContainer();
        Map<MolAtom, IAtom> map = new HashMap<>();
        for (MolAtom a : atoms) {
            IAtom ca;
            if (a.getAtno() >= 1 && a.getAtno() <= 118) {
                ca = new Atom(a.getAtno());
                ca.setFormalCharge(a.getCharge());
                ca.setImplicitHydrogenCount(a.getImplicitHcount());
            } else {
                ca = new PseudoAtom("R");
                ca.setImplicitHydrogenCount(0);
            }
            map.put(a, ca);
            ac.addAtom(ca);
        }
        for (MolBond b : bonds) {
            IBond cb = new Bond(map.get(b.getAtom1()), map.get(b.getAtom2()), order(b.getType()));
            if (b.getType() == MolBond.AROMATIC) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
            ac.addBond(cb);
        }
        return ac;
    }

    private static IBond.Order order(int type) {
        switch (type) {
            case 2: case 7: return IBond.Order.DOUBLE;
            case 3: return IBond.Order.TRIPLE;
            case 4: return IBond.Order.UNSET;
            default: return IBond.Order.SINGLE;
        }
    }

    static int[][] sssr(Molecule mol) {
        return open(Cycles.sssr(toCdk(mol.d.atoms, mol.d.bonds)).paths());
    }

    /** CDK closes each path by repeating the first atom; drop it. */
    private static int[][] open(int[][] paths) {
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            rings[i] = Arrays.copyOf(paths[i], paths[i].length - 1);
        }
        return rings;
    }

    /** Daylight-like aromaticity; aromatic bonds get type 4. Hydrogen counts of aromatic atoms are fixed. */
    static boolean aromatize(Molecule mol) {
        boolean changed = dearomatize(mol);
        List<MolBond> bonds = mol.d.bonds;
        IAtomContainer ac = toCdk(mol.d.atoms, bonds);
        try {
            AROMATICITY.apply(ac);
        } catch (CDKException e) {
            return changed;
        }
        Set<MolAtom> aromaticAtoms = new HashSet<>();
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = bonds.get(i);
            if (ac.getBond(i).isAromatic() && b.getType() != MolBond.AROMATIC && b.getType() <= 3) {
                aromaticAtoms.add(b.getAtom1());
                aromaticAtoms.add(b.getAtom2());
            }
        }
        Map<MolAtom, Integer> hcounts = hcounts(aromaticAtoms);
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = bonds.get(i);
            if (ac.getBond(i).isAromatic() && b.getType() != MolBond.AROMATIC && b.getType() <= 3) {
                b.setType(MolBond.AROMATIC);
                changed = true;
            }
        }
        keepHcounts(hcounts);
        return changed;
    }

    /** Kekulé form of the aromatic bonds; false if there are none or no Kekulé form exists. */
    static boolean dearomatize(Molecule mol) {
        List<MolBond> bonds = mol.d.bonds;
        if (bonds.stream().noneMatch(b -> b.getType() == MolBond.AROMATIC)) {
            return false;
        }
        List<MolAtom> aromaticAtoms = new ArrayList<>();
        for (MolAtom a : mol.d.atoms) {
            if (a.hasAromaticBond()) {
                aromaticAtoms.add(a);
            }
        }
        Map<MolAtom, Integer> hcounts = hcounts(aromaticAtoms);
        IAtomContainer ac = toCdk(mol.d.atoms, bonds);
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return false;
        }
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = bonds.get(i);
            if (b.getType() == MolBond.AROMATIC) {
                b.setType(ac.getBond(i).getOrder() == IBond.Order.DOUBLE ? MolBond.DOUBLE : MolBond.SINGLE);
            }
        }
        keepHcounts(hcounts);
        return true;
    }

    private static Map<MolAtom, Integer> hcounts(Collection<MolAtom> atoms) {
        Map<MolAtom, Integer> hcounts = new HashMap<>();
        for (MolAtom a : atoms) {
            hcounts.put(a, a.getImplicitHcount());
        }
        return hcounts;
    }

    /** Fixes the hydrogen count only where the other bond form computes another one (e.g. [nH]), so it follows later edits. */
    private static void keepHcounts(Map<MolAtom, Integer> hcounts) {
        hcounts.forEach((a, h) -> {
            if (a.getImplicitHcount() != h) {
                a.setImplicitHcount(h);
            }
        });
    }
}
