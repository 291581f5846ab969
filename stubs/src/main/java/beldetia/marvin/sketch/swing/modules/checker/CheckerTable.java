// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.sketch.swing.modules.checker;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class CheckerTable extends javax.swing.JTable {
    public CheckerTable(String p0, String p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  javax.swing.table.DefaultTableModel getModel()  { throw new UnsupportedOperationException("not written yet"); }
    public  void clear()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setTooltipExtraForEditorSupport(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setTooltipExtraForNoEditorSupport(String p0)  { throw new UnsupportedOperationException("not written yet"); }
}
