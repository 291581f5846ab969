// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.common;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class UserSettings  {
    public UserSettings()  { throw new UnsupportedOperationException("not written yet"); }
    public UserSettings(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setProperty(String p0, String p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  String getProperty(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setCheckerConfigURL(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setSketchLigandOrderVisibility(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAutoCheckStructure(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void save(String p0) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
}
