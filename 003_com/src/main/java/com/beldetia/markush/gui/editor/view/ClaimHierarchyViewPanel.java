package com.beldetia.markush.gui.editor.view;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Card Panel for the Claim hierarchy view showing with a "Create claim hierarchy" button
 * when the Markush fragment doesn't contain any Claims.
 */
public final class ClaimHierarchyViewPanel extends AbstractSidePanel {

    private static final String EMPTY_HIERARCHY_COMPONENT = "empty_hierarchy";

    private static final String TREE = "tree";

    private final ClaimHierarchyView tree;


    public ClaimHierarchyViewPanel() {
        tree = new ClaimHierarchyView();

        addCard(createEmptyHierarchyComponent(), EMPTY_HIERARCHY_COMPONENT);
        addCard(tree, TREE);
        // Chooses the card again whenever the claim tree model notifies, for example after the
        // root claim is created.
        tree.addSimpleListener(this::updateView);
        updateView();
    }

    /**
     * Sets the {@link GuiFragmentModel} of the current editor.
     *
     * @param fragModel root claim model
     */
    public void setFragmentModel(GuiFragmentModel fragModel) {
        tree.setFragmentModel(fragModel);
    }


    private void updateView() {
        String componentToShow = tree.getFragmentModel()
                .map(fragModel -> fragModel.hasNoClaims() ? EMPTY_HIERARCHY_COMPONENT : TREE)
                .orElse("no_model");
        showCard(componentToShow);
    }

    private JComponent createEmptyHierarchyComponent() {
        JButton button = new JButton("Create Claim Hierarchy");
        button.addActionListener(e -> {
            Optional<GuiFragmentModel> fragModel = tree.getFragmentModel();

            // Checked again on click, because the model may already have claims, and a second root
            // claim must not be created.
            if (fragModel.isPresent() && fragModel.get().hasNoClaims()) {
                fragModel.get().createRootClaim();
            }
        });
        return centered(button);
    }
}
