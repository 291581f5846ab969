/*
 * Checks the structure of an editable fragment model in the background and keeps the latest error
 * and warning results for status queries from the GUI. Creation registers the checker with the
 * model and queues a first check; each FragmentModelActualChangeEvent takes a new snapshot of the
 * Markush structure and queues another run. A run reduces the checker results to affected R-group
 * member indices and claim ids per severity, swaps them in under the object lock, then fires a
 * ModelCheckedEvent on the Swing event thread.
 */
package com.beldetia.markush.gui.editor.model;

import beldetia.checkers.CheckerSeverity;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.checker.MarkushCheckerResult;
import com.beldetia.markush.gui.checker.CheckerStatus;
import com.beldetia.markush.gui.checker.MarkushCheckerRunner;
import com.beldetia.markush.gui.editor.model.events.FragmentModelActualChangeEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.ModelCheckedEvent;
import com.beldetia.markush.model.ClaimId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

public class FragmentModelChecker implements Runnable {

    /**
     * One worker thread shared by all checkers, so queued checks run one after another and a
     * runner is never used by two runs at once.
     */
    private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();

    private final GuiFragmentModel fragModel;

    private final MarkushCheckerRunner runner = new MarkushCheckerRunner();

    /**
     * Starts empty so every status is OK before the first run; results are replaced whole, never
     * modified.
     */
    private CombinedCheckerResult errors = new CombinedCheckerResult();

    private CombinedCheckerResult warnings = new CombinedCheckerResult();

    /**
     * Snapshot taken on the caller's thread; a run uses whatever value is stored when it starts,
     * so the latest change wins when checks queue up.
     */
    private Molecule markush;

    /**
     * Keeps no reference; the instance stays reachable through the listener and registration it
     * adds to the model.
     */
    public static void create(GuiFragmentModel fragModel) {
        new FragmentModelChecker(fragModel);
    }

    private FragmentModelChecker(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
        fragModel.registerChecker(this);
        fragModel.addListener(this::onModelChange);

        // Non-editable models are never checked, so their statuses stay OK.
        if (fragModel.isEditable()) {
            markush = fragModel.getMarkush();
            threadPool.execute(this);
        }
    }

    @Override
    public void run() {
        runner.setMolecule(markush);
        runner.checkAndWait();

        CombinedCheckerResult newErrors =
                getCombinedCheckerResult(runner.getMolecule(), runner.getResultList(), CheckerSeverity.ERROR);
        CombinedCheckerResult newWarnings =
                getCombinedCheckerResult(runner.getMolecule(), runner.getResultList(), CheckerSeverity.WARNING);
        // Both sets are swapped in one locked step so a getStatus call never sees errors from one
        // run and warnings from another.
        synchronized (this) {
            errors = newErrors;
            warnings = newWarnings;
        }

        // Notification is posted to the Swing event thread because listeners update the GUI.
        SwingUtilities.invokeLater(() -> fragModel.fireModelEvent(new ModelCheckedEvent(fragModel)));
    }

    private CombinedCheckerResult getCombinedCheckerResult(RgMolecule markush, List<StructureCheckerResult> results,
                                                           CheckerSeverity severity) {
        Map<Integer, Set<Integer>> indexMap = collectFragmentIndexMap(markush, results, severity);
        // Only MarkushCheckerResult instances carry claim ids; other results contribute just to
        // the index map.
        Set<ClaimId> claimIds = results.stream()
                .filter(r -> r instanceof MarkushCheckerResult)
                .filter(r -> r.getSource().getDescriptor().getSeverity() == severity)
                .map(r -> (MarkushCheckerResult) r)
                .map(MarkushCheckerResult::getClaimIds)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        return new CombinedCheckerResult(indexMap, claimIds);
    }

    public static Map<Integer, Set<Integer>> collectFragmentIndexMap(
            RgMolecule markush, Collection<StructureCheckerResult> checkerResults, CheckerSeverity severity) {
        Set<MolAtom> problematicAtoms = new HashSet<>();
        for (StructureCheckerResult result : checkerResults) {
            // A null severity keeps results of all severities.
            if (severity != null && result.getSource().getDescriptor().getSeverity() != severity) continue;

            problematicAtoms.addAll(result.getAtoms());
            // A flagged bond marks both of its end atoms as problematic.
            for (MolBond bond : result.getBonds()) {
                problematicAtoms.add(bond.getAtom1());
                problematicAtoms.add(bond.getAtom2());
            }
        }

        Map<Integer, Set<Integer>> problemMap = new HashMap<>();

        // Key -1 marks a problem in the root structure
        if (containsProblematicAtom(markush.getRoot(), problematicAtoms)) {
            problemMap.put(-1, Collections.emptySet());
        }

        // Keys are R-group ids, not loop indices, and only R-groups with a problem get an entry.
        // E.g. R-group at index 0 with id 2 whose member 1 holds a flagged atom yields {2: {1}}.
        IntStream.range(0, markush.getRgroupCount()).forEach(i -> {
            Set<Integer> memberIndices = IntStream.range(0, markush.getRgroupMemberCount(i))
                    .filter(j -> containsProblematicAtom(markush.getRgroupMember(i, j), problematicAtoms))
                    .boxed()
                    .collect(Collectors.toSet());
            if (!memberIndices.isEmpty()) {
                problemMap.put(markush.getRgroupId(i), memberIndices);
            }
        });

        return problemMap;
    }

    private static boolean containsProblematicAtom(Molecule mol, Set<MolAtom> problematicAtoms) {
        return mol.atoms().stream().anyMatch(problematicAtoms::contains);
    }

    private void onModelChange(FragmentModelEvent e) {
        if (!fragModel.isEditable()) return;

        // Other event types do not change the structure, so they do not trigger a recheck.
        if (e instanceof FragmentModelActualChangeEvent) {
            markush = fragModel.getMarkush();
            threadPool.execute(this);
        }
    }

    public MarkushCheckerRunner getCheckerRunner() {
        return runner;
    }

    /**
     * Errors take precedence over warnings; passing -1 reports the root structure.
     */
    public synchronized CheckerStatus getStatus(int rgroupId) {
        if (errors.indexMap.containsKey(rgroupId)) return CheckerStatus.ERROR;
        if (warnings.indexMap.containsKey(rgroupId)) return CheckerStatus.WARNING;
        return CheckerStatus.OK;
    }

    /**
     * Looks up a single member by its index within the R-group given by id, with missing entries
     * treated as empty sets.
     */
    public synchronized CheckerStatus getStatus(int rgroupId, int fragmentIndex) {
        Set<Integer> errorIndices = errors.indexMap.getOrDefault(rgroupId, Collections.emptySet());
        Set<Integer> warningIndices = warnings.indexMap.getOrDefault(rgroupId, Collections.emptySet());

        if (errorIndices.contains(fragmentIndex)) return CheckerStatus.ERROR;
        if (warningIndices.contains(fragmentIndex)) return CheckerStatus.WARNING;
        return CheckerStatus.OK;
    }

    /**
     * Errors take precedence over warnings, as in the other status queries.
     */
    public synchronized CheckerStatus getStatus(ClaimId claimId) {
        if (errors.claimIds.contains(claimId)) return CheckerStatus.ERROR;
        if (warnings.claimIds.contains(claimId)) return CheckerStatus.WARNING;
        return CheckerStatus.OK;
    }

    private static class CombinedCheckerResult {

        final Map<Integer, Set<Integer>> indexMap;
        final Set<ClaimId> claimIds;

        CombinedCheckerResult() {
            this(Collections.emptyMap(), Collections.emptySet());
        }

        CombinedCheckerResult(Map<Integer, Set<Integer>> indexMap, Set<ClaimId> claimIds) {
            this.indexMap = indexMap;
            this.claimIds = claimIds;
        }
    }
}
