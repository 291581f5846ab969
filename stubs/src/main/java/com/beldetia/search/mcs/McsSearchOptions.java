// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;
import com.beldetia.search.CustomMatcher;


public class McsSearchOptions  {
    public static class Builder  {
        public Builder()  { throw new UnsupportedOperationException("not written yet"); }
        public Builder(McsSearchOptions p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder exactQueryAtomMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder exactQueryBondMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder chargeMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder isotopeMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder radicalMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder atomMapMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder atomTypeMatching(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder orderSensitive(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder connectedMode(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder ringHandlingMode(RingHandlingMode p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  Builder customMatching(BiFunction<Molecule,Molecule,com.beldetia.search.CustomMatcher> p0)  { throw new UnsupportedOperationException("not written yet"); }
        public  McsSearchOptions build()  { throw new UnsupportedOperationException("not written yet"); }
    }
    
}
