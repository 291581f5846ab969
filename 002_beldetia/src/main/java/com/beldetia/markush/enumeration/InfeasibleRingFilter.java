package com.beldetia.markush.enumeration;

import beldetia.checkers.RingStrainErrorChecker;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.Collections;

/**
 * Represents a filter for {@code MolEnumerator} to filter out structures
 * with infeasible rings.
 * The filter should be default constructed and used at once
 * calling the {@code accept} method with the generated molecules.
 * The filter works via {@code RingStrainErrorChecker}.
 */
public final class InfeasibleRingFilter implements MolFilter {

  /**
   * One checker per filter, built with the transDoubleBond option set to "false".
   */
  private final RingStrainErrorChecker checker = new RingStrainErrorChecker(Collections.singletonMap("transDoubleBond", "false"));

  @Override
  public boolean accept(Molecule mol) {
    // A molecule is accepted only when the checker reports nothing.
    return checker.check(mol) == null;
  }

}
