// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.awt.Color;
import java.util.*;

/** Display settings of a molecule: colours of atom and bond sets (by set sequence), checker marks. */
public class MDocument {
    private final Molecule mol;
    private final Map<Integer, Integer> atomSetRGB = new TreeMap<>();
    private final Map<Integer, Integer> bondSetRGB = new TreeMap<>();
    private final Map<Integer, Double> bondSetThickness = new TreeMap<>();
    private final List<CheckerMark> checkerMarks = new ArrayList<>();

    /** Creates the document of {@code mol} (replacing its former one). */
    public MDocument(Molecule mol) {
        this.mol = mol;
        mol.d.document = this;
    }

    void copyFor(Molecule m) {
        MDocument doc = new MDocument(m);
        doc.atomSetRGB.putAll(atomSetRGB);
        doc.bondSetRGB.putAll(bondSetRGB);
        doc.bondSetThickness.putAll(bondSetThickness);
    }

    public void setAtomSetRGB(int set, int rgb) { atomSetRGB.put(set, rgb); }
    public void setBondSetRGB(int set, int rgb) { bondSetRGB.put(set, rgb); }
    public void setBondSetThickness(int set, double thickness) { bondSetThickness.put(set, thickness); }
    /** Colour of an atom set, or null if none was set. */
    public Integer getAtomSetRGB(int set) { return atomSetRGB.get(set); }
    public Integer getBondSetRGB(int set) { return bondSetRGB.get(set); }
    /** Puts every atom and bond back into set 0. */
    public void removeColorsFromMolecules() {
        mol.setAtomSetSeqs(0);
        mol.setBondSetSeqs(0);
    }
    /** Number of atom sets: highest set sequence in use or coloured, plus one. */
    public int getAtomSetSize() {
        int max = 0;
        for (int set : atomSetRGB.keySet()) {
            max = Math.max(max, set);
        }
        for (MolAtom a : mol.atoms()) {
            max = Math.max(max, a.getSetSeq());
        }
        return max + 1;
    }
    public void addCheckerMark(MDocument.CheckerMark mark) { checkerMarks.add(mark); }

    /** Atoms and bonds highlighted in a colour. */
    public static class CheckerMark {
        private final MolAtom[] atoms;
        private final MolBond[] bonds;
        private final Color color;
        public CheckerMark(MolAtom[] atoms, MolBond[] bonds, java.awt.Color color) {
            this.atoms = atoms.clone();
            this.bonds = bonds.clone();
            this.color = color;
        }
    }

}
