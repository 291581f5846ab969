/*
 * Computes bounds on the hydrogen bond acceptor count of a Markush structure. getBound runs the
 * HBDAPlugin on the root when it has no Markush features and uses an element-based estimate
 * otherwise. getMin runs the plugin on the fragment model's scaffold.
 */
package com.beldetia.markush.enumeration;

import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Calculator class for Markush hydrogen bond acceptor counts.
 * Warning: the implementation is not designed to work well for all
 * possible Markush structures.
 */
public final class MarkushHBondAcceptorCalculator extends MarkushHBDACalculator {

  public MarkushHBondAcceptorCalculator(Molecule mol) {
    this(mol, true);
  }

  public MarkushHBondAcceptorCalculator(Molecule mol, boolean convertHomology) {
    super(mol, convertHomology);
  }

  @Override
  public double getBound(Molecule mol, BoundType type) {
    // For an RgMolecule only the root is examined; R-group members come back in through the cached
    // per-R-group bounds.
    final Molecule root;
    if (mol instanceof RgMolecule) {
      root = ((RgMolecule) mol).getRoot();
    } else {
      root = mol;
    }
    if (containsMarkushFeatures(root)) {
      return estimateAcceptorCount(root, type);
    } else {
      return runPlugin(root).getAcceptorAtomCount();
    }
  }

  @Override
  public double getMin() {
    Molecule scaffold = fragModel.getScaffold();
    if (!containsQueryBond(scaffold)) {
      final HBDAPlugin hbdaPlugin = runPlugin(scaffold);
      return hbdaPlugin.getAcceptorAtomCount();
    } else {
      return 0;
    }
  }

  private int estimateAcceptorCount(Molecule mol, BoundType bt) {
    int counter = 0;
    // Only MAX is estimated, so a MIN request on a structure with Markush features returns 0.
    // Cloning keeps the caller's molecule untouched by the edits that follow.
    if (bt == BoundType.MAX) {

      mol = mol.clone();
      handleListAtoms(mol, bt);
      handleLinkNodes(mol, bt);
      handleRepeatingUnits(mol, bt);
      mol = getFirstEnumeratedStructure(mol);
      counter = countDonorAcceptorAtoms(mol);

      // Each R-group atom adds its R-group's cached bound, so two R1 atoms add that bound twice.
      for (MolAtom atom : mol.getAtomArray()) {
        if (atom.getAtno() == MolAtom.RGROUP) {
          counter += getRgroupCachedBound(atom.getRgroup(), bt);
        }
      }
    }
    return counter;
  }

}
