/*
 * Computes bounds on the hydrogen bond donor count of a Markush structure. getBound uses the
 * HBDAPlugin donor count for a root without Markush features and an element-based estimate
 * otherwise. getMin runs the plugin on the fragment model's scaffold.
 */
package com.beldetia.markush.enumeration;

import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Calculator class for Markush hydrogen bond donor counts.
 * Warning: the implementation is not designed to work well for all
 * possible Markush structures.
 */
public final class MarkushHBondDonorCalculator extends MarkushHBDACalculator {

  public MarkushHBondDonorCalculator(Molecule mol) {
    this(mol, true);
  }

  public MarkushHBondDonorCalculator(Molecule mol, boolean convertHomology) {
    super(mol, convertHomology);
  }

  @Override
  public double getBound(Molecule mol, BoundType type) {
    // An RgMolecule contributes only its root here; R-group definitions are added later through
    // cached bounds.
    final Molecule root;
    if (mol instanceof RgMolecule) {
      root = ((RgMolecule) mol).getRoot();
    } else {
      root = mol;
    }
    if (containsMarkushFeatures(root)) {
      return estimateDonorCount(root, type);
    } else {
      return runPlugin(root).getDonorAtomCount();
    }
  }

  @Override
  public double getMin() {
    Molecule scaffold = fragModel.getScaffold();
    if (!containsQueryBond(scaffold)) {
      final HBDAPlugin hbdaPlugin = runPlugin(scaffold);
      return hbdaPlugin.getDonorAtomCount();
    } else {
      return 0;
    }
  }

  private int estimateDonorCount(Molecule mol, BoundType bt) {
    int counter = 0;
    // A MIN request with Markush features yields 0, because only MAX is estimated. The clone
    // protects the caller's molecule from the edits below.
    if (bt == BoundType.MAX) {

      mol = mol.clone();
      handleListAtoms(mol, bt);
      handleLinkNodes(mol, bt);
      handleRepeatingUnits(mol, bt);
      mol = getFirstEnumeratedStructure(mol);
      counter = countDonorAcceptorAtoms(mol);

      // Every R-group atom adds the cached bound of its R-group; a repeated R label is counted
      // once per occurrence.
      for (MolAtom atom : mol.getAtomArray()) {
        if (atom.getAtno() == MolAtom.RGROUP) {
          counter += getRgroupCachedBound(atom.getRgroup(), bt);
        }
      }
    }
    return counter;
  }

}
