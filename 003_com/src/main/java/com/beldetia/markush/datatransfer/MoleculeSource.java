/*
 * Records where transferred molecules came from and produces cleaned copies on demand. Only the
 * nested Internal and External classes can extend it, since the constructor is private, and each
 * checks that its source type matches its kind. Internal keeps a snapshot of in-app molecules plus
 * a context key, a claim hierarchy and a weak link to the source object. External defers to a
 * supplier and reports no context, source or hierarchy.
 */
package com.beldetia.markush.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.util.MarkushPropertyCleaner;
import com.beldetia.markush.util.MoleculeUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

abstract class MoleculeSource {

    /**
     * The flag marks EXTERNAL_FILES and EXTERNAL_STRING; both subclass constructors use it to
     * reject mismatched types.
     */
    static enum SourceType {
        MARKUSH(false),
        FRAGMENTS(false),
        STRUCTURE_LIST(false),
        DOCUMENT_SELECTION(false),
        EXTERNAL_FILES(true),
        EXTERNAL_STRING(true);

        private final boolean external;

        private SourceType(boolean external) {
            this.external = external;
        }

        public boolean isExternal() {
            return external;
        }
    }

    private final SourceType sourceType;

    private MoleculeSource(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    final SourceType getSourceType() {
        return sourceType;
    }

    abstract Optional<String> getContextKey();

    abstract Optional<Object> getSource();

    abstract Optional<String> getClaimHierarchy();

    abstract List<Molecule> loadMolecules(boolean keepClaimExclusion, boolean keepDocumentReferences);

    static class Internal extends MoleculeSource {

        private final String contextKey;
        /**
         * Held weakly so the transfer data does not keep the source object reachable; getSource
         * becomes empty once it is collected.
         */
        private final WeakReference<Object> source;
        private final String claimHierarchy;
        private final List<Molecule> molecules;

        Internal(SourceType sourceType, String contextKey, Object source, String claimHierarchy, List<Molecule> molecules) {
            super(sourceType);
            // Rejects EXTERNAL_FILES and EXTERNAL_STRING; External does the reverse check.
            if (sourceType.isExternal()) {
                throw new IllegalArgumentException("Internal MoleculeSource with external source type.");
            }
            this.contextKey = contextKey;
            this.source = source == null ? null : new WeakReference<>(source);
            this.claimHierarchy = claimHierarchy;
            this.molecules = MoleculeUtils.cloneMolecules(molecules);
        }

        @Override
        final Optional<String> getContextKey() {
            return Optional.ofNullable(contextKey);
        }

        @Override
        final Optional<Object> getSource() {
            return source == null ? Optional.empty() : Optional.ofNullable(source.get());
        }

        @Override
        final Optional<String> getClaimHierarchy() {
            return Optional.ofNullable(claimHierarchy);
        }

        @Override
        final List<Molecule> loadMolecules(boolean keepClaimExclusion, boolean keepDocumentReferences) {
            // Hit coloring and attachment-order display properties are always stripped. Claim
            // exclusion and document references are stripped unless the caller asks to keep them.
            MarkushPropertyCleaner cleaner = MarkushPropertyCleaner.nop()
                    .setRemoveHitColoring(true)
                    .setRemoveAttachmentOrderDisplayProperties(true)
                    .setRemoveClaimExclusion(!keepClaimExclusion)
                    .setRemoveDocumentReferences(!keepDocumentReferences);
            // Each load works on fresh clones of the stored snapshot, so cleaning never modifies
            // it and repeated loads, e.g. two pastes, give identical results.
            List<Molecule> clones = MoleculeUtils.cloneMolecules(molecules);
            clones.forEach(cleaner);
            return clones;
        }
    }

    static class External extends MoleculeSource {

        /**
         * Called on every load, so each load runs the import again.
         */
        private final Supplier<List<Molecule>> importer;

        External(SourceType sourceType, Supplier<List<Molecule>> importer) {
            super(sourceType);
            if (!sourceType.isExternal()) {
                throw new IllegalArgumentException("External MoleculeSource with internal source type.");
            }
            this.importer = importer;
        }

        @Override
        final Optional<String> getContextKey() {
            return Optional.empty();
        }

        @Override
        final Optional<Object> getSource() {
            return Optional.empty();
        }

        @Override
        final Optional<String> getClaimHierarchy() {
            return Optional.empty();
        }

        @Override
        List<Molecule> loadMolecules(boolean keepClaimExclusion, boolean keepDocumentReferences) {
            // External molecules are always stripped of every listed property and forced to 2D,
            // whatever the two flags say.
            MarkushPropertyCleaner cleaner = MarkushPropertyCleaner.nop()
                    .setRemoveHitColoring(true)
                    .setRemoveAttachmentOrderDisplayProperties(true)
                    .setRemoveClaimExclusion(true)
                    .setRemoveDocumentReferences(true)
                    .setEnsure2d(true);
            List<Molecule> molecules = importer.get();
            // The cleaner runs in parallel on the supplier's own list, so it must tolerate
            // concurrent calls; that same list is returned.
            molecules.parallelStream().forEach(cleaner);
            return molecules;
        }
    }
}
