/*
 * A single node of the Markush tree: id -1 means the scaffold, any other id an R-group. Its user
 * object is a Molecule, either a clone of the scaffold or the current claim's fragments for that
 * R-group fused into one structure. The node also builds the HTML caption shown for it.
 */
package com.beldetia.markush.gui.editor.model;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.model.FusedStructureEditor;
import com.beldetia.markush.gui.hitcoloring.HitColoringUtils;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class MarkushTreeNode extends DefaultMutableTreeNode {

    /**
     * Caps how many fragments are fused into one node's molecule.
     */
    public static final int MAX_FUSED_FRAGMENTS = 100;

    private static final String SCAFFOLD_LABEL = "<html>%s</html>";
    private static final String RGROUP_LABEL = "<html>%s <font color=#808080>[%d]</font></html>";
    private static final String PARTIAL_RGROUP_LABEL = "<html>%s <font color=#808080>[" + MAX_FUSED_FRAGMENTS + " / %d]</font></html>";
    private static final String UNUSED_RGROUP_LABEL = "<html><font color=#d03030>%s - UNUSED</font></html>";

    private final int rgroupId;
    private final boolean unused;
    private final GuiFragmentModel fragModel;

    /**
     * Holds the full fragment count before the cap is applied, and stays 0 for the scaffold node.
     */
    private int fragmentCount = 0;

    MarkushTreeNode(GuiFragmentModel model) {
        this(model, -1, false);
    }

    MarkushTreeNode(GuiFragmentModel model, int rgroupId, boolean unused) {
        this.rgroupId = rgroupId;
        this.unused = unused;
        this.fragModel = model;
        update();
    }

    @Override
    public Molecule getUserObject() {
        return (Molecule) super.getUserObject();
    }

    public Molecule getMolecule() {
        return getUserObject();
    }

    void setMolecule(Molecule molecule) {
        setUserObject(molecule);
    }

    public int getRgroupId() {
        return rgroupId;
    }

    public boolean isUnused() {
        return unused;
    }

    @Override
    public MarkushTreeNode getParent() {
        return (MarkushTreeNode) super.getParent();
    }

    /**
     * For example, an R-group with 150 fragments is captioned as its name followed by "[100 /
     * 150]" in gray, and one with 3 fragments as its name followed by "[3]".
     */
    public String getNodeCaption() {
        if (rgroupId == -1) {
            // Root node
            return String.format(SCAFFOLD_LABEL, fragModel.getFullDisplayName(rgroupId));
        }

        String name = fragModel.getFullDisplayName(rgroupId);

        if (unused) {
            return String.format(UNUSED_RGROUP_LABEL, name);
        }

        return String.format(isShownPartially() ? PARTIAL_RGROUP_LABEL : RGROUP_LABEL,
                name, fragmentCount);
    }

    public boolean isShownPartially() {
        return fragmentCount > MAX_FUSED_FRAGMENTS;
    }

    /**
     * Only the first MAX_FUSED_FRAGMENTS fragments are fused, while fragmentCount keeps the full
     * size so the caption can show the truncation. Hit coloring is applied to the new molecule
     * each time.
     */
    public void update() {
        if (rgroupId == -1) {
            setMolecule(fragModel.getScaffold().clone());
        } else {
            List<Molecule> fragments = fragModel.getCurrentClaim().getFragments(rgroupId);
            fragmentCount = fragments.size();
            if (fragments.size() > MAX_FUSED_FRAGMENTS) {
                fragments = fragments.subList(0, MAX_FUSED_FRAGMENTS);
            }
            setMolecule(FusedStructureEditor.fuseFragments(fragments, true));
        }

        // Apply highlighting
        HitColoringUtils.createDocument(getMolecule());
    }

    /**
     * Compares this node's id with every ancestor up to the root. The root has no parent, so it is
     * never recursive.
     */
    boolean isRecursive() {
        for (MarkushTreeNode parentNode = getParent(); parentNode != null; parentNode = parentNode.getParent()) {
            if (parentNode.rgroupId == rgroupId) {
                return true;
            }
        }
        return false;
    }
}
