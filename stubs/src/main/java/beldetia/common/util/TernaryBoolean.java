// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public enum TernaryBoolean  {
    TRUE, FALSE, UNKNOWN;
    public static TernaryBoolean valueOf(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isTrue()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isFalse()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean canBeTrue()  { throw new UnsupportedOperationException("not written yet"); }
}
