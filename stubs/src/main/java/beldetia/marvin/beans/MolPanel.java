// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.beans;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class MolPanel  {
    public  MolEditor getEditor()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAtomPropertiesVisible(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setValencePropertyVisible(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setLigandOrderVisibility(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setRLogicVisible(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
}
