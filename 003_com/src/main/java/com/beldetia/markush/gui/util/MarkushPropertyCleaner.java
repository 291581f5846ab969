/*
 * Removes chosen groups of Markush-specific data from a Molecule when it is passed to accept.
 * nop() starts with every flag off, and the chained setters turn steps on. accept then runs the
 * enabled steps in a fixed order: hit coloring, claim exclusion, document references,
 * attachment-order display properties, and 2D cleaning. The per-fragment steps act on each
 * molecule that ClaimHierarchyAdapter yields for the input. isInternalPropertyKey is a separate
 * static check that reports whether a property key belongs to one of the Markush property groups.
 */
package com.beldetia.markush.gui.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.document.DocumentReferenceUtils;
import com.beldetia.markush.gui.editor.model.MarkushEditorModel;
import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.util.function.Consumer;

public class MarkushPropertyCleaner implements Consumer<Molecule> {

    private boolean removeHitColoring = false;
    private boolean removeClaimExclusion = false;
    private boolean removeDocumentReferences = false;
    private boolean removeAttachmentOrderDisplayProperties = false;
    private boolean ensure2d = false;

    /**
     * The returned cleaner changes nothing until at least one setter is called.
     */
    public static MarkushPropertyCleaner nop() {
        return new MarkushPropertyCleaner();
    }

    private MarkushPropertyCleaner() {
        // intentionally empty
    }

    public MarkushPropertyCleaner setRemoveHitColoring(boolean value) {
        removeHitColoring = value;
        return this;
    }

    public MarkushPropertyCleaner setRemoveClaimExclusion(boolean value) {
        removeClaimExclusion = value;
        return this;
    }

    public MarkushPropertyCleaner setRemoveDocumentReferences(boolean value) {
        removeDocumentReferences = value;
        return this;
    }

    public MarkushPropertyCleaner setRemoveAttachmentOrderDisplayProperties(boolean value) {
        removeAttachmentOrderDisplayProperties = value;
        return this;
    }

    public MarkushPropertyCleaner setEnsure2d(boolean ensure2d) {
        this.ensure2d = ensure2d;
        return this;
    }

    @Override
    public void accept(Molecule molecule) {
        if (removeHitColoring) {
            // Setting both sequence values to 0 clears the atom and bond set numbering that
            // carries the coloring.
            molecule.setAtomSetSeqs(0);
            molecule.setBondSetSeqs(0);
        }
        
        if (removeClaimExclusion) {
            ClaimUtils.clearExclusion(molecule);
        }

        if (removeDocumentReferences) {
            forEachFragment(molecule, DocumentReferenceUtils::clearReferenceProperty);
        }
        
        if (removeAttachmentOrderDisplayProperties) {
            forEachFragment(molecule, fragment -> {
                // Storing null under each of the two keys removes those display properties from
                // the fragment.
                fragment.setPropertyObject(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY.toString(), null);
                fragment.setPropertyObject(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER.toString(), null);
            });
        }

        if (ensure2d) {
            forEachFragment(molecule, fragment -> {
                // Only fragments that are not already two-dimensional get new 2D coordinates, so
                // existing 2D layouts are kept.
                if (fragment.getDim() != 2) {
                    Cleaner.clean(fragment, 2);
                }
            });
        }
    }

    private static void forEachFragment(Molecule m, Consumer<Molecule> action) {
        ClaimHierarchyAdapter.of(m).forEach(action);
    }
    
    /**
     * @param key property key
     * @return true if key is internally used property key in Markush Suite 
     *         (e.g. for visualization, etc).
     */
    public static boolean isInternalPropertyKey(String key) {
        // Returns true as soon as any of the four owners accepts the key, checked in this order.
        return DocumentReferenceUtils.isReferencePropertyKey(key)
                || ClaimUtils.isClaimHierarchyRelatedPropertyKey(key)
                || MarkushEditorModel.isMarkushEditorModelPropertyKey(key)
                || NonVisiblePropertyKey.isNonVisiblePropertyKey(key);
    }

}
