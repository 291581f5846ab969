// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.calculations;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;


public class logPPlugin  {
    public logPPlugin()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setlogPMethod(LogPMethod p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMolecule(Molecule p0) throws beldetia.marvin.plugin.PluginException  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean run() throws beldetia.marvin.plugin.PluginException  { throw new UnsupportedOperationException("not written yet"); }
    public  double getlogPTrue()  { throw new UnsupportedOperationException("not written yet"); }
}
