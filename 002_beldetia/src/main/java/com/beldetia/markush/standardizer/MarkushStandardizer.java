/*
 * Runs a chosen sequence of standardization actions over one shared fragment model. Callers give
 * actions either as Action constants, each of which builds a new implementation through its
 * supplier, or as ready-made action objects; a bare Molecule is first wrapped in a
 * BasicClaimsFragmentModel. Every constructor ends in the list-based one, which rejects an empty
 * list. run applies the actions in the given order, each seeing the changes made by the ones
 * before it.
 */
package com.beldetia.markush.standardizer;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.FragmentModel;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class MarkushStandardizer implements Runnable {

    public enum Action {

        EXPAND_TRIVIAL_RGROUPS(ExpandTrivialRgroupsAction::new),

        CONVERT_LIST_ATOMS_TO_RGROUPS(ConvertListAtomsToRgroupsAction::new),

        MERGE_DUPLICATE_RGROUPS(MergeDuplicateRgroupsAction::new),

        MERGE_SYMMETRIC_RGROUPS(MergeSymmetricRgroupsAction::new),

        REMOVE_DUPLICATE_FRAGMENTS(RemoveDuplicateFragmentsAction::new),

        REMOVE_UNUSED_RGROUPS(RemoveUnusedRgroupsAction::new),

        REORDER_RGROUPS(ReorderRgroupsAction::new),

        REORDER_FRAGMENTS(ReorderFragmentsAction::new),

        DEAROMATIZE(MarkushDearomatizerAction::new),

        STANDARDIZE_SIMPLE_FRAGMENTS(StandardizeSimpleFragmentsAction::new);

        /**
         * Every supplier is a constructor reference, so each newInstance call yields a separate
         * action object.
         */
        private final Supplier<MarkushStandardizerAction> constructor;

        Action(Supplier<MarkushStandardizerAction> constructor) {
            this.constructor = constructor;
        }

        MarkushStandardizerAction newInstance() {
            return constructor.get();
        }
    }

    final FragmentModel fragModel;

    /**
     * Kept as given and run in list order; when built from an array, it is the fixed-size view
     * that Arrays.asList backs with that array.
     */
    final List<MarkushStandardizerAction> actions;

    public MarkushStandardizer(Molecule markush, Action... actions) {
        this(new BasicClaimsFragmentModel(markush), actions);
    }

    public MarkushStandardizer(Molecule markush, MarkushStandardizerAction... actions) {
        this(new BasicClaimsFragmentModel(markush), actions);
    }

    public MarkushStandardizer(FragmentModel fragModel, Action... actions) {
        this(fragModel, instantiateActions(actions));
    }

    public MarkushStandardizer(FragmentModel fragModel, MarkushStandardizerAction... actions) {
        this(fragModel, Arrays.asList(actions));
    }

    /**
     * An empty list throws IllegalArgumentException; a non-empty list is stored without copying.
     */
    public MarkushStandardizer(FragmentModel fragModel, List<MarkushStandardizerAction> actions) {
        if (actions.isEmpty()) {
            throw new IllegalArgumentException("At least one action must be specified.");
        }
        this.fragModel = fragModel;
        this.actions = actions;
    }

    private static MarkushStandardizerAction[] instantiateActions(Action[] actions) {
        MarkushStandardizerAction[] implementations = new MarkushStandardizerAction[actions.length];
        for (int i = 0; i < actions.length; i++) {
            implementations[i] = actions[i].newInstance();
        }
        return implementations;
    }

    @Override public void run() {
        for (MarkushStandardizerAction action : actions) {
            action.run(fragModel);
        }
    }

    public FragmentModel getFragmentModel() {
        return fragModel;
    }

    /**
     * Reads through the model on each call, so the result reflects any Markush molecule an action
     * has set.
     */
    public RgMolecule getMarkushMolecule() {
        return fragModel.getMarkush();
    }
}
