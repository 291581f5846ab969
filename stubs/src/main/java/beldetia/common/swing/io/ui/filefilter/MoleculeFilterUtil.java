// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.swing.io.ui.filefilter;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class MoleculeFilterUtil  {
    public static List<javax.swing.filechooser.FileFilter> generateImportMoleculeFileFilters()  { throw new UnsupportedOperationException("not written yet"); }
    public static List<javax.swing.filechooser.FileFilter> generateExportFileFilters(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}
