// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class DotfileUtil  {
    public static File getDotDir()  { throw new UnsupportedOperationException("not written yet"); }
}
