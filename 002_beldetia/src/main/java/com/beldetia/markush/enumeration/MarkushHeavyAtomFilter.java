package com.beldetia.markush.enumeration;

import beldetia.struc.Molecule;

/**
 * A {@code MolFilter} configured with a minimum and maximum value based on heavy atom counts.
 * <p>
 * The {@code accept(Molecule mol)} method filters based on the calculated min and max values.
 */
public final class MarkushHeavyAtomFilter extends BiasedEnumerationFilter {

  /**
   * The int bounds are widened to double by the superclass.
   */
  public MarkushHeavyAtomFilter(int min, int max) {
    super(min, max);
  }

  @Override
  protected MarkushPropertyCalculator initCalculator(Molecule mol) {
    return new MarkushHeavyAtomCalculator(mol);
  }
}
