// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: holds the molecule an embedded code is made from)
package beldetia.formats.documents.jchemoffice;

import beldetia.struc.Molecule;

public class MoleculeData {
    final Molecule molecule;

    public MoleculeData(Molecule molecule) { this.molecule = molecule; }
}
