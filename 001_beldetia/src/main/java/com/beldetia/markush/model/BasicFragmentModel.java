/*
 * Concrete fragment model that only adds constructors. It builds an empty model, fills one from a
 * molecule through setMarkush, or copies another model, optionally filtered; the constructors
 * without a clone flag copy their input.
 */
package com.beldetia.markush.model;

import beldetia.struc.Molecule;

import java.util.function.Predicate;

public final class BasicFragmentModel extends AbstractFragmentModel {

    public BasicFragmentModel() {
    }

    public BasicFragmentModel(Molecule molecule) {
        this(molecule, true);
    }

    public BasicFragmentModel(Molecule molecule, boolean clone) {
        setMarkush(molecule, clone);
    }

    public BasicFragmentModel(FragmentModel fragModel) {
        setFragmentModel(fragModel, true);
    }

    public BasicFragmentModel(FragmentModel fragModel, Predicate<Molecule> fragmentFilter) {
        setFragmentModel(fragModel, fragmentFilter, true);
    }
}
