/*
 * Shows the fragments of one R-group from a shared GuiFragmentModel as a single wrapping row under
 * a titled border, and update reloads both fragments and title from the model. A new renderer is
 * built for each node size, and the preferred size is recomputed whenever the node size or the
 * model changes.
 */
package com.beldetia.markush.ijc.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.ijc.model.GuiFragmentModel;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Draws lists of R-group fragments on the markush viewer.
 */
@Deprecated
class FragmentListView extends JList<Molecule> {

    private final GuiFragmentModel fragModel;
    private final int rgroupId;
    private final TitledBorder titledBorder;

    private int nodeSize;

    FragmentListView(GuiFragmentModel fragModel, int rgroupId, int nodeSize) {
        this.fragModel = fragModel;
        this.rgroupId = rgroupId;

        // Runs before the border is built, while the list still has its default empty model, so
        // the fixed empty size is applied first.
        setNodeSize(nodeSize);

        titledBorder = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.DARK_GRAY, 1),
                fragModel.getDisplayName(rgroupId));
        Border emptyBorder = BorderFactory.createEmptyBorder(3, 5, 3, 5);
        setBorder(BorderFactory.createCompoundBorder(emptyBorder, titledBorder));

        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        setVisibleRowCount(1);
        setDropMode(DropMode.INSERT);
        setDragEnabled(true);
        // Any finished, non-empty selection is cleared at once, so no item stays selected.
        getSelectionModel().addListSelectionListener(e -> {
            ListSelectionModel model = getSelectionModel();
            if (!e.getValueIsAdjusting() && !model.isSelectionEmpty()) {
                model.clearSelection();
            }
        });
    }

    void update() {
        // setListData installs a new model through setModel, so the preferred size is recomputed
        // and the list repainted.
        setListData(new Vector<>(fragModel.getFragments(rgroupId)));
        titledBorder.setTitle(fragModel.getDisplayName(rgroupId));
    }

    @Override
    public void setModel(ListModel<Molecule> model) {
        super.setModel(model);
        updatePreferredSize();
        repaint();
    }

    void setNodeSize(int nodeSize) {
        this.nodeSize = nodeSize;
        setCellRenderer(new MultilineMoleculeListCellRenderer(nodeSize, nodeSize, 1));
        updatePreferredSize();
    }

    /**
     * For example, an empty list with node size 80 asks for 80 by 110; null lets JList work out
     * the size from its cells.
     */
    private void updatePreferredSize() {
        // An empty list keeps a fixed size; otherwise the size is computed from the content.
        setPreferredSize(getModel().getSize() == 0
                ? new Dimension(nodeSize, nodeSize + 30)
                : null);
    }
}
