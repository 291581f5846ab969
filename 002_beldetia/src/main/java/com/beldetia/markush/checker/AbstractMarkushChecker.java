package com.beldetia.markush.checker;

import beldetia.checkers.ExternalStructureChecker;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Base for the Markush checkers. Each subclass passes one of the MarkushCheckerErrorType codes,
 * and a null code fails at construction.
 */
abstract class AbstractMarkushChecker extends ExternalStructureChecker {

    AbstractMarkushChecker(String errorType) {
        super(Objects.requireNonNull(errorType));
    }

    @Override
    protected abstract MarkushCheckerResult check1(Molecule molecule);

    /**
     * A null result means no error was found. Otherwise the error count is the number of
     * fragments, and no claim ids are attached.
     */
    protected MarkushCheckerResult createResultFromFragments(Molecule molecule, List<Molecule> fragments) {
        return fragments.isEmpty() ? null
                : new MarkushCheckerResult(this, allAtoms(fragments), allBonds(fragments), null, molecule, fragments.size());
    }

    protected static List<MolAtom> allAtoms(List<Molecule> molecules) {
        return flatMap(molecules, MoleculeGraph::atoms);
    }

    protected static List<MolBond> allBonds(List<Molecule> molecules) {
        return flatMap(molecules, MoleculeGraph::bonds);
    }

    /**
     * Concatenates the lists that each element maps to, in element order. For example, fragments
     * with 3 and 4 atoms give a list of 7 atoms.
     */
    protected static <T,R> List<R> flatMap(List<T> molecules, Function<T,? extends List<R>> getter) {
        return molecules.stream().map(getter).flatMap(Collection::stream).collect(Collectors.toList());
    }

}
