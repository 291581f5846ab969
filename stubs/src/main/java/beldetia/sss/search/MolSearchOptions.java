// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

import java.util.*;
import beldetia.sss.search.options.HomologyTranslationOption;

/** Search type 2 = substructure, 3 = full, 4 = full fragment, 5 = duplicate. */
public class MolSearchOptions {
    int searchType;
    int stereoSearchType;
    long timeoutMillis = -1;
    int implicitHMatching;
    int undefinedRAtom;
    HomologyTranslationOption homology = HomologyTranslationOption.NONE;
    List<MolComparator> comparators = new ArrayList<>();

    public MolSearchOptions(int searchType) { this.searchType = searchType; }
    public void setStereoSearchType(int type) { stereoSearchType = type; }
    public int getSearchType() { return searchType; }

    /** Copies these options into other. */
    public void clonecopy(MolSearchOptions other) {
        other.searchType = searchType;
        other.stereoSearchType = stereoSearchType;
        other.timeoutMillis = timeoutMillis;
        other.implicitHMatching = implicitHMatching;
        other.undefinedRAtom = undefinedRAtom;
        other.homology = homology;
        other.comparators = new ArrayList<>(comparators);
    }

    /** Negative: no limit. */
    public void setTimeoutLimitMilliseconds(long millis) { timeoutMillis = millis; }
    public void setImplicitHMatching(int mode) { implicitHMatching = mode; }
    public void addUserComparator(MolComparator comparator) { comparators.add(comparator); }
    /** 1: an R-atom without definition in the query matches any atom. */
    public void setUndefinedRAtom(int mode) { undefinedRAtom = mode; }
    public void setHomologyNarrowTranslation(HomologyTranslationOption option) { homology = option; }
}
