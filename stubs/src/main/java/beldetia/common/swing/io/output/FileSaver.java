// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.swing.io.output;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.marvin.view.MDocStorage;


public class FileSaver  {
    public FileSaver(boolean p0, FileSaver.WriteBOM p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setFormat(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean saveStorage(StorageHandler p0, File p1, java.awt.Component p2, Object p3) throws java.io.IOException, beldetia.marvin.view.MDocStorage.RecordUnavailableException  { throw new UnsupportedOperationException("not written yet"); }
    public  File getFile()  { throw new UnsupportedOperationException("not written yet"); }
    public enum WriteBOM  {
        ON, OFF;
    }
    
}
