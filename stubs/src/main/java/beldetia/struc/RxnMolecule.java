// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class RxnMolecule extends Molecule {
    public  Molecule[] getReactants()  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule[] getProducts()  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule[] getAgents()  { throw new UnsupportedOperationException("not written yet"); }
}
