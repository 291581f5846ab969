// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import java.util.*;
import beldetia.struc.Molecule;

public interface MolEnumerator extends Enumeration<Molecule> {
    boolean hasMoreElements();
    Molecule nextElement();
}
