// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

public class RgMoleculeUtil {
    /** Makes the R-group at {@code index} the bridge {@code bridgeId}. */
    public static void addRgroupBridgeReference(RgMolecule markush, int index, RgroupBridgeId bridgeId) {
        markush.setRgroupBridge(index, bridgeId);
    }
}
