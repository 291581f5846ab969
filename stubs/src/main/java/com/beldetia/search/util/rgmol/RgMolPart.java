// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;

/** The root or one R-group member of an RgMolecule. */
public class RgMolPart {
    private final Molecule mol;
    private final int rgroupId;
    private final boolean root;

    RgMolPart(Molecule mol, int rgroupId, boolean root) {
        this.mol = mol;
        this.rgroupId = rgroupId;
        this.root = root;
    }

    public boolean isRoot() { return root; }
    public int getRgroupId() { return rgroupId; }
    public Molecule getMol() { return mol; }
}
