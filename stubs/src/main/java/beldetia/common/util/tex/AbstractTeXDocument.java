// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util.tex;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public abstract class AbstractTeXDocument  {
    public static String escape(String p0)  { throw new UnsupportedOperationException("not written yet"); }
}
