// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util.tex.shorttex;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class ShortTeXDocument  {
    public ShortTeXDocument(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void disableAutoFormatting()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getDeFormattedContent()  { throw new UnsupportedOperationException("not written yet"); }
}
