// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.structurechecker.factory;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class CheckerFixerFactory  {
    public static CheckerFixerFactory getInstance()  { throw new UnsupportedOperationException("not written yet"); }
    public static class Builder  {
        public Builder()  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder merge(CheckerFixerFactory p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder add(CheckerFixerFactory.CheckerClassDescriptor p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder add(CheckerFixerFactory.FixerClassDescriptor p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  CheckerFixerFactory build()  { throw new UnsupportedOperationException("not written yet"); }
    }
    
    public static class CheckerClassDescriptor  {
        public CheckerClassDescriptor(String p0, String p1, String p2, String p3)  { throw new UnsupportedOperationException("not written yet"); }
    }
    
    public static class FixerClassDescriptor  {
        public FixerClassDescriptor(String p0, String p1, String p2)  { throw new UnsupportedOperationException("not written yet"); }
    }
    
}
