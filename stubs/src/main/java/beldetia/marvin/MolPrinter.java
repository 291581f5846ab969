// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class MolPrinter  {
    public MolPrinter()  { throw new UnsupportedOperationException("not written yet"); }
    public MolPrinter(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMol(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  double maxScale(java.awt.Rectangle p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setScale(double p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setBackgroundColor(java.awt.Color p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void paint(java.awt.Graphics2D p0, java.awt.Rectangle p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAtomSize(double p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  double getAtomSize()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setWireThickness(double p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  double getWireThickness()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setLigandOrderVisibility(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  String getLigandOrderVisibility()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAtomPropertiesVisible(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isAtomPropertiesVisible()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setValenceErrorVisible(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isValenceErrorvisible()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isValencePropertyVisible()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isRLogicVisible()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setLonePairsVisible(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setChiralitySupport(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setEZLabelsVisible(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setImplicitH(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getDispopts()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setDispopts(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getDispoptsExt()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setDispoptsExt(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setCoordinateBondStyle(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setCoordinateBondStyleAtMulticenter(String p0)  { throw new UnsupportedOperationException("not written yet"); }
}
