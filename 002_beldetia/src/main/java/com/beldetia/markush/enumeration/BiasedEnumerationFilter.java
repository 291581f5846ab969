package com.beldetia.markush.enumeration;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

/**
 * A {@link MolFilter} configured with a <b>minimum</b> and maximum value for Markush property calculations
 * such as atom counts or hydrogen bond donor-acceptor calculations.
 * <p>
 * The {@code accept(Molecule mol)} method filters based on the calculated min and max values.
 */
public abstract class BiasedEnumerationFilter implements MolFilter {

  /**
   * Widens both bounds so values equal to a bound, up to rounding, still pass; for example, min 5
   * becomes 4.9999.
   */
  private static final double DELTA = 0.0001;

  private MarkushPropertyCalculator calculator;
  private final double acceptedMin;
  private final double acceptedMax;

  BiasedEnumerationFilter(double min, double max) {
    LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin");
    this.acceptedMin = min - DELTA;
    this.acceptedMax = max + DELTA;
  }

  @Override
  public boolean accept(Molecule mol) {
    // Built from the first molecule seen and reused for every later call.
    if (calculator == null) {
      calculator = initCalculator(mol);
    }

    //it is OK not to check null result, NaN fails any relational check by default
    double min = calculator.getMin(mol);
    // A minimum above the range rejects without computing the maximum.
    if (!Double.isNaN(min) && min > acceptedMax) {
      return false;
    }

    // A NaN minimum fails this test and is accepted. Below the range, accept if the maximum
    // reaches the range or is unknown.
    if (min < acceptedMin) {
      double max = calculator.getMax(mol);
      return Double.isNaN(max) || !(max < acceptedMin);
    } else {
      return true;
    }
  }

  protected abstract MarkushPropertyCalculator initCalculator(Molecule mol);

}
