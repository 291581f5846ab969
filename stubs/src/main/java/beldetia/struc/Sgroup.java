// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class Sgroup  {
    public  MolAtom[] getAtomArray()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getAtomCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom getAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  Sgroup.SgroupType getSgroupType()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getChildSgroupCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  void add(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getSubType()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getConnectivity()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getSubscript()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getSuperscript()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getXState()  { throw new UnsupportedOperationException("not written yet"); }
    public enum SgroupType  {
        SUPERATOM, MULTIPLE, SRU, MULTICENTER, GENERIC;
    }
    
}
