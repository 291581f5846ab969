package com.beldetia.markush.gui.hitcoloring;

import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.BehindLicenceCheck;
import com.beldetia.markush.gui.SwingTestSupport;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.MarkushEditorModel;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.view.StructureListStatusPanel;
import com.beldetia.markush.gui.structures.view.StructureListView;
import com.beldetia.markush.search.MarkushMatcher;
import com.beldetia.markush.search.MarkushMatchingType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Validating an example list against the Markush, the status panel and the hit colouring. */
class HitColoringControllerTest {

    private JFrame frame;

    @AfterEach
    void close() throws Exception {
        onEdt(() -> frame.dispose());
    }

    private static void waitForValidation(StructureTableModel table) throws Exception {
        for (int i = 0; i < 200 && (onEdt(table::isValidationInProgress)
                || onEdt(() -> table.getHitColoringCache(0).isEmpty())); i++) {
            Thread.sleep(50);
        }
        onEdt(() -> { });
    }

    /**
     * Matchers as the worker's createMatcher makes them, allocated behind the "Markush Search" check: the type and
     * the constructor's field initializers, then the worker's time limit and Markush.
     */
    private static ThreadLocal<MarkushMatcher> matchers(MarkushMatchingType type, long timeLimit, Molecule markush) {
        return ThreadLocal.withInitial(() -> {
            try {
                Constructor<?> idGenerator = Class.forName(
                        "com.beldetia.markush.search.MarkushMatcherUtils$IdGenerator").getDeclaredConstructor();
                idGenerator.setAccessible(true);
                MarkushMatcher matcher = BehindLicenceCheck.allocate(MarkushMatcher.class, "matchingType", type,
                        "ratomExpansionIdGenerator", idGenerator.newInstance(), "timeLimit", 60_000_000_000L);
                matcher.setTimeLimit(timeLimit);
                matcher.setMarkush(markush);
                return matcher;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void validationShowsMatchingRowsAndColoursTheMarkush() throws Exception {
        GuiFragmentModel fragModel = SwingTestSupport.editableModel(SwingTestSupport.phenylMarkush());
        MarkushEditorModel model = new MarkushEditorModel(fragModel);
        List<Molecule> compounds = List.of(MolImporter.importMol("Cc1ccccc1"), MolImporter.importMol("Clc1ccccc1"),
                MolImporter.importMol("Brc1ccccc1"));
        StructureTableModel table = onEdt(() -> model.addExampleList("Examples", compounds).getTableModel());
        StructureListView view = onEdt(() -> new StructureListView(table));
        StructureListStatusPanel status = onEdt(() -> {
            StructureListStatusPanel p = new StructureListStatusPanel(view);
            frame = new JFrame();
            frame.add(p);
            frame.pack();
            return p;
        });
        JLabel matching = find(status, JLabel.class, l -> l.getText().startsWith("Matching"));

        // The validation runs MarkushMatcher, which the licence check refuses: no row counts as valid.
        onEdt(table::updateValidation);
        waitForValidation(table);
        assertTrue(table.getHitColoringCache(0).isError());
        assertEquals("Matching: 0 / 3", onEdt(matching::getText));
        assertThrows(LicenseException.class, () -> new MarkushMatcher(MarkushMatchingType.FULL));

        // Behind the check: the controller's own worker, started as updateHitColoring starts it, with its
        // matchers allocated behind the check.
        Object controller = BehindLicenceCheck.get(table, "hitColoringController");
        Molecule markush = fragModel.getCurrentClaim().getMarkush();
        onEdt(() -> {
            table.clearHitColoringCaches(0, -1);
            Constructor<?> constructor = Class.forName(HitColoringController.class.getName() + "$BackgroundWorker")
                    .getDeclaredConstructor(HitColoringController.class, StructureTableModel.class);
            constructor.setAccessible(true);
            SwingWorker<?, ?> worker = (SwingWorker<?, ?>) constructor.newInstance(controller, table);
            BehindLicenceCheck.set(worker, "matchers", matchers(MarkushMatchingType.FULL, 10000, markush));
            BehindLicenceCheck.set(worker, "partialMatchers", matchers(MarkushMatchingType.PARTIAL, 20000, markush));
            BehindLicenceCheck.set(controller, "worker", worker);
            worker.execute();
        });
        waitForValidation(table);
        assertEquals(List.of(StructureValidationStatus.VALID, StructureValidationStatus.VALID,
                StructureValidationStatus.INVALID), List.of(table.getValidationStatus(0), table.getValidationStatus(1),
                table.getValidationStatus(2)));
        assertEquals("Matching: 2 / 3", onEdt(matching::getText));
        assertEquals("Examples", model.getExampleList(0).getName());

        // Selecting a valid row colours its hit on the Markush: the chlorine fragment, not the methyl.
        onEdt(() -> table.setSelectedIndices(List.of(1)));
        for (int i = 0; i < 100 && onEdt(() -> fragModel.getRgroupHitStatus(1)) == RgroupHitStatus.UNUSED; i++) {
            Thread.sleep(50);
        }
        assertNotEquals(RgroupHitStatus.UNUSED, onEdt(() -> fragModel.getRgroupHitStatus(1)));
        List<Integer> methyl = onEdt(() -> colour(fragModel.getCurrentClaim().getFragments(1).get(0)));
        List<Integer> chloro = onEdt(() -> colour(fragModel.getCurrentClaim().getFragments(1).get(1)));
        assertEquals(List.of(1, 1), methyl);
        assertEquals(List.of(1, 2), chloro);
    }

    private static List<Integer> colour(Molecule fragment) {
        List<Integer> colours = new ArrayList<>();
        for (MolAtom atom : fragment.atoms()) {
            colours.add(atom.getSetSeq());
        }
        return colours;
    }

}
