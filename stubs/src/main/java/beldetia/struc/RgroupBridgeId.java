// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

/** Value type: an R-group bridge joining the R-groups with the two ids. */
public class RgroupBridgeId {
    private final int id1;
    private final int id2;
    public RgroupBridgeId(int id1, int id2) { this.id1 = id1; this.id2 = id2; }
    public int getRgroupId1() { return id1; }
    public int getRgroupId2() { return id2; }
    @Override public boolean equals(Object o) {
        return o instanceof RgroupBridgeId && ((RgroupBridgeId) o).id1 == id1 && ((RgroupBridgeId) o).id2 == id2;
    }
    @Override public int hashCode() { return 31 * id1 + id2; }
    @Override public String toString() { return "RgroupBridgeId(" + id1 + ", " + id2 + ")"; }
}
