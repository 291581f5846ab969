// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import javax.vecmath.Point2d;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.PseudoAtom;

/** Copies a model graph into a CDK container; atom i and bond j keep their indices. */
public final class CdkConversion {

    /** Property holding the model's bond type on each CDK bond. */
    public static final String TYPE = "modelBondType";

    private CdkConversion() {
    }

    public static IAtomContainer toCdk(MoleculeGraph mol) {
        IAtomContainer ac = new AtomContainer();
        for (MolAtom a : mol.atoms()) {
            int z = a.getAtno();
            IAtom c;
            if (z >= 1 && z <= 118) {
                c = new Atom(z, a.getImplicitHcount(), a.getCharge());
                if (a.getMassno() > 0) {
                    c.setMassNumber(a.getMassno());
                }
            } else {
                c = new PseudoAtom(label(a));
                c.setImplicitHydrogenCount(0);
            }
            c.setPoint2d(new Point2d(a.getX(), a.getY()));
            ac.addAtom(c);
        }
        for (MolBond b : mol.bonds()) {
            int type = b.getType();
            IBond.Order order = type == 2 ? IBond.Order.DOUBLE : type == 3 ? IBond.Order.TRIPLE
                    : type == 4 ? IBond.Order.UNSET : IBond.Order.SINGLE;
            IBond c = ac.newBond(ac.getAtom(mol.indexOf(b.getAtom1())), ac.getAtom(mol.indexOf(b.getAtom2())), order);
            if (type == 4) {
                c.setIsAromatic(true);
                c.getBegin().setIsAromatic(true);
                c.getEnd().setIsAromatic(true);
            }
            int wedge = b.getFlags() & 48;
            c.setStereo(wedge == 16 ? IBond.Stereo.UP : wedge == 32 ? IBond.Stereo.DOWN
                    : wedge == 48 ? IBond.Stereo.UP_OR_DOWN : IBond.Stereo.NONE);
            c.setProperty(TYPE, type);
        }
        return ac;
    }

    /** Label of a non-element atom: R-group, attachment point, alias or symbol. */
    public static String label(MolAtom a) {
        switch (a.getAtno()) {
            case MolAtom.RGROUP:
                return "R" + a.getRgroup();
            case 138:
                return "_AP" + a.getRgroupAttachmentPointOrder();
            case MolAtom.LIST:
                return "L" + java.util.Arrays.toString(a.getList());
            default:
                return a.getAliasstr() != null && !a.getAliasstr().isEmpty() ? a.getAliasstr() : a.getSymbol();
        }
    }
}
