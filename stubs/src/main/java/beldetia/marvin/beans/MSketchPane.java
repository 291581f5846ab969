// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.beans;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.marvin.common.UserSettings;
import beldetia.struc.Molecule;


public class MSketchPane extends javax.swing.JPanel {
    public MSketchPane(beldetia.marvin.common.UserSettings p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolPanel getMolPanel()  { throw new UnsupportedOperationException("not written yet"); }
    public  void clearHistory()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMol(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule getMol()  { throw new UnsupportedOperationException("not written yet"); }
    public  java.awt.Component getCanvasComponent()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setDispopts(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getDispopts()  { throw new UnsupportedOperationException("not written yet"); }
}
