// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.vmn;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class VmnFileSegmentChecker  {
    public static Optional<VmnFileSegmentChecker.FileSegmentError> checkFileSegment(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static class FileSegmentError  {
    }
    
}
