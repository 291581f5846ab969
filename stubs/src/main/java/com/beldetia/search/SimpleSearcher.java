// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;


public interface SimpleSearcher  {
    void setQuery(Molecule p0);
    void setTarget(Molecule p0);
    boolean isMatching() throws beldetia.sss.search.SearchException;
    beldetia.sss.search.SearchHit findNextHit() throws beldetia.sss.search.SearchException;
}
