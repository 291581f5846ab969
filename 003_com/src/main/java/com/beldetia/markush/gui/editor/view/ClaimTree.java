package com.beldetia.markush.gui.editor.view;

import com.beldetia.markush.gui.editor.model.ClaimTreeModel;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.model.ClaimId;

import java.util.Optional;

import javax.swing.JTree;
import javax.swing.border.EmptyBorder;

/**
 * Tree based list of {@link ClaimId}s which can be shown in a list flattened or as a tree (which depends on {@link
 * #flattened}). Provides a text label for claims based on their position in the
 * {@link com.beldetia.markush.model.ClaimsFragmentModel} which belongs to the current {@link GuiFragmentModel}
 */
public class ClaimTree extends JTree {

    protected final ClaimTreeModel model = new ClaimTreeModel();

    private boolean flattened;

    public ClaimTree(GuiFragmentModel fragmentModel, boolean followModelChanges) {
        this();
        setFragmentModel(fragmentModel, followModelChanges);
    }

    public ClaimTree() {
        setBorder(new EmptyBorder(10, 10, 10, 10));
        setExpandsSelectedPaths(true);
        setShowsRootHandles(true);
        setScrollsOnExpand(true);
        // Zero turns off expanding and collapsing by click, so the deep view stays fully expanded.
        setToggleClickCount(0); // disable expanding/colapsing nodes when clicked
        setRootVisible(false);
        // When a subclass overrides this method, the override runs here before the subclass
        // constructor body.
        setTreeModel(false);

        // Each model change rebuilds rows, so they are expanded again.
        model.addSimpleListener(this::expandAllNodes);
    }

    /**
     * @param newModel the new model displayed in tree.
     */
    public void setFragmentModel(GuiFragmentModel newModel) {
        setFragmentModel(newModel, true);
    }

    /**
     * @param newModel           the new model displayed in tree.
     * @param followModelChanges update the ClaimTree when the newModel updates.
     */
    public void setFragmentModel(GuiFragmentModel newModel, boolean followModelChanges) {
        model.setFragmentModel(newModel, followModelChanges);
    }

    public void addSimpleListener(Runnable listener) {
        model.addSimpleListener(listener);
    }

    public void removeSimpleListener(Runnable listener) {
        model.removeSimpleListener(listener);
    }

    public boolean isFlattened() {
        return flattened;
    }

    protected void setTreeModel(boolean flattened) {
        this.flattened = flattened;

        if (flattened) {
            setModel(model.createFlatTreeModel());
        } else {
            setModel(model.createDeepTreeModel());
            expandAllNodes();
        }
    }

    protected Optional<GuiFragmentModel> getFragmentModel() {
        return model.getFragmentModel();
    }

    protected void expandAllNodes() {
        // A flat list has no nested rows to expand.
        if (flattened) {
            return;
        }

        // getRowCount grows as rows expand, so the loop also reaches descendants shown by earlier
        // expansions.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    @Override
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (!(value instanceof ClaimId)) {
            return value.toString();
        }
        GuiFragmentModel fragModel = getFragmentModel().orElse(null);
        if (fragModel == null) {
            return value.toString();
        }
        ClaimId claimId = (ClaimId) value;
        // For example "Claim 3", or in the flat list "Claim 3 (depends on Claim 1)".
        String text = "Claim " + fragModel.getClaimNumber(claimId);

        if (flattened) {
            ClaimId parent = fragModel.getParentClaim(claimId);

            if (parent != null) {
                text += " (depends on Claim " + fragModel.getClaimNumber(parent) + ")";
            }
        }
        return text;
    }
}
