package com.beldetia.markush.ijc.model;

import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A {@code TreeModel} which is rooted on a scaffold molecule from the
 * {@link GuiFragmentModel}. The R-groups of the fragment model are the children
 * of this root (nested R-groups are recursively handled). All nodes of the
 * tree are {@code MarkushTreeNode}.
 *
 * @see MarkushTreeNode
 *
 * @deprecated
 */
@Deprecated
public class MarkushTreeModel extends DefaultTreeModel {
    private final GuiFragmentModel fragModel;

    /**
     * Constructs a {@code TreeModel} from the input fragment model.
     *
     * @param fragModel {@code GuiFragmentModel} to be used in model
     */
    public MarkushTreeModel(GuiFragmentModel fragModel) {
        // The root comes from a static helper because super must run before fields are set;
        // children are built only after fragModel is assigned.
        super(createRoot(fragModel));
        this.fragModel = fragModel;
        createChildren(getRoot());
    }

    @Override
    public MarkushTreeNode getRoot() {
        return (MarkushTreeNode) super.getRoot();
    }

    private static TreeNode createRoot(GuiFragmentModel fragModel) {
        return new MarkushTreeNode(fragModel);
    }

    private void createChildren(MarkushTreeNode node) {
        // Stops at a node whose R-group already appears above it, so a self-referencing R-group
        // adds one repeated node and no more.
        if (node.isRecursive()) {
            return;
        }
        // -1 marks the root, whose only fragment is the scaffold.
        List<Molecule> fragments = node.getRgroupId() == -1
                ? List.of(fragModel.getScaffold())
                : fragModel.getFragments(node.getRgroupId());
        Set<Integer> rgroupSet = FragmentModelUtils.collectReferencedRgroupIds(this.fragModel, fragments);
        List<MarkushTreeNode> nodeList = new ArrayList<>();
        // Children follow display order, restricted to the ids referenced by this node's
        // fragments.
        for (int rgroupId : fragModel.collectDisplaySortedRgroupIds()) {
            if (rgroupSet.contains(rgroupId)) {
                nodeList.add(new MarkushTreeNode(fragModel, rgroupId));
            }
        }
        for (MarkushTreeNode child: nodeList) {
            // Added before recursing because isRecursive walks the parent chain.
            node.add(child);
            createChildren(child);
        }
    }

}
