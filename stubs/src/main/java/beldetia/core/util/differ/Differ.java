// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.core.util.differ;

import beldetia.calculations.CdkConversion;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.util.Arrays;
import java.util.Objects;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.VentoFoggia;

/** Compares two structures as graphs; display data (document, coordinates) is not compared. */
public class Differ {
    private static final String KEY = "differKey";

    private static final AtomMatcher ATOMS = new AtomMatcher() {
        @Override
        public boolean matches(IAtom a, IAtom b) {
            return Objects.equals(a.getProperty(KEY), b.getProperty(KEY));
        }
    };

    private static final BondMatcher BONDS = new BondMatcher() {
        @Override
        public boolean matches(IBond a, IBond b) {
            return Objects.equals(a.getProperty(KEY), b.getProperty(KEY));
        }
    };

    Differ() {
    }

    /** Null when the structures are the same, else a short text naming the first difference found. */
    public Object diffStopFirst(Molecule mol1, Molecule mol2) {
        if (mol1.getAtomCount() != mol2.getAtomCount()) {
            return "atom count " + mol1.getAtomCount() + " != " + mol2.getAtomCount();
        }
        if (mol1.getBondCount() != mol2.getBondCount()) {
            return "bond count " + mol1.getBondCount() + " != " + mol2.getBondCount();
        }
        return VentoFoggia.findIdentical(keyed(mol1), ATOMS, BONDS).matches(keyed(mol2)) ? null : "connection table";
    }

    private static IAtomContainer keyed(Molecule mol) {
        IAtomContainer ac = CdkConversion.toCdk(mol);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            ac.getAtom(i).setProperty(KEY, Arrays.asList(a.getAtno(), a.getCharge(), a.getMassno(), a.getRadicalCount(),
                    a.getAtno() == MolAtom.RGROUP ? a.getRgroup() : 0, a.getRgroupAttachmentPointOrder(), a.getAliasstr(),
                    a.getAtno() == MolAtom.LIST ? Arrays.toString(a.getList()) : null, a.getMinRepetitions(), a.getMaxRepetitions()));
        }
        for (int j = 0; j < mol.getBondCount(); j++) {
            MolBond b = mol.getBond(j);
            ac.getBond(j).setProperty(KEY, b.getFlags() & 63);
        }
        return ac;
    }
}
