package com.beldetia.markush.gui.hitcoloring;

import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel.ClaimModel;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableModel.HitColoringCacheUpdate;
import com.beldetia.markush.search.MarkushMatcher;
import com.beldetia.markush.search.MarkushMatching;
import com.beldetia.markush.search.MarkushMatchingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import static com.beldetia.markush.gui.hitcoloring.HitColoringOptions.ValidationMode.NONHIT_ANALYSIS_FOR_ALL;
import static com.beldetia.markush.gui.hitcoloring.HitColoringOptions.ValidationMode.NONHIT_ANALYSIS_FOR_SELECTED;
import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.isHitAtom;
import static com.beldetia.markush.gui.hitcoloring.StructureValidationStatus.INVALID;
import static com.beldetia.markush.gui.hitcoloring.StructureValidationStatus.VALID;
import static com.beldetia.markush.search.MarkushMatchingType.FULL;
import static com.beldetia.markush.search.MarkushMatchingType.PARTIAL;

/**
 * Controller for updating hit coloring on structures.
 * <p>
 * Coloring information is calculated in background threads
 * and updated asynchronously during this process.
 * When a new coloring calculation is started, old background
 * workers stop, and the calculation starts immediately.
 * <p>
 * Hit coloring information is cached in the table model.
 */
public class HitColoringController {

    /**
     * Partial matching gets twice the time limit of full matching. Each thread-local matcher is
     * created with its limit.
     */
    private static final long FULL_MATCHING_TIME_LIMIT = 10000;
    private static final long PARTIAL_MATCHING_TIME_LIMIT = 20000;
    private static final Logger logger = Logger.getLogger(HitColoringController.class.getName());

    /**
     * This is one static instance for every controller. A worker reads the mode once, in its
     * constructor, so a change only takes effect at the next update.
     */
    private static final HitColoringOptions commonOptions = new HitColoringOptions();
    /**
     * Parallelism is half the common pool's, but at least 1. For example, 7 gives 3 and 1 gives 1.
     * The last argument selects async (FIFO) mode, and there is no uncaught exception handler.
     */
    private static final ForkJoinPool threadPool = new ForkJoinPool(
            Math.max(ForkJoinPool.getCommonPoolParallelism() / 2, 1),
            HitColoringThread::new, null, true);

    /**
     * Written on the EDT and read from pool threads, so it must be volatile. Replacing it is the
     * only way a running worker is cancelled.
     */
    private volatile BackgroundWorker worker;

    /**
     * Returns mutable global coloring options.
     *
     * @return Shared options instance
     */
    public static HitColoringOptions getCommonOptions() {
        return commonOptions;
    }

    private static boolean isHitColoringEnabled() {
        return commonOptions.getValidationMode() != HitColoringOptions.ValidationMode.NO_VALIDATION;
    }

    /**
     * Snapshots the table on the EDT when constructed. Rows are only filled in if their cache was
     * empty at that moment.
     */
    private class BackgroundWorker extends SwingWorker<Void, HitColoringCacheUpdate> {
        private final StructureTableModel tableModel;
        private final ClaimModel claimModel;
        private final List<Integer> selectedStructures;
        private final int structureCount;
        private final List<Molecule> structures;
        private final List<AtomicReference<HitColoringCache>> caches;
        private final boolean validationRequired;
        private final RgMolecule markush;
        /**
         * Each pool thread gets its own clone of the Markush, so concurrent colorings never share
         * one molecule instance.
         */
        private final ThreadLocal<RgMolecule> markushForHitColoring;
        /**
         * Each matcher is created lazily on its thread's first get(), which happens after the
         * constructor has set markush. These matchers and markushForHitColoring are only used for
         * rows with empty caches, which implies validationRequired.
         */
        private final ThreadLocal<MarkushMatcher> matchers = ThreadLocal.withInitial(
                () -> createMatcher(FULL, FULL_MATCHING_TIME_LIMIT));
        private final ThreadLocal<MarkushMatcher> partialMatchers = ThreadLocal.withInitial(
                () -> createMatcher(PARTIAL, PARTIAL_MATCHING_TIME_LIMIT));
        private final HitColoringOptions.ValidationMode validationMode;

        BackgroundWorker(StructureTableModel tableModel) {
            this.tableModel = tableModel;
            GuiFragmentModel fragmentModel = tableModel.getFragmentModel();
            claimModel = fragmentModel.getCurrentClaim();

            validationMode = commonOptions.getValidationMode();
            structureCount = tableModel.getRowCount();
            structures = new ArrayList<>(structureCount);
            caches = new ArrayList<>(structureCount);
            boolean validate = false;
            // Only rows with an empty cache get a cloned molecule. Other rows hold null and are
            // never matched, because the validation and non-hit steps skip non-empty caches.
            for (int i = 0; i < structureCount; ++i) {
                HitColoringCache cache = tableModel.getHitColoringCache(i);
                structures.add(cache.isEmpty() ? tableModel.getMolecule(i).clone() : null);
                caches.add(new AtomicReference<>(cache));
                validate |= cache.isEmpty();
            }
            validationRequired = validate;
            selectedStructures = tableModel.getSelectedIndices();
            markush = validationRequired ? claimModel.getMarkush() : null;
            markushForHitColoring = validationRequired
                    ? ThreadLocal.withInitial(markush::clone) : null;
        }

        private MarkushMatcher createMatcher(MarkushMatchingType type, long timeLimit) {
            MarkushMatcher matcher = new MarkushMatcher(type);
            matcher.setTimeLimit(timeLimit);
            matcher.setMarkush(markush);
            return matcher;
        }

        /**
         * Order matters. The selected rows are validated first because the Markush coloring reads
         * their statuses. Failures are logged and end the run without rethrowing.
         */
        @Override
        protected Void doInBackground() {
            try {
                if (validationRequired) {
                    // Calculate basic validation information about the selected structures.
                    validateSelectedStructures();
                }

                // Markush coloring highlights the sum of hits in the selected structures
                // in the Markush structure
                applyMarkushColoring();

                if (validationRequired) {
                    // Calculate the same data, but for all structures
                    validateAllStructures();

                    // Calculate the non-highlighted (full/partial miss) renderings
                    // for all structures. This is optional (can be disabled for performance reason)
                    calculateNonHitCaches();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            return null;
        }

        /**
         * Runs on the EDT. Rows may have been removed since the snapshot, so indices past the
         * current size are dropped.
         */
        @Override
        protected void process(List<HitColoringCacheUpdate> chunks) {
            if (isCancelledWorker()) {
                return;
            }
            try {
                // Filter out updates for rows that no longer exist in the table model.
                List<HitColoringCacheUpdate> chunksFiltered = chunks.stream()
                        .filter(u -> u.getIndex() < tableModel.size())
                        .collect(Collectors.toList());
                tableModel.setHitColoringCaches(chunksFiltered);
            } catch (Exception e) {
                logger.log(Level.FINE, e.getMessage(), e);
            }
        }

        private boolean isNonHitDisplayEnabled() {
            return validationMode == NONHIT_ANALYSIS_FOR_SELECTED
                    || validationMode == NONHIT_ANALYSIS_FOR_ALL;
        }

        private boolean isDeferredNonHitAnalysisEnabled() {
            return validationMode == NONHIT_ANALYSIS_FOR_ALL;
        }

        private boolean isCancelledWorker() {
            // A worker is cancelled once the controller has started a newer one
            return HitColoringController.this.worker != this;
        }

        private void validateSelectedStructures() {
            executeInParallel(selectedStructures.stream().map(i -> () -> validateStructure(i)));
        }

        private void validateAllStructures() {
            executeInParallel(IntStream.range(0, structureCount).mapToObj(i -> () -> validateStructure(i)));
        }

        /**
         * The all-structures pass revisits the selected rows. The empty-and-UNKNOWN test keeps
         * them from being computed twice.
         */
        private void validateStructure(int index) {
            if (isCancelledWorker()) {
                return;
            }
            // Make sure we do not process dirty cache
            // when coloring of selected structures are
            // already processed in the background worker
            HitColoringCache oldCache = caches.get(index).get();
            if (oldCache.isEmpty() && oldCache.getValidationStatus() == StructureValidationStatus.UNKNOWN) {
                setHitColoringCache(index, createValidationCache(index));
            }
        }

        /**
         * The reference is set before publishing, so later getCache calls in this worker see the
         * new cache immediately. process() may receive several updates in one chunk.
         */
        private void setHitColoringCache(int index, HitColoringCache cache) {
            caches.get(index).set(cache);
            publish(new HitColoringCacheUpdate(index, cache));
        }

        /**
         * Computed off the EDT but applied on it. Cancellation is checked again there, because a
         * newer worker may start before the runnable runs.
         */
        private void applyMarkushColoring() {
            if (isCancelledWorker()) {
                return;
            }
            HitColoring markushColoring = calculateMarkushColoring();
            SwingUtilities.invokeLater(() -> {
                // Set the hit coloring in the EDT
                try {
                    if (!isCancelledWorker())
                        claimModel.getFragmentModel().applyHitColoringToCurrentClaim(markushColoring);
                } catch (Exception e) {
                    logger.log(Level.FINE, e.getMessage(), e);
                }
            });
        }

        /**
         * Non-hit coloring is used only for a single invalid selection. get(0) is reached only
         * after the size check, thanks to short-circuit evaluation.
         */
        private HitColoring calculateMarkushColoring() {
            if (isNonHitDisplayEnabled() && isNonHitDisplayRequired()) {
                return markNonHit(selectedStructures.get(0));
            } else {
                return markHits();
            }
        }

        private boolean isNonHitDisplayRequired() {
            return selectedStructures.size() == 1
                    && getCache(selectedStructures.get(0)).getValidationStatus() == INVALID;
        }

        /**
         * Only VALID selected structures contribute. An empty selection yields HitColoring.EMPTY.
         */
        private HitColoring markHits() {
            HitColoring coloring = HitColoring.EMPTY;
            for (int index : selectedStructures) {
                HitColoringCache cache = getCache(index);
                if (cache.getValidationStatus() == VALID) {
                    coloring = coloring.merge(cache.getMarkushColoring());
                }
            }
            return coloring;
        }

        /**
         * Runs synchronously on the worker thread rather than in the pool.
         */
        private HitColoring markNonHit(int index) {
            updateNonHitCache(index);
            return getCache(index).getMarkushColoring();
        }

        /**
         * Selected rows go first so they finish sooner. The second pass includes them again, but
         * updateNonHitCache only fills caches that are still empty.
         */
        private void calculateNonHitCaches() {
            if (!isDeferredNonHitAnalysisEnabled()) {
                return;
            }
            // First calculate non-hit coloring for the selected structures
            executeInParallel(selectedStructures.stream().map(i -> () -> updateNonHitCache(i)));

            // Then for all other structures
            executeInParallel(IntStream.range(0, structureCount).mapToObj(i -> () -> updateNonHitCache(i)));
        }

        private void updateNonHitCache(int index) {
            if (isCancelledWorker()) {
                return;
            }
            if (getCache(index).isEmpty()) {
                setHitColoringCache(index, createNonHitCache(index));
            }
        }

        /**
         * Reuses this thread's matcher with a new compound. A full-match miss gives EMPTY_NON_HIT,
         * and any exception gives ERROR.
         */
        private HitColoringCache createValidationCache(int index) {
            try {
                MarkushMatcher matcher = matchers.get();
                matcher.setCompound(structures.get(index));
                Optional<MarkushMatching> result = matcher.find();
                if (result.isPresent()) {
                    MarkushMatching matching = result.get();
                    HitColoring markushColoring = new HitColoring(
                            markushForHitColoring.get(),
                            matching.getMatchingStructure(),
                            matching.getHitInMarkush());
                    return new HitColoringCache(markushColoring);
                } else {
                    return HitColoringCache.EMPTY_NON_HIT;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
                return HitColoringCache.ERROR;
            }
        }

        /**
         * The compound is cloned before coloring, so the snapshot molecule stays unchanged. A
         * partial-match miss uses an empty structure and empty hits, so no atom becomes a hit.
         */
        private HitColoringCache createNonHitCache(int index) {
            try {
                Molecule compound = structures.get(index);
                MarkushMatcher partialMatcher = partialMatchers.get();
                partialMatcher.setCompound(compound);
                Optional<MarkushMatching> result = partialMatcher.find();
                if (result.isPresent()) {
                    MarkushMatching matching = result.get();
                    return createNonHitCache(
                            compound.clone(),
                            matching.getMatchingStructure(),
                            matching.getHitInCompound(),
                            matching.getHitInMarkush());
                } else {
                    SearchHit emptyHit = new SearchHit(new int[0]);
                    return createNonHitCache(compound.clone(), new Molecule(), emptyHit, emptyHit);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
                return HitColoringCache.ERROR_NON_HIT;
            }
        }

        /**
         * Coloring the compound must come first, because excludeHydrogenHits reads its atom set
         * sequences through isHitAtom. createDocument comes last so it applies the set colors.
         */
        private HitColoringCache createNonHitCache(Molecule compound, Molecule matchingStructure, SearchHit hitInCompound, SearchHit hitInMarkush) {
            // Applies the hit coloring to the compound itself
            new HitColoring(compound, matchingStructure, hitInCompound);
            excludeHydrogenHits(matchingStructure, compound, hitInCompound);
            HitColoring markushColoring = new HitColoring(markushForHitColoring.get(), matchingStructure, hitInMarkush);
            HitColoringUtils.createDocument(compound);
            return new HitColoringCache(markushColoring, compound);
        }

        private HitColoringCache getCache(int index) {
            return caches.get(index).get();
        }

        /**
         * Submits every task before joining any. join rethrows a task's exception, which aborts
         * the remaining phases of doInBackground. The tasks themselves also check for
         * cancellation.
         */
        private void executeInParallel(Stream<Runnable> runnables) throws CancellationException {
            if (!isCancelledWorker()) {
                List<ForkJoinTask<?>> tasks = runnables
                        .map(ForkJoinTask::adapt).collect(Collectors.toList());
                tasks.forEach(threadPool::execute);
                tasks.forEach(ForkJoinTask::join);
            }
        }
    }

    /**
     * Recalculates coloring information for all structures on given table model.
     * This is an asynchronous call, it starts a background thread for coloring
     * calculation and returns immediately.
     *
     * @param tableModel Table model to update the coloring for
     */
    public void updateHitColoring(StructureTableModel tableModel) {
        // A lastIndex of -1 covers the whole table.
        updateHitColoring(tableModel, 0, -1);
    }

    /**
     * Recalculates coloring information for the structures on given table model
     * with indices in the defined range.
     * <p>
     * This is an asynchronous call, it starts a background thread for coloring
     * calculation and returns immediately.
     *
     * @param tableModel Table model to update the coloring for
     * @param firstIndex Start index of the update
     * @param lastIndex  End index of the update, -1 for the whole table model
     */
    public void updateHitColoring(StructureTableModel tableModel, int firstIndex, int lastIndex) {
        // Everything here runs on the EDT. Caches are cleared before the new worker snapshots
        // them. Assigning the field cancels any previous worker.
        SwingUtilities.invokeLater(() -> {
            try {
                tableModel.clearHitColoringCaches(firstIndex, lastIndex);
                if (isHitColoringEnabled()) {
                    worker = new BackgroundWorker(tableModel);
                    worker.execute();
                } else {
                    // Disable all coloring
                    worker = null;
                    // Setting the field to null also cancels a running worker, because
                    // isCancelledWorker then no longer sees itself.
                    tableModel.getFragmentModel().applyHitColoringToCurrentClaim(HitColoring.EMPTY);
                }
            } catch (Exception e) {
                logger.log(Level.FINE, e.getMessage(), e);
            }
        });
    }

    /**
     * The hit array is indexed by common-structure atom. Entries that are negative or beyond the
     * compound's atom count are skipped.
     */
    private static void excludeHydrogenHits(Molecule commonStructure, Molecule compound, SearchHit hit) {
        // Marks the atoms of the common structure whose mapped compound atom
        // has a neighbour that is not a hit atom.
        for (int i = 0; i < commonStructure.getAtomCount(); ++i) {
            int j = hit.getSingleHit()[i];
            if (j < 0 || j >= compound.getAtomCount()) {
                continue;
            }
            for (MolAtom ligand : compound.getAtom(j).getLigands()) {
                if (!isHitAtom(ligand)) {
                    // A neighbour is not hit, so exclude the hydrogen hit on this atom.
                    commonStructure.getAtom(i).putProperty("#exclude_hydrogen_hit#", true);
                    break;
                }
            }
        }
    }

    /**
     * Daemon threads do not keep the JVM alive. Minimum priority gives the event thread
     * precedence.
     */
    private static class HitColoringThread extends ForkJoinWorkerThread {
        protected HitColoringThread(ForkJoinPool pool) {
            super(pool);
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }
    }
}
