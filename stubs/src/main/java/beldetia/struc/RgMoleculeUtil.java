// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class RgMoleculeUtil  {
    public static void addRgroupBridgeReference(RgMolecule p0, int p1, RgroupBridgeId p2)  { throw new UnsupportedOperationException("not written yet"); }
}
