/*
 * Side panel for the claim hierarchy that shows one of three cards. It shows the inherited
 * placeholder when no fragment model is set, a create button when the model has no claims, and
 * otherwise the ClaimHierarchyView tree. updateView picks the card once at construction and again
 * whenever the tree notifies its simple listeners.
 */
package com.beldetia.markush.editor.view;

import com.beldetia.markush.editor.model.GuiFragmentModel;

import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;

public final class ClaimHierarchyViewPanel extends AbstractSidePanel {

    private static final String EMPTY_HIERARCHY_COMPONENT = "empty_hierarchy";
    private static final String TREE = "tree";
    
    private final ClaimHierarchyView tree = new ClaimHierarchyView();
    
    public ClaimHierarchyViewPanel() {
        addCard(createEmptyHierarchyComponent(), EMPTY_HIERARCHY_COMPONENT);
        addCard(tree, TREE);
        
        tree.addSimpleListener(this::updateView);
        updateView();
    }

    public void setFragmentModel(GuiFragmentModel fragModel) {
        tree.setFragmentModel(fragModel);
    }
    
    private void updateView() {
        final String componentToShow = tree.getFragmentModel()
                .map(fragModel -> fragModel.hasNoClaims() ? EMPTY_HIERARCHY_COMPONENT : TREE)
                .orElse(NO_MODEL_COMPONENT);

        showCard(componentToShow);
    }

    private JComponent createEmptyHierarchyComponent() {
        final JButton button = new JButton("Create Claim Hierarchy");
        
        // Checked again at click time, so a click after claims exist, or with no model, does
        // nothing.
        button.addActionListener(e -> {
            final Optional<GuiFragmentModel> fragModel = tree.getFragmentModel();
            if (fragModel.isPresent() && fragModel.get().hasNoClaims()) {
                fragModel.get().createRootClaim();
            }
        });
        
        // Centred horizontally inside the scroll pane that addCard wraps the card in.
        return AbstractSidePanel.centered(button);
    }
}
