/*
 * Computes lower or upper bounds on the heavy atom count of a Markush structure. getBound takes
 * the root of an RgMolecule. When the root has Markush features, link nodes and repeating units
 * are expanded into the first enumerated structure. Heavy atoms are counted there, and each
 * R-group atom's cached bound is added.
 */
package com.beldetia.markush.enumeration;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Calculator class for Markush heavy atom counts.
 */
public final class MarkushHeavyAtomCalculator extends MarkushPropertyCalculator {

  public MarkushHeavyAtomCalculator(Molecule mol) {
    this(mol, true);
  }

  public MarkushHeavyAtomCalculator(Molecule mol, boolean convertHomology) {
    super(mol, convertHomology);
  }

  @Override
  protected double getBound(Molecule mol, BoundType bt) {
    final Molecule root;
    if (mol instanceof RgMolecule) {
      root = ((RgMolecule) mol).getRoot();
    } else {
      root = mol;
    }
    if (containsMarkushFeatures(root)) {
      mol = handleSpecialFeatures(root, bt);
    } else {
      mol = root;
    }

    // List atoms are judged per bound by isHeavyAtom, so the same list can count 0 for MIN and 1
    // for MAX.
    long heavyAtomCount = mol.atoms().stream().filter(a -> isHeavyAtom(a, bt)).count();

    for (MolAtom atom : mol.getAtomArray()) {
      if (atom.getAtno() == MolAtom.RGROUP) {
        // An R-group atom adds its R-group's bound once per occurrence in the structure.
        heavyAtomCount += getRgroupCachedBound(atom.getRgroup(), bt);
      }
    }
    return heavyAtomCount;
  }

  private Molecule handleSpecialFeatures(Molecule mol, BoundType bt) {
    // The clone keeps the caller's molecule unchanged by the link node and repeating unit edits;
    // only the first enumerated structure is returned.
    mol = mol.clone();
    handleLinkNodes(mol, bt);
    handleRepeatingUnits(mol, bt);
    MarkushEnumeratorFactory enumeratorFactory = new MarkushEnumeratorFactory(6145);
    MolEnumerator enumerator = enumeratorFactory.createEnumerator(mol);
    return enumerator.nextElement();
  }

  private static boolean isHeavyAtom(MolAtom atom, BoundType bt) {
    final int atno = atom.getAtno();
    if (atno == MolAtom.LIST) {
      IntStream stream = Arrays.stream(atom.getList());
      // MIN counts a list atom only if every listed element is heavy, MAX if any is; for example,
      // a list of hydrogen and carbon gives 0 for MIN and 1 for MAX.
      return (bt == BoundType.MIN) ? stream.allMatch(MarkushHeavyAtomCalculator::isHeavyAtom)
              : stream.anyMatch(MarkushHeavyAtomCalculator::isHeavyAtom);
    }
    return isHeavyAtom(atno);
  }

  private static boolean isHeavyAtom(int atno) {
    // Heavy means atomic number 2 through 118, so hydrogen and any value outside that range are
    // excluded.
    return atno > 1 && atno <= 118;
  }
}
