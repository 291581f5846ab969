// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util.iterator;

import beldetia.struc.Molecule;

public interface MoleculeIterator {
    boolean hasNext();

    Molecule next();
}
