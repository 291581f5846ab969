/*
 * Installs a stub ReferenceProvider as the global ReferenceProviderService instance. It then
 * triggers the table's popup action, which hands the clicked row's structure to startLinking and
 * stores the returned reference on that model row. The test checks that a sorted view row is
 * mapped to the right model row, and that nothing is linked while the provider reports no loaded
 * document. close resets the global instance to null so that no later test sees this provider.
 */
package com.beldetia.markush.gui.document;

import static com.beldetia.markush.gui.SwingTestSupport.button;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static com.beldetia.markush.gui.SwingTestSupport.popup;
import static com.beldetia.markush.gui.SwingTestSupport.whenWindowShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.structures.model.ColumnType;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableModelOptions;
import com.beldetia.markush.gui.structures.view.StructureTableView;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** "Add Reference to Document..." hands the row's structure to the host's provider and links its answer. */
class ReferenceProviderServiceTest {

    private JFrame frame;

    @AfterEach
    void close() throws Exception {
        ReferenceProviderService.setInstance(null);
        onEdt(() -> frame.dispose());
    }

    /** The host's provider: answers with a reference for each structure it is asked to link. */
    private static final class HostProvider implements ReferenceProvider {
        /**
         * Set to false in the second half of the test to simulate a host with no open document.
         */
        boolean loaded = true;
        /**
         * Holds every structure passed to startLinking in call order, so its size also numbers the
         * reference strings.
         */
        final List<Molecule> targets = new ArrayList<>();

        @Override
        public boolean isDocumentLoaded(String contextKey) {
            return loaded;
        }

        @Override
        public void startLinking(String contextKey, ReferenceLinkingSupport client) {
            targets.add(client.getTargetStructure());
            // Answers synchronously, so the first call links "page-1" before the popup action
            // returns.
            client.linkReference("page-" + targets.size());
        }

        @Override
        public void linkMolecules(String contextKey, Collection<Molecule> molecules) {
        }
    }

    @Test
    void addReferenceToDocumentLinksTheRow() throws Exception {
        HostProvider provider = new HostProvider();
        ReferenceProviderService.setInstance(provider);
        assertTrue(ReferenceProviderService.isDefined());
        StructureTableModel model = new StructureTableModel(null, new StructureTableModelOptions());
        model.addColumn("Name", ColumnType.STRING);
        for (String smiles : List.of("Cc1ccccc1", "CCc1ccccc1")) {
            model.insertEmptyRow();
            model.setMolecule(model.size() - 1, MolImporter.importMol(smiles), null);
        }
        // The Name values go into column 2, which is also the column sorted below.
        model.setValueAt("toluene", 0, 2);
        model.setValueAt("ethylbenzene", 1, 2);
        StructureTableView view = onEdt(() -> {
            frame = new JFrame();
            StructureTableView v = new StructureTableView(model);
            frame.add(new JScrollPane(v));
            frame.setSize(600, 400);
            frame.setVisible(true);
            return v;
        });

        // Sorted by name: view row 0 is the model's row 1.
        onEdt(() -> {
            // One toggle sorts ascending, so "ethylbenzene" comes before "toluene" and view row 0
            // shows model row 1.
            view.getRowSorter().toggleSortOrder(2);
            // The popup opens over column 1 of the view row, five pixels inside the cell.
            Rectangle r = view.getCellRect(0, 1, true);
            button(popup(view, r.x + 5, r.y + 5), "Add Reference to Document...").doClick();
        });
        // The provider received ethylbenzene, with eight heavy atoms, and not toluene, which has
        // seven.
        assertEquals(8, provider.targets.get(0).getAtomCount());
        assertEquals("page-1", model.getReference(1));
        assertNull(model.getReference(0));

        // With no document open, the user is told so and nothing is linked.
        provider.loaded = false;
        // Any dialog that opens, here the no-document notice, is closed with OK.
        whenWindowShows(JDialog.class::isInstance, dialog -> button(dialog, "OK").doClick());
        onEdt(() -> {
            // View row 1 is toluene, which is model row 0.
            Rectangle r = view.getCellRect(1, 1, true);
            button(popup(view, r.x + 5, r.y + 5), "Add Reference to Document...").doClick();
        });
        // startLinking is not called again, so the target list still holds one structure.
        assertEquals(1, provider.targets.size());
        assertNull(model.getReference(0));
    }
}
