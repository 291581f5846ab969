// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.swing.io.output;

import beldetia.struc.Molecule;

public class ArrayStorageHandler implements StorageHandler {
    private final Molecule[] molecules;

    public ArrayStorageHandler(Molecule[] molecules) { this.molecules = molecules; }

    public Molecule[] getMolecules() { return molecules; }
}
