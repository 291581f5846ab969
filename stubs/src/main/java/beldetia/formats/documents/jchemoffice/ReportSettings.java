// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats.documents.jchemoffice;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.marvin.io.image.ImageExporter;


public class ReportSettings  {
    public ReportSettings(Object p0, beldetia.marvin.io.image.ImageExporter p1)  { throw new UnsupportedOperationException("not written yet"); }
}
