package com.beldetia.markush.ijc.model;

import beldetia.marvin.paint.internal.properties.NonVisiblePropertyKey;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.util.mol.MoleculeUtils;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of tree for the Markush structure of {@link GuiFragmentModel}.
 * <p>
 * The root node of tree is associated with the scaffold molecule. The children
 * of the root represent the R-groups. In case of nested R-groups the children
 * of an R-group node are the direct branches of that R-group.
 * <p>
 * The nested R-groups are not continuously expanded infinitely, only a single
 * level expansion happens.
 * <p>
 * The molecule content of a node depends on its association:<br>
 * - The root node is associated with the scaffold.<br>
 * - Inner nodes are associated with the fragments of the related R-group.<br>
 * In this case the fragments are concatenated.<br>
 *
 * @see GuiFragmentModel
 * @see MarkushTreeModel
 *
 * @deprecated
 */
@Deprecated
public class MarkushTreeNode extends DefaultMutableTreeNode {
    /**
     * The maximum number of fragments which will be fused for node molecule.
     * Nodes which exceeds the limit will be partially fused.
     */
    public static final int MAX_FUSED_FRAGMENTS = 100;

    private static final String SCAFFOLD_LABEL = "<html>%s</html>";
    private static final String RGROUP_LABEL = "<html>%s <font color=#808080>[%d]</font></html>";
    /**
     * Example: 250 fragments show as "[100 / 250]".
     */
    private static final String PARTIAL_RGROUP_LABEL =
            "<html>%s <font color=#808080>[" + MAX_FUSED_FRAGMENTS + " / %d]</font></html>";

    private final int rgroupId;
    private final GuiFragmentModel fragModel;
    /**
     * Stays 0 for the root; only R-group nodes set it in update.
     */
    private int fragmentCount = 0;

    MarkushTreeNode(GuiFragmentModel model) {
        // -1 marks the scaffold root.
        this(model, -1);
    }

    MarkushTreeNode(GuiFragmentModel model, int rgroupId) {
        this.rgroupId = rgroupId;
        fragModel = model;
        // Runs in the constructor so the node has its molecule and count before it is inserted
        // into a tree.
        update();
    }

    /**
     * Returns the user object of this node, which is the molecule associated
     * with this node. Overrides {@link #getUserObject() } in order to specify a
     * correct return type.
     *
     * @return the molecule associated with this node
     */
    @Override
    public Molecule getUserObject() {
        return (Molecule) super.getUserObject();
    }

    /**
     * Returns the molecule associated with this node.
     *
     * @return the molecule associated with this node
     */
    public Molecule getMolecule() {
        return getUserObject();
    }

    void setMolecule(Molecule mol) {
        setUserObject(mol);
    }

    /**
     * Returns the R-group ID of this node. It returns {@code -1} if the root
     * node is associated with the scaffold.
     *
     * @return the R-group ID of this node
     */
    public int getRgroupId() {
        return rgroupId;
    }

    /**
     * Returns the parent node of this node.
     *
     * @return the parent of this node
     */
    @Override
    public MarkushTreeNode getParent() {
        return (MarkushTreeNode) super.getParent();
    }

    /**
     * Returns the caption (or display name) of this node. It may contain HTML
     * formatting.
     *
     * @return the caption of this node
     */
    public String getNodeCaption() {
        if (this.rgroupId == -1) {
            // The scaffold caption carries no fragment count.
            return String.format(SCAFFOLD_LABEL, fragModel.getDisplayName(rgroupId));
        } else {
            String name = fragModel.getDisplayName(rgroupId);
            return String.format(isShownPartially() ? PARTIAL_RGROUP_LABEL : RGROUP_LABEL,
                    name, fragmentCount);
        }
    }

    /**
     * Reports if the molecule content is partially fused from fragments.
     * <p>
     * The fusing is partial when there are more fragments than the maximum allowed fusion count.
     *
     * @return {@code true} if the molecule content is partially fused
     * @see #MAX_FUSED_FRAGMENTS
     */
    public boolean isShownPartially() {
        // Exactly 100 fragments is still full; 101 is partial.
        return fragmentCount > MAX_FUSED_FRAGMENTS;
    }

    /**
     * Updates the content of node by collecting the molecule of fragments
     * and joining them into a single molecule. After this operation the node
     * molecule is ready for display in a tree or in other component.
     * <p>
     * Note: This method replaces the node user object with a new molecule.
     */
    public void update() {
        if (rgroupId == -1) {
            // The root holds a clone of the scaffold rather than the model's instance.
            setMolecule(fragModel.getScaffold().clone());
        } else {
            List<Molecule> fragments = fragModel.getFragments(rgroupId);
            // Counted before truncation so the caption shows the total.
            fragmentCount = fragments.size();
            if (fragments.size() > MAX_FUSED_FRAGMENTS) {
                // subList is a view of the model's list; only the first 100 fragments are fused.
                fragments = fragments.subList(0, MAX_FUSED_FRAGMENTS);
            }
            setMolecule(fuseFragments(fragments));
        }
        // Must follow setMolecule so it wraps the molecule just set; the MDocument object itself
        // is not stored.
        new MDocument(getMolecule());
    }

    /**
     * True when any ancestor has the same R-group id; the root has no parent, so it is never
     * recursive.
     */
    boolean isRecursive() {
        MarkushTreeNode parentNode = getParent();
        while (parentNode != null) {
            if (parentNode.rgroupId == this.rgroupId) {
                return true;
            }
            parentNode = parentNode.getParent();
        }
        return false;
    }

    private static Molecule fuseFragments(List<Molecule> fragments) {
        Molecule fusedMol = MoleculeUtils.fuseFragments(fragments, true);
        // An empty list yields the fused result with no display properties copied.
        if (!fragments.isEmpty()) {
            // copy the display properties of the first fragment to the fused molecule
            Molecule from = fragments.get(0);
            String prop1 = NonVisiblePropertyKey.GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY.toString();
            String prop2 = NonVisiblePropertyKey.GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER.toString();
            fusedMol.setPropertyObject(prop1, from.getPropertyObject(prop1));
            fusedMol.setPropertyObject(prop2, from.getPropertyObject(prop2));
        }
        return fusedMol;
    }

}
