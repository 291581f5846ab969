// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class MolAtom  {
    public static final int RGROUP = 134;
    public static final int PSEUDO = 136;
    public static final int SGROUP = 135;
    public static final int LIST = 128;
    public MolAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom clone()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getCharge()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getMassno()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getAtno()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAtno(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  String getSymbol()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getBondCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  MolBond getBond(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolBond[] getBondArray()  { throw new UnsupportedOperationException("not written yet"); }
    public  MolBond getBondTo(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  List<MolBond> bonds()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getValence()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRadicalCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  beldetia.struc.AtomProperty.Radical getRadicalValue()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroup()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setRgroup(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroupAttachmentPointOrder()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setRgroupAttachmentPointOrder(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom addRgroupAttachmentPoint(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setXYZ(double p0, double p1, double p2)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isPlainHydrogen()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] getList()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setList(int[] p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isLinkNode()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getMinRepetitions()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getMaxRepetitions()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMinRepetitions(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMaxRepetitions(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getLinkNodeOuterAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setLinkNodeOuterAtom(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getValenceProp()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getQueryString()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getAliasstr()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAliasstr(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean hasQProps()  { throw new UnsupportedOperationException("not written yet"); }
    public  Set<String> getQPropNameSet()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getQPropAsInt(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setQProp(String p0, Object p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setQProp(String p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  int propertyCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  Set<String> propertyKeySet()  { throw new UnsupportedOperationException("not written yet"); }
    public  Set<Map.Entry<String,Object>> propertySet()  { throw new UnsupportedOperationException("not written yet"); }
    public  Object getProperty(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void putProperty(String p0, Object p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  Object removeProperty(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean containsPropertyKey(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  List<MolAtom> ligands()  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom getLigand(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom[] getLigands()  { throw new UnsupportedOperationException("not written yet"); }
    public  double getX()  { throw new UnsupportedOperationException("not written yet"); }
    public  double getY()  { throw new UnsupportedOperationException("not written yet"); }
    public  double getZ()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setZ(double p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void set(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getSetSeq()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setSetSeq(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getImplicitHcount()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setImplicitHcount(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getExplicitHcount()  { throw new UnsupportedOperationException("not written yet"); }
    public  MoleculeGraph getParent()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isQuery()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isPseudo()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isTerminalAtom()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getFlags()  { throw new UnsupportedOperationException("not written yet"); }
}
