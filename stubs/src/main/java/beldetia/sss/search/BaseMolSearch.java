// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;
import com.beldetia.search.SimpleSearcher;


public class BaseMolSearch implements com.beldetia.search.SimpleSearcher {
    public  beldetia.sss.search.SearchHit findNextHit() throws SearchException  { throw new UnsupportedOperationException("not written yet"); }
    public BaseMolSearch()  { throw new UnsupportedOperationException("not written yet"); }
    public BaseMolSearch(MolSearchOptions p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setQuery(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setTarget(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isMatching() throws SearchException  { throw new UnsupportedOperationException("not written yet"); }
    public  void setSearchOptions(MolSearchOptions p0)  { throw new UnsupportedOperationException("not written yet"); }
}
