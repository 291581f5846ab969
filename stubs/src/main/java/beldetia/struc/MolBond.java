// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class MolBond  {
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    public MolBond(MolAtom p0, MolAtom p1)  { throw new UnsupportedOperationException("not written yet"); }
    public MolBond(MolAtom p0, MolAtom p1, int p2)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolBond cloneBond(MolAtom p0, MolAtom p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getType()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setType(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getFlags()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setFlags(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setFlags(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  String getQuerystr()  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom getAtom1()  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom getAtom2()  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom getOtherAtom(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getSetSeq()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setSetSeq(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void putProperty(String p0, Object p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  Object getProperty(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int propertyCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  Set<Map.Entry<String,Object>> propertySet()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isQuery()  { throw new UnsupportedOperationException("not written yet"); }
}
