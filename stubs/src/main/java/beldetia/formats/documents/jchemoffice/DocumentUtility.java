// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats.documents.jchemoffice;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class DocumentUtility  {
    public static void signAsJCODocument(org.apache.poi.xwpf.usermodel.XWPFDocument p0)  { throw new UnsupportedOperationException("not written yet"); }
}
