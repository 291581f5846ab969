// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.calculations.clean;

import beldetia.calculations.CdkConversion;
import beldetia.struc.Molecule;
import javax.vecmath.Point2d;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;

public class Cleaner {
    /** New coordinates in the given dimension: a 2D layout for 2, none (all zero) for 0. */
    public static void clean(Molecule mol, int dim) {
        if (dim == 2) {
            IAtomContainer ac = CdkConversion.toCdk(mol);
            try {
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.setMolecule(ac, false);
                sdg.generateCoordinates();
            } catch (CDKException e) {
                throw new IllegalStateException("2D cleaning failed: " + e.getMessage(), e);
            }
            for (int i = 0; i < mol.getAtomCount(); i++) {
                Point2d p = ac.getAtom(i).getPoint2d();
                mol.getAtom(i).setXYZ(p.x, p.y, 0);
            }
        } else if (dim == 0) {
            mol.atoms().forEach(a -> a.setXYZ(0, 0, 0));
        }
        mol.setDim(dim);
    }
}
