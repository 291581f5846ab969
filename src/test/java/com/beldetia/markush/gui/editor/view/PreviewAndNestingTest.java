package com.beldetia.markush.gui.editor.view;

import static com.beldetia.markush.gui.SwingTestSupport.closeAll;
import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.flush;
import static com.beldetia.markush.gui.SwingTestSupport.markush;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static com.beldetia.markush.gui.SwingTestSupport.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.view.MoleculeDisplayComponent;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** The preview enumerates the selection, the nesting view follows the selected path, the search box selects. */
class PreviewAndNestingTest {

    private static List<Molecule> shown(java.awt.Container panel) throws Exception {
        return onEdt(() -> find(panel, MoleculeDisplayComponent.class).stream()
                .map(MoleculeDisplayComponent::getMolecule).collect(Collectors.toList()));
    }

    private static List<Molecule> awaitShown(java.awt.Container panel, int count) throws Exception {
        for (int i = 0; i < 100 && shown(panel).size() != count; i++) {
            flush();
        }
        return shown(panel);
    }

    @Test
    void previewNestingAndSearchBoxFollowTheSelection() throws Exception {
        GuiFragmentModel model = new GuiFragmentModel(markush(), false);
        PreviewPanel preview = onEdt(() -> new PreviewPanel(model));
        NestingViewPanel nesting = onEdt(() -> new NestingViewPanel(model));
        RgroupSearchBox search = onEdt(() -> new RgroupSearchBox(model));

        // nothing selected: the whole Markush, Cl / Br / CH2OH benzenes with the amino group
        List<Molecule> enumerated = awaitShown(preview, 3);
        assertEquals(3, enumerated.size());
        assertTrue(enumerated.stream().allMatch(m -> m.getAtomCount(7) == 1 && m.getAtomCount(0) == 0));
        assertEquals(Set.of(1), enumerated.stream().map(m -> m.getAtomCount(35)).filter(n -> n > 0)
                .collect(Collectors.toSet()));
        assertTrue(onEdt(() -> find(nesting, JLabel.class).stream().anyMatch(l -> !l.getText().isEmpty())));

        // only Br of R1 selected: one structure
        onEdt(() -> {
            model.getSelectionModel().selectNextRgroup(1);
            model.getSelectionModel().selectFragments(1, 1, 1);
        });
        enumerated = awaitShown(preview, 1);
        assertEquals(1, enumerated.size());
        assertEquals(1, enumerated.get(0).getAtomCount(35));

        // the search box selects R3: the nesting view shows scaffold, R1 member with R3, and R3
        onEdt(() -> search.setSelectedItem(search.getModel().getElementAt(3)));
        assertEquals(3, search.getSelectedItem().getRgroupId());
        assertEquals(Set.of(3), model.getSelectionModel().getExplicitlySelectedRgroupIds());
        List<Molecule> path = shown(nesting);
        assertEquals(3, path.size());
        assertEquals(8, path.get(0).getAtomCount());
        assertEquals(1, path.get(2).getAtomCount(8));

        // a selection made elsewhere shows in the box
        onEdt(() -> model.getSelectionModel().selectNextRgroup(2));
        assertEquals(2, search.getSelectedItem().getRgroupId());
        assertEquals(2, shown(nesting).size());

        // shown in a window, a cleared selection lays out the hint in place of the chain
        JFrame frame = show(nesting);
        flush();
        onEdt(() -> model.getSelectionModel().getTreeSelectionModel().clearSelection());
        flush();
        assertTrue(onEdt(() -> find(nesting, JLabel.class, l -> !l.getText().isEmpty()).getWidth()) > 0);
        closeAll(frame);

        // an empty scaffold is reported, not enumerated
        GuiFragmentModel empty = new GuiFragmentModel(new beldetia.struc.RgMolecule(), false);
        PreviewPanel emptyPreview = onEdt(() -> new PreviewPanel(empty));
        assertEquals("Markush structure is empty.", onEdt(() -> find(emptyPreview, JLabel.class).get(0).getText()));
    }
}
