// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class MFileFormatUtil  {
    public static Object createExportModule(String p0)  { throw new UnsupportedOperationException("not written yet"); }
}
