// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration.homology;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public enum HomologyGroup  {
    ALKYL, CYCLYL, HETERO_ALICYCLYL, HETERO_ARYL, HETERO_SUBSTITUTED_ALKYL, HALOGEN, FUSED_HETERO_ALICYCLYL, FUSED_HETERO_ARYL, HETERO_CYCLYL, HETERO_MONO_CYCLYL, HETERO_MONO_ARYL, HALO_ALKYL, HYDROXY_ALKYL;
    public  List<String> getAliasNames()  { throw new UnsupportedOperationException("not written yet"); }
    public static HomologyGroup get(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isAtomic()  { throw new UnsupportedOperationException("not written yet"); }
}
