// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.core.calculations;

import beldetia.calculations.CdkConversion;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.openscience.cdk.ringsearch.RingSearch;

/** Ring atoms and ring bonds (CDK RingSearch), by atom index. */
public class BondClassifier {
    private RingSearch rings;
    private int ringBondCount;

    public BondClassifier() {
    }

    public BondClassifier(Molecule mol) {
        classify(mol);
    }

    public void classify(Molecule mol) {
        rings = new RingSearch(CdkConversion.toCdk(mol));
        ringBondCount = 0;
        for (MolBond b : mol.bonds()) {
            if (rings.cyclic(mol.indexOf(b.getAtom1()), mol.indexOf(b.getAtom2()))) {
                ringBondCount++;
            }
        }
    }

    public static int getRingBondCount(Molecule mol) {
        return new BondClassifier(mol).getRingBondCount();
    }

    public int getRingBondCount() {
        return ringBondCount;
    }

    public boolean isRingAtom(int atom) {
        return rings.cyclic(atom);
    }

    public boolean isRingBond(int atom1, int atom2) {
        return rings.cyclic(atom1, atom2);
    }
}
