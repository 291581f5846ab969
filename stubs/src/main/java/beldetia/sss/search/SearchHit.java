// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

/** One hit: query atom i -> target atom index (-1 unmatched), or per query atom a group of target atoms. */
public class SearchHit {
    private final int[] single;
    private final int[][] group;

    public SearchHit(int[] single) { this.single = single; this.group = null; }
    public SearchHit(int[][] group) { this.single = null; this.group = group; }

    public int[][] getGroupHit() {
        if (group != null) {
            return group;
        }
        int[][] g = new int[single.length][];
        for (int i = 0; i < single.length; i++) {
            g[i] = new int[] {single[i]};
        }
        return g;
    }

    public int[] getSingleHit() {
        if (single != null) {
            return single;
        }
        int[] s = new int[group.length];
        for (int i = 0; i < group.length; i++) {
            s[i] = group[i] == null || group[i].length == 0 ? -1 : group[i][0];
        }
        return s;
    }
}
