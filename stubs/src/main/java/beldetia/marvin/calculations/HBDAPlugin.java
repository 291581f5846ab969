// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.calculations;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;


public class HBDAPlugin  {
    public HBDAPlugin()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setDoublePrecision(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMolecule(Molecule p0) throws beldetia.marvin.plugin.PluginException  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean run() throws beldetia.marvin.plugin.PluginException  { throw new UnsupportedOperationException("not written yet"); }
    public  int getAcceptorAtomCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getDonorAtomCount()  { throw new UnsupportedOperationException("not written yet"); }
}
