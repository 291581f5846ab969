// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

import beldetia.struc.Molecule;

public interface MolFilter {
    boolean accept(Molecule mol);
}
