// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class RgMolecule extends Molecule {
    public RgMolecule(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  RgroupBridgeId findRgroupBridgeId(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public RgMolecule()  { throw new UnsupportedOperationException("not written yet"); }
    public  RgMolecule clone()  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule getRoot()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setRoot(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroupCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroupId(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroupId(RgroupBridgeId p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroupMemberCount(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule getRgroupMember(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  List<RgroupBridgeId> getRgroupBridgeIds()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroupBridgeCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  int addRgroup(int p0, Molecule p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  int findRgroupIndex(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  String getRlogicRange(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRlogic(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setRlogic(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setRlogicRange(int p0, String p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void removeRgroupMembers(int p0, int[] p1)  { throw new UnsupportedOperationException("not written yet"); }
}
