// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class CheckerDescriptor  {
    public  String getName()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getLocalMenuName()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getHelpText()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getDescription()  { throw new UnsupportedOperationException("not written yet"); }
    public  javax.swing.Icon getIcon()  { throw new UnsupportedOperationException("not written yet"); }
    public  CheckerSeverity getSeverity()  { throw new UnsupportedOperationException("not written yet"); }
}
