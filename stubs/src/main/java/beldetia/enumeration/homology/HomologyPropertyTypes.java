// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration.homology;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class HomologyPropertyTypes  {
    public static String[] getAllReservedPropertyNames()  { throw new UnsupportedOperationException("not written yet"); }
}
