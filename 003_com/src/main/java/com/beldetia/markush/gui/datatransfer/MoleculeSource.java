/*
 * Describes where transferred molecules come from and produces cleaned molecules from them on
 * demand. Internal sources hold molecules copied within the application, along with a context key,
 * a weakly held source object and a claim hierarchy. External sources hold only an importer that
 * reads files or text when asked. Each loadMolecules call applies a property cleaner whose
 * settings depend on the source kind and the caller's flags. Both constructors check that the
 * source type's external flag matches the subclass.
 */
package com.beldetia.markush.gui.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.util.MarkushPropertyCleaner;
import com.beldetia.markush.util.MoleculeUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

abstract class MoleculeSource {

    private final SourceType sourceType;

    /**
     * The constructor is private, so only the nested subclasses can extend this class.
     */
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

    /**
     * The flag picks the subclass: Internal takes only non-external types, and External takes only
     * external ones.
     */
    enum SourceType {

        MARKUSH(false),
        FRAGMENTS(false),
        STRUCTURE_LIST(false),
        DOCUMENT_SELECTION(false),
        EXTERNAL_FILES(true),
        EXTERNAL_STRING(true),
        ;

        private final boolean external;

        SourceType(boolean external) {
            this.external = external;
        }

        public boolean isExternal() {
            return external;
        }
    }

    /**
     * source: {@link SourceType#isExternal()} == false
     */
    static class Internal extends MoleculeSource {

        private final String contextKey;
        /**
         * The source is held weakly so a pending transfer does not keep it reachable, and
         * getSource reports empty once it has been collected.
         */
        private final WeakReference<Object> source;
        private final String claimHierarchy;
        private final List<Molecule> molecules;

        Internal(SourceType sourceType, String contextKey, Object source, String claimHierarchy, List<Molecule> molecules) {
            super(sourceType);
            if (sourceType.isExternal()) {
                throw new IllegalArgumentException("Internal MoleculeSource with external source type.");
            }
            this.contextKey = contextKey;
            // A null source stays null, and getSource then reports empty.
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
            return source == null ?
                    Optional.empty() :
                    Optional.ofNullable(source.get());
        }

        @Override
        final Optional<String> getClaimHierarchy() {
            return Optional.ofNullable(claimHierarchy);
        }

        @Override
        final List<Molecule> loadMolecules(boolean keepClaimExclusion, boolean keepDocumentReferences) {
            // Hit coloring and attachment-order display properties are always removed; claim
            // exclusions and document references are removed unless the caller asks to keep them.
            MarkushPropertyCleaner cleaner = MarkushPropertyCleaner.nop()
                    .setRemoveHitColoring(true)
                    .setRemoveAttachmentOrderDisplayProperties(true)
                    .setRemoveClaimExclusion(!keepClaimExclusion)
                    .setRemoveDocumentReferences(!keepDocumentReferences);

            List<Molecule> clones = MoleculeUtils.cloneMolecules(molecules);
            clones.forEach(cleaner);
            return clones;
        }
    }

    /**
     * source: {@link SourceType#isExternal()} == true
     */
    static class External extends MoleculeSource {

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
            // External input is stripped of claim exclusions and document references whatever the
            // flags say, and is also made 2D.
            MarkushPropertyCleaner cleaner = MarkushPropertyCleaner.nop()
                    .setRemoveHitColoring(true)
                    .setRemoveAttachmentOrderDisplayProperties(true)
                    .setRemoveClaimExclusion(true)
                    .setRemoveDocumentReferences(true)
                    .setEnsure2d(true);
            // The importer runs on each load, so files or text are read afresh on every call
            // rather than when the source is built.
            List<Molecule> molecules = importer.get();
            // Cleaning runs in parallel, so the cleaner is applied to the molecules concurrently
            // and in no set order.
            molecules.parallelStream().forEach(cleaner);
            return molecules;
        }
    }
}
