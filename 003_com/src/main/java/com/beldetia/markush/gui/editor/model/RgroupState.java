/*
 * Captures an immutable copy of one R-group's fragments, bridge id and R-logic condition from a
 * FragmentModel. Fragments are cloned on capture and cloned again on every read, so callers can
 * edit their copies without altering the snapshot.
 */
package com.beldetia.markush.gui.editor.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.model.RlogicCondition;
import com.beldetia.markush.util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public final class RgroupState {

    private static final RgroupState EMPTY_INSTANCE = new RgroupState(ListUtils.of(), null, null);

    public static RgroupState empty() {
        return EMPTY_INSTANCE;
    }

    /**
     * For an R-group the model does not contain, this returns the shared empty instance, whose
     * bridge id and condition are null.
     */
    public static RgroupState of(FragmentModel fragModel, int rgroupId) {
        if (!fragModel.containsRgroup(rgroupId)) {
            return EMPTY_INSTANCE;
        }

        // Each clone has its cached information cleared, so the snapshot does not carry cached
        // data from the live model.
        List<Molecule> fragments = fragModel.getFragments(rgroupId).stream()
                .map(Molecule::clone)
                .peek(mol -> mol.clearCachedInfo(0))
                .collect(Collectors.toList());

        return new RgroupState(fragments,
                fragModel.getBridgeId(rgroupId), fragModel.getRlogicCondition(rgroupId));
    }

    private final List<Molecule> fragments;
    private final RgroupBridgeId bridgeId;
    private final RlogicCondition rlogicCondition;

    private RgroupState(List<Molecule> fragments, RgroupBridgeId bridgeId,
            RlogicCondition rlogicCondition) {
        this.fragments = fragments;
        this.bridgeId = bridgeId;
        this.rlogicCondition = rlogicCondition;
    }

    /**
     * Returns a fresh list of fresh clones on each call.
     */
    public List<Molecule> getClonedFragments() {
        return fragments.stream().map(Molecule::clone).collect(Collectors.toList());
    }

    public RgroupBridgeId getBridgeId() {
        return bridgeId;
    }

    public RlogicCondition getRlogicCondition() {
        return rlogicCondition;
    }
}
