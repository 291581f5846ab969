// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.swing.io.output;

import beldetia.struc.Molecule;

/** The molecules a FileSaver writes. */
public interface StorageHandler {
    Molecule[] getMolecules();
}
