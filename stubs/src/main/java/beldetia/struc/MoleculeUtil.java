// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

public class MoleculeUtil {
    /** Detaches the molecule from the R-group structure that held it. */
    public static void removeParent(Molecule mol) { mol.container = null; }
    public static void removeDocument(Molecule mol) { mol.d.document = null; }
}
