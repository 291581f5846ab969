// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats.documents.jchemoffice;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.util.ArgumentException;


public class CodeGenerator  {
    public static String generateCode(MoleculeData p0, ReportSettings p1) throws java.io.IOException, beldetia.util.ArgumentException  { throw new UnsupportedOperationException("not written yet"); }
}
