// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

import java.util.*;
import beldetia.checkers.result.DefaultExternalStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Flags a triple bond, an allene centre or (unless parameter transDoubleBond is "false") a 2D
 * trans double bond in a ring of fewer than 8 atoms. null = no strained ring.
 */
@CheckerInfo(
        name = "Ring Strain Error Checker",
        localMenuName = "Ring Strain Error",
        description = "Detects rings with a triple bond, allene or trans double bond that are too small",
        noErrorMessage = "No ring strain errors",
        oneErrorMessage = "ring strain error",
        moreErrorMessage = "ring strain errors",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "ringstrainerror",
        helpText = "Checker detects triple bonds, allenes and trans double bonds in rings of fewer than 8 atoms."
)
public class RingStrainErrorChecker extends ExternalStructureChecker {
    private static final int MIN_RING_SIZE = 8;
    private final boolean transDoubleBond;

    public RingStrainErrorChecker(Map<String, String> params) {
        super("RING_STRAIN_ERROR");
        transDoubleBond = !"false".equalsIgnoreCase(params.getOrDefault("transDoubleBond", "true"));
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        Set<MolAtom> atoms = new LinkedHashSet<>();
        Set<MolBond> bonds = new LinkedHashSet<>();
        int count = 0;
        for (MolBond bond : mol.bonds()) {
            MolAtom a = bond.getAtom1(), b = bond.getAtom2();
            if (bond.getType() == MolBond.TRIPLE || (bond.getType() == MolBond.DOUBLE && transDoubleBond && mol.getDim() == 2)) {
                List<MolAtom> ring = path(a, b, bond, null);
                if (ring != null && ring.size() < MIN_RING_SIZE && (bond.getType() == MolBond.TRIPLE || isTrans(ring))) {
                    atoms.addAll(ring);
                    bonds.add(bond);
                    count++;
                }
            }
        }
        for (MolAtom centre : mol.atoms()) {
            List<MolBond> doubles = new ArrayList<>();
            for (MolBond bond : centre.bonds()) {
                if (bond.getType() == MolBond.DOUBLE) {
                    doubles.add(bond);
                }
            }
            for (int i = 0; i < doubles.size(); i++) {
                for (int j = i + 1; j < doubles.size(); j++) {
                    List<MolAtom> ring = path(doubles.get(i).getOtherAtom(centre), doubles.get(j).getOtherAtom(centre), null, centre);
                    if (ring != null && ring.size() + 1 < MIN_RING_SIZE) {
                        atoms.add(centre);
                        atoms.addAll(ring);
                        bonds.add(doubles.get(i));
                        bonds.add(doubles.get(j));
                        count++;
                    }
                }
            }
        }
        if (count == 0) {
            return null;
        }
        CheckerDescriptor d = getDescriptor();
        return new DefaultExternalStructureCheckerResult(this, new ArrayList<>(atoms), new ArrayList<>(bonds), mol,
                d.getErrorMessage(count), d.getName(), d.getLocalMenuName(), d.getHelpText(), getErrorCode(), d.getIcon(), count);
    }

    /** Shortest atom path from..to (both included) not using skipBond nor skipAtom; null if none. */
    private static List<MolAtom> path(MolAtom from, MolAtom to, MolBond skipBond, MolAtom skipAtom) {
        Map<MolAtom, MolAtom> previous = new HashMap<>();
        Deque<MolAtom> queue = new ArrayDeque<>();
        previous.put(from, from);
        queue.add(from);
        while (!queue.isEmpty()) {
            MolAtom atom = queue.poll();
            if (atom == to) {
                LinkedList<MolAtom> result = new LinkedList<>();
                for (MolAtom x = to; x != from; x = previous.get(x)) {
                    result.addFirst(x);
                }
                result.addFirst(from);
                return result;
            }
            for (MolBond bond : atom.bonds()) {
                MolAtom next = bond.getOtherAtom(atom);
                if (bond != skipBond && next != skipAtom && !previous.containsKey(next)) {
                    previous.put(next, atom);
                    queue.add(next);
                }
            }
        }
        return null;
    }

    /** The ring path runs from one end of the double bond to the other: its ring neighbours lie on opposite sides. */
    private static boolean isTrans(List<MolAtom> ring) {
        if (ring.size() < 4) {
            return false;
        }
        MolAtom a = ring.get(0), b = ring.get(ring.size() - 1), na = ring.get(1), nb = ring.get(ring.size() - 2);
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double sa = dx * (na.getY() - a.getY()) - dy * (na.getX() - a.getX());
        double sb = dx * (nb.getY() - a.getY()) - dy * (nb.getX() - a.getX());
        return sa * sb < 0;
    }
}
