// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class Molecule extends MoleculeGraph {
    public Molecule()  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule clone()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<MolAtom> atoms()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<MolBond> bonds()  { throw new UnsupportedOperationException("not written yet"); }
    public  MPropertyContainer properties()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getDim()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setDim(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void fuse(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isQuery()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isReaction()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getSgroupCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  Sgroup getSgroup(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  Sgroup[] getSgroupArray()  { throw new UnsupportedOperationException("not written yet"); }
    public  int valenceCheck()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean aromatize()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean aromatize(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean dearomatize()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setGUIContracted(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean expandSgroups()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean contractSgroups()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getAtomCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getAtomCount(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom getAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom[] getAtomArray()  { throw new UnsupportedOperationException("not written yet"); }
    public  int indexOf(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int indexOf(MolBond p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int indexOf(Sgroup p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getBondCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  MolBond getBond(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MoleculeGraph getGraphUnion()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isEmpty()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setProperty(String p0, String p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setProperty(String p0, Object p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  String getProperty(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getFragCount(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] getFragIds(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule[] convertToFrags()  { throw new UnsupportedOperationException("not written yet"); }
    public  void add(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void add(MolBond p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void removeAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void removeAtom(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void removeBond(MolBond p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void addSgroup(Sgroup p0, boolean p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void ungroupSgroup(Sgroup p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void ungroupSgroups()  { throw new UnsupportedOperationException("not written yet"); }
    public  long getGrinvCC()  { throw new UnsupportedOperationException("not written yet"); }
    public  Object getPropertyObject(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setPropertyObject(String p0, Object p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getPropertyCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getPropertyKey(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  String getName()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setName(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int[][] getCSSR()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[][] getSSSR()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[][] getCtab()  { throw new UnsupportedOperationException("not written yet"); }
    public  double getMass()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getFormula()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setSgroupParent(MolAtom p0, Sgroup p1, boolean p2)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAbsStereo(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void clearCachedInfo(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MDocument getDocument()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setInputFormat(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule cloneMoleculeWithDocument()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAtomSetSeqs(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setBondSetSeqs(int p0)  { throw new UnsupportedOperationException("not written yet"); }
}
