// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.sss;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class SssSearchOptions  {
    public static class Builder  {
        public Builder()  { throw new UnsupportedOperationException("not written yet"); }
        public Builder(SssSearchOptions p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder exactQueryAtomMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder exactQueryBondMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder chargeMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder isotopeMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder radicalMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder atomTypeMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder orderSensitive(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  SssSearchOptions build()  { throw new UnsupportedOperationException("not written yet"); }
    }
    
}
