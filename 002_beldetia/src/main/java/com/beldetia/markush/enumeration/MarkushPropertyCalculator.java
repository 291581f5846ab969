package com.beldetia.markush.enumeration;

import beldetia.enumeration.MarkushChecker;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates the lower and upper bound of a molecular property over all structures that a Markush structure
 * encodes. The bound of a structure is the bound of its scaffold plus the bound of each R-group its R-atoms refer
 * to; the bounds of an R-group are the extremes over its fragments, cached per R-group. {@code NaN} means unknown.
 */
public abstract class MarkushPropertyCalculator {

  public enum BoundType {
    MIN, MAX
  }

  protected final FragmentModel fragModel;

  private final Map<BoundType, Map<Integer, Double>> rgroupBounds = new HashMap<>();

  /**
   * @param mol Markush structure
   * @param convertHomology true if homology groups should be converted to R-group definitions first
   */
  protected MarkushPropertyCalculator(Molecule mol, boolean convertHomology) {
    if (convertHomology && HomologyUtil.containsHomology(mol)) {
      HomologyConversionUtil conversion = new HomologyConversionUtil();
      conversion.setMol(mol);
      mol = conversion.getConvertedMol();
    }
    this.fragModel = new BasicFragmentModel(mol);
    for (BoundType bt : BoundType.values()) {
      rgroupBounds.put(bt, new HashMap<>());
    }
  }

  /**
   * @return the bound of the given structure; R-atoms in it count by {@link #getRgroupCachedBound}
   */
  protected abstract double getBound(Molecule mol, BoundType type);

  public double getMin() {
    return getMin(fragModel.getScaffold());
  }

  public double getMax() {
    return getMax(fragModel.getScaffold());
  }

  public double getMin(Molecule mol) {
    return getBound(mol, BoundType.MIN);
  }

  public double getMax(Molecule mol) {
    return getBound(mol, BoundType.MAX);
  }

  /**
   * @return the extreme bound over the fragments of the R-group; 0 for an R-group without fragments or one that the
   * model does not hold, which adds nothing
   */
  protected double getRgroupCachedBound(int rgroupId, BoundType bt) {
    Map<Integer, Double> cache = rgroupBounds.get(bt);
    Double cached = cache.get(rgroupId);
    if (cached == null) {
      cached = calculateRgroupBound(rgroupId, bt);
      cache.put(rgroupId, cached);
    }
    return cached;
  }

  private double calculateRgroupBound(int rgroupId, BoundType bt) {
    if (!fragModel.containsRgroup(rgroupId)) {
      return 0;
    }
    List<Molecule> fragments = fragModel.getFragments(rgroupId);
    if (fragments.isEmpty()) {
      return 0;
    }
    double result = bt == BoundType.MIN ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    for (Molecule fragment : fragments) {
      double bound = getBound(fragment, bt);
      result = bt == BoundType.MIN ? Math.min(result, bound) : Math.max(result, bound);
    }
    return result;
  }

  /**
   * @return true if the molecule holds R-atoms or features that enumeration expands in place: link nodes, repeating
   * units or multicenter groups
   */
  protected static boolean containsMarkushFeatures(Molecule mol) {
    return mol.atoms().stream().anyMatch(a -> a.getAtno() == MolAtom.RGROUP)
            || MarkushChecker.containsLinkNode(mol) || MarkushChecker.containsRepeatingUnit(mol)
            || MarkushChecker.containsMulticenter(mol);
  }

  protected static boolean containsQueryBond(Molecule mol) {
    for (MolBond bond : mol.bonds()) {
      if (bond.isQuery() || bond.getType() < MolBond.SINGLE || bond.getType() > MolBond.AROMATIC) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fixes the repetition of each link node to its lowest (MIN) or highest (MAX) count.
   */
  protected static void handleLinkNodes(Molecule mol, BoundType bt) {
    for (MolAtom atom : mol.getAtomArray()) {
      if (atom.isLinkNode()) {
        int count = bt == BoundType.MIN ? atom.getMinRepetitions() : atom.getMaxRepetitions();
        atom.setMinRepetitions(count);
        atom.setMaxRepetitions(count);
      }
    }
  }

  /**
   * Fixes the repetition of each repeating unit with a "min-max" subscript to its lowest (MIN) or highest (MAX)
   * count.
   */
  protected static void handleRepeatingUnits(Molecule mol, BoundType bt) {
    for (Sgroup sgroup : mol.getSgroupArray()) {
      if (sgroup instanceof RepeatingUnitSgroup && sgroup.getSubscript() != null) {
        String[] range = sgroup.getSubscript().trim().split("-");
        if (range.length == 2) {
          ((RepeatingUnitSgroup) sgroup).setSubscript(bt == BoundType.MIN ? range[0] : range[1]);
        }
      }
    }
  }
}
