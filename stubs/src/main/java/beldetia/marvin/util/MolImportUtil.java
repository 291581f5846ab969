// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;


public class MolImportUtil  {
    public static MolAtom addCleanedRgroupAttachmentPoint(MolAtom p0, int p1, int p2)  { throw new UnsupportedOperationException("not written yet"); }
    public static MolAtom[] getAttachments(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}
