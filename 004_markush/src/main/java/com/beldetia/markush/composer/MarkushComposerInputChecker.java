/*
 * Sorts input molecules into an accepted list and three rejected lists: unsupported features,
 * multiple fragments, and no match for the scaffold. check resets all lists, builds a scaffold
 * cluster from the standardized scaffold (plus a fragment model when the scaffold defines
 * R-groups), then tests each molecule. Each molecule lands in exactly one list. The getters return
 * the lists filled by the latest check call, so they are empty before it. checkScaffold is a
 * separate static test of the scaffold itself that throws instead of collecting.
 */
package com.beldetia.markush.composer;

import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.markush.util.MoleculeUtils;
import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Beta
public class MarkushComposerInputChecker {

    private final Collection<Molecule> molecules;

    private final MarkushComposerOptions options;

    private final Molecule scaffold;

    /**
     * When false, scaffold matching is skipped; the two-argument constructor passes a null
     * scaffold and false.
     */
    private final boolean strictScaffoldChecking;

    /**
     * The same list is returned by check and getValidStructures and is cleared by the next check.
     */
    private final List<Molecule> composerInput = new ArrayList<>();

    private final List<Molecule> unsupportedFeautre = new ArrayList<>();

    private final List<Molecule> multipleFragment = new ArrayList<>();

    private final List<Molecule> nonMatchingScaffold = new ArrayList<>();

    /**
     * Assigned only when the scaffold is non-null and non-empty; read only from isMatching, which
     * runs only in that case.
     */
    private ScaffoldCluster scaffoldCluster;

    /**
     * Null when the scaffold has no predefined R-groups; isMatching then never reads it.
     */
    private ComposerFragmentModel fragModel;



    public MarkushComposerInputChecker(Collection<Molecule> molecules, MarkushComposerOptions options) {
        this(molecules, options, null, false);
    }

    public MarkushComposerInputChecker(Collection<Molecule> molecules, MarkushComposerOptions options, Molecule scaffold, boolean strictScaffoldChecking) {
        Preconditions.checkNotNull(molecules);
        Preconditions.checkNotNull(options);
        this.molecules = molecules;
        this.options = options;
        this.scaffold = scaffold;
        this.strictScaffoldChecking = strictScaffoldChecking;
    }


    /**
     * Safe to repeat because init starts each call fresh; accepted molecules keep the iteration
     * order of the collection.
     */
    public List<Molecule> check() {
        init();

        for (Molecule mol : molecules) {
            if (checkInput(mol)) {
                composerInput.add(mol);
            }
        }

        return composerInput;
    }


    public static void checkScaffold(Molecule scaffold) throws MarkushComposerException {

        // An RgMolecule with zero R-groups still passes this test.
        if (scaffold instanceof RgMolecule && ((RgMolecule) scaffold).getRgroupCount() != 0) {
            throw new MarkushComposerException("Defined R-groups are not allowed in the predifined scaffold.");
        }
        if (scaffold.getFragCount(1) > 1) {
            throw new MarkushComposerException("Only one fragment is allowed in the predifined scaffold.");
        }
        if (scaffold.getSgroupCount() > 0) {
            throw new MarkushComposerException("S-groups are not allowed in the predifined scaffold.");
        }
        // List and R-group atoms are the only query atoms accepted; a pseudo atom is rejected only
        // when its alias is a homology group name.
        for (MolAtom atom : scaffold.atoms()) {
            // atom types 128 and 134 are the query atoms still accepted here
            if (atom.isQuery() && atom.getAtno() != MolAtom.LIST && atom.getAtno() != MolAtom.RGROUP) {
                throw new MarkushComposerException("Query atoms are not allowed in the predifined scaffold.");
            }
            if (atom.isPseudo() && HomologyUtil.isHomology(atom.getAliasstr())) {
                throw new MarkushComposerException("Homology groups are not allowed in the predifined scaffold.");
            }
        }

    }

    public List<Molecule> getValidStructures() {
        return composerInput;
    }

    public List<Molecule> getStructuresWithUnsupportedFeatures() {
        return unsupportedFeautre;
    }

    public List<Molecule> getStructuresWithMultipleFragments() {
        return multipleFragment;
    }

    public List<Molecule> getStructuresNotMatchingTheScaffold() {
        return nonMatchingScaffold;
    }

    /**
     * Equals the number of input molecules minus the size of getValidStructures, since each
     * molecule goes to exactly one list.
     */
    public int getIgnoredStructureCount() {
        return unsupportedFeautre.size() + multipleFragment.size() + nonMatchingScaffold.size();
    }


    private void init() {
        composerInput.clear();
        unsupportedFeautre.clear();
        multipleFragment.clear();
        nonMatchingScaffold.clear();

        if (hasValidScaffold()) {
            // The scaffold is standardized here and each input molecule is standardized in
            // isMatching, so both are compared in the same form.
            scaffoldCluster = new ScaffoldCluster(options, ComposerUtils.getStandardizedScaffold(scaffold));
            fragModel = scaffoldCluster.hasPredifinedRGroups() ? scaffoldCluster.createFragmentModel() : null;
        }
    }

    /**
     * The first failing test decides the list, so a query molecule with two fragments is counted
     * only as unsupported.
     */
    private boolean checkInput(Molecule mol) {
        if (containsUnsupportedFeature(mol)) {
            unsupportedFeautre.add(mol);
            return false;
        }

        if (mol.getFragCount(1) > 1) {
            multipleFragment.add(mol);
            return false;
        }

        // Scaffold matching runs last, and only with a non-empty scaffold in strict mode.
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
        // The clone keeps standardization away from the caller's molecule, which goes unchanged
        // into the accepted list.
        Molecule tagetMol = mol.clone();
        ComposerUtils.standardizeInputMol(tagetMol);

        // Without predefined R-groups, any feasible hit of the core is enough.
        if (!scaffoldCluster.hasPredifinedRGroups()) {
            return DecompositionChecker.hasFeasibleHit(scaffoldCluster.getCore(), tagetMol, options);
        }

        // With R-groups, each hit is decomposed and assigned to the fragment model; the first
        // feasible assignment is a match, and no hits means no match.
        List<int[]> feasibleHits = DecompositionChecker.findFeasibleHits(scaffoldCluster.getCore(), tagetMol, options);
        for (int[] hit : feasibleHits) {
            DecompositionModel decompModel = new DecompositionModel(tagetMol, hit);
            if (DecompositionAssignment.assign(decompModel, fragModel, options).isFeasible()) {
                return true;
            }
        }
        return false;
    }


    private static boolean containsUnsupportedFeature(Molecule mol) {
        // Rejects R-group molecules, query molecules, reactions, molecules holding a pseudo atom
        // or an atom of type 138, and those with S-groups other than superatoms.
        return mol instanceof RgMolecule
                || mol.isQuery()
                || mol.isReaction()
                || MoleculeUtils.containsAtom(mol, MolAtom.PSEUDO)
                || MoleculeUtils.containsAtom(mol, 138)
                || containsUnsupportedSGroup(mol);
    }


    /**
     * Superatom S-groups are the only kind allowed; a molecule with no S-groups passes.
     */
    private static boolean containsUnsupportedSGroup(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (!(sg instanceof SuperatomSgroup)) {
                return true;
            }
        }
        return false;
    }
}
