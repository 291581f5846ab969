package com.beldetia.markush.composer;

import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.markush.util.MoleculeUtils;
import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements "soft filtering" approach for removing invalid input structures.
 * <p>
 * The checker removes invalid structures from the input. The removed structures can be retrieved by calling
 * <code>getStructuresWithUnsupportedFeatures()</code>, <code>getStructuresWithMultipleFragments()</code> and
 * <code>getStructuresNotMatchingTheScaffold()</code> methods.
 * </p>
 */
@PublicAPI
@Beta
public class MarkushComposerInputChecker {

    /**
     * Checks the specified structure and throws {@link MarkushComposerException} if it can not be used as predefined
     * scaffold for the composition.
     *
     * @param scaffold structure to check
     * @throws MarkushComposerException if scaffold contains R-groups, several fragment, S-groups, query atoms or
     * homology groups
     */
    public static void checkScaffold(Molecule scaffold) throws MarkushComposerException {
        // An RgMolecule is accepted here as long as it defines no R-groups. Only a nonzero R-group
        // count rejects it.
        if (scaffold instanceof RgMolecule) {
            if (((RgMolecule)scaffold).getRgroupCount() != 0) {
                throw new MarkushComposerException("Defined R-groups are not allowed in the predefined scaffold.");
            }
        }

        // Only more than one fragment is rejected here.
        if (scaffold.getFragCount(1) > 1) {
            throw new MarkushComposerException("Only one fragment is allowed in the predefined scaffold.");
        }

        // Input structures may keep superatom S-groups, but the scaffold may not contain an
        // S-group of any kind.
        if (scaffold.getSgroupCount() > 0) {
            throw new MarkushComposerException("S-groups are not allowed in the predefined scaffold.");
        }

        for (MolAtom atom : scaffold.atoms()) {
            if (atom.isQuery()) {
                // Query atoms with atomic number 128 or 134 are tolerated in the scaffold. Any
                // other query atom rejects it.
                if (atom.getAtno() != MolAtom.LIST && atom.getAtno() != MolAtom.RGROUP) {
                    throw new MarkushComposerException("Query atoms are not allowed in the predefined scaffold.");
                }
            }

            if (atom.isPseudo()) {
                // Only pseudo atoms whose alias is a homology name are rejected. Other pseudo
                // atoms pass.
                if (HomologyUtil.isHomology(atom.getAliasstr())) {
                    throw new MarkushComposerException("Homology groups are not allowed in the predefined scaffold.");
                }
            }
        }
    }

    private final Collection<Molecule> molecules;
    private final MarkushComposerOptions options;
    private final Molecule scaffold;
    private final boolean strictScaffoldChecking;
    /**
     * These lists are cleared and refilled by every check() call. The getters return these same
     * instances, so a list obtained earlier changes on the next check().
     */
    private final List<Molecule> composerInput = new ArrayList<>();
    private final List<Molecule> unsupportedFeature = new ArrayList<>();
    private final List<Molecule> multipleFragment = new ArrayList<>();
    private final List<Molecule> nonMatchingScaffold = new ArrayList<>();
    /**
     * Built in init() only when a non-empty scaffold is given. fragModel stays null unless the
     * scaffold has predefined R-groups.
     */
    private ScaffoldCluster scaffoldCluster;
    private ComposerFragmentModel fragModel;

    /**
     * Initializes a new instance with the specified structures and options.
     *
     * @param molecules structures to check
     * @param options method options
     */
    public MarkushComposerInputChecker(Collection<Molecule> molecules, MarkushComposerOptions options) {
        // Without a scaffold, no structure is ever rejected for not matching the scaffold.
        this(molecules, options, null, false);
    }

    /**
     * Initializes an instance with the specified structures, options, scaffold and
     * {@code strictScaffoldChecking} flag.
     * The scaffold and the flag is needed in order to invalidate structures that don't match the scaffold.
     *
     * @param molecules structures to check
     * @param options method options
     * @param scaffold scaffold molecule
     * @param strictScaffoldChecking true if check input structures against scaffold, otherwise false
     */
    public MarkushComposerInputChecker(Collection<Molecule> molecules,
            MarkushComposerOptions options, Molecule scaffold, boolean strictScaffoldChecking) {
        Preconditions.checkNotNull(molecules);
        Preconditions.checkNotNull(options);
        this.molecules = molecules;
        this.options = options;
        // The scaffold may be null or empty. Either one disables scaffold matching, whatever the
        // flag says.
        this.scaffold = scaffold;
        this.strictScaffoldChecking = strictScaffoldChecking;
    }

    /**
     * Filters the initial set of structures return the valid structures.
     *
     * @return valid structures
     */
    public List<Molecule> check() {
        // init() resets all result lists, so repeated calls do not accumulate results.
        init();
        for (Molecule mol : molecules) {
            // Each entry lands in exactly one list: either the valid list or the list of the first
            // check it fails. Duplicate entries are counted once per occurrence.
            if (checkInput(mol)) {
                composerInput.add(mol);
            }
        }

        return composerInput;
    }

    /**
     * Returns the valid structures.
     *
     * @return valid structures
     * @see #check()
     */
    public List<Molecule> getValidStructures() {
        // This list stays empty until check() has run.
        return composerInput;
    }

    /**
     * Returns the structures that contains some unsupported feature.
     * <p>
     * Structures from the source collection which contain R-groups, query features, reactions or S-groups
     * (except superatom S-groups) are considered invalid.
     * </p>
     * @return structures - recommended to remove from the raw Markush molecules prior to bulk composition
     */
    public List<Molecule> getStructuresWithUnsupportedFeatures() {
        return unsupportedFeature;
    }

    /**
     * Returns the structures contained multiple fragment.
     * <p>
     * Structures from the source collection which are composed of multiple fragments are considered invalid.
     * Recommended to remove these structures from the raw Markush molecules prior to the bulk composition.
     * </p>
     *
     * @return structures - recommended to remove from the raw Markush molecules prior to bulk composition
     */
    public List<Molecule> getStructuresWithMultipleFragments() {
        return multipleFragment;
    }

    /**
     * Returns the structures which do not match the specified scaffold
     *
     * @return structures
     */
    public List<Molecule> getStructuresNotMatchingTheScaffold() {
        return nonMatchingScaffold;
    }

    /**
     * Returns the number of invalid raw Markush
     *
     * @return number of invalid raw Markush
     */
    public int getIgnoredStructureCount() {
        // This sum counts each rejected input entry once, because checkInput puts a molecule into
        // at most one list.
        return unsupportedFeature.size() + multipleFragment.size() + nonMatchingScaffold.size();
    }

    private void init() {
        composerInput.clear();
        unsupportedFeature.clear();
        multipleFragment.clear();
        nonMatchingScaffold.clear();

        if (hasValidScaffold()) {
            // The scaffold is standardized here, and isMatching standardizes each input too, so
            // both are compared in the same form.
            scaffoldCluster = new ScaffoldCluster(options, ComposerUtils.standardizeScaffold(scaffold));
            fragModel = scaffoldCluster.hasPredefinedRgroups() ? scaffoldCluster.createFragmentModel() : null;
        }
    }

    private boolean checkInput(Molecule mol) {
        // The cheap checks run first. The costly scaffold matching only runs for supported,
        // single-fragment structures.
        if (containsUnsupportedFeature(mol)) {
            unsupportedFeature.add(mol);
            return false;
        }

        if (mol.getFragCount(1) > 1) {
            multipleFragment.add(mol);
            return false;
        }

        // hasValidScaffold() must come first: scaffoldCluster and fragModel are unset when there
        // is no scaffold.
        if (hasValidScaffold() && strictScaffoldChecking && !isMatching(mol)) {
            nonMatchingScaffold.add(mol);
            return false;
        }

        return true;
    }

    private boolean hasValidScaffold() {
        return scaffold != null && !scaffold.isEmpty();
    }

    private boolean isMatching(Molecule mol) {
        // Working on a clone keeps standardization from altering the caller's molecule, which may
        // be returned among the valid structures.
        Molecule targetMol = mol.clone();
        ComposerUtils.standardizeInputMol(targetMol);

        // Without predefined R-groups, any feasible core hit is enough. With them, some hit must
        // also give a feasible assignment against fragModel.
        if (!scaffoldCluster.hasPredefinedRgroups()) {
            return DecompositionChecker.findFeasibleHit(scaffoldCluster.getCore(), targetMol).isPresent();
        } else {
            List<int[]> feasibleHits = DecompositionChecker.findFeasibleHits(scaffoldCluster.getCore(), targetMol);
            for (int[] hit : feasibleHits) {
                DecompositionModel decompModel = new DecompositionModel(targetMol, hit);
                if (DecompositionAssignment.assign(decompModel, fragModel, options).isFeasible()) {
                    return true;
                }
            }

            return false;
        }
    }

    private static boolean containsUnsupportedFeature(Molecule mol) {
        // Any one of these rejects the structure: RgMolecule type, query, reaction, an atom with
        // atomic number 136 or 138, or a non-superatom S-group.
        return mol instanceof RgMolecule ||
               mol.isQuery() ||
               mol.isReaction() ||
               MoleculeUtils.containsAtom(mol, MolAtom.PSEUDO) ||
               MoleculeUtils.containsAtom(mol, 138) ||
               containsUnsupportedSgroup(mol);
    }

    private static boolean containsUnsupportedSgroup(Molecule mol) {
        // Superatom S-groups are the only kind allowed. A single S-group of any other kind makes
        // the structure unsupported.
        for (Sgroup sg : mol.getSgroupArray()) {
            if (!(sg instanceof SuperatomSgroup)) {
                return true;
            }
        }
        return false;
    }
}
