// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.sss.search.options.HomologyTranslationOption;


public class MolSearchOptions  {
    public MolSearchOptions(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setStereoSearchType(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getSearchType()  { throw new UnsupportedOperationException("not written yet"); }
    public  void clonecopy(MolSearchOptions p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setTimeoutLimitMilliseconds(long p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setImplicitHMatching(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void addUserComparator(MolComparator p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setUndefinedRAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setHomologyNarrowTranslation(beldetia.sss.search.options.HomologyTranslationOption p0)  { throw new UnsupportedOperationException("not written yet"); }
}
