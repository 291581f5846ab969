// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.calculations.cip;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.Molecule;


public class CIPStereoCalculator  {
    public static Collection<beldetia.struc.CIPStereoDescriptorIface> calculateCIPStereoDescriptors(Molecule p0, EnumSet<beldetia.struc.CIPStereoDescriptorIface.CIPType> p1, boolean p2)  { throw new UnsupportedOperationException("not written yet"); }
}
