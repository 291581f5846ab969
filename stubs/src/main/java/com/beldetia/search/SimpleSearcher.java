// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

public interface SimpleSearcher {
    void setQuery(Molecule query);
    void setTarget(Molecule target);
    boolean isMatching() throws SearchException;
    /** The next hit, null when there are no more. */
    SearchHit findNextHit() throws SearchException;
}
