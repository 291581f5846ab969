// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.calculations;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;


public class MarkushEnumerationPlugin  {
    public MarkushEnumerationPlugin()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setEnumerateHomology(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMolecule(Molecule p0) throws beldetia.marvin.plugin.PluginException  { throw new UnsupportedOperationException("not written yet"); }
    public  String getLibrarySizeString()  { throw new UnsupportedOperationException("not written yet"); }
}
