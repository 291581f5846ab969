// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

public class SearchHitUtils {
    /** The hit as one target atom per query atom (the first atom of each group). */
    public static int[] getExtendedSingleHit(SearchHit hit) { return hit.getSingleHit().clone(); }
}
