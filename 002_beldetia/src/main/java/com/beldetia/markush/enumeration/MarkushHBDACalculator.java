/*
 * Shared helpers for the hydrogen bond donor and acceptor calculators: preparing a structure for
 * the upper bound, counting candidate atoms by element, and running HBDAPlugin on a concrete
 * molecule. Subclasses call handleListAtoms before enumerating, then countDonorAcceptorAtoms on
 * the first enumerated structure, and use runPlugin when no Markush features are present.
 */
package com.beldetia.markush.enumeration;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class for Markush hydrogen bond donor/acceptor calculations.
 * Warning: the implementation is not designed to work well for all
 * possible Markush structures.
 */
abstract class MarkushHBDACalculator extends MarkushPropertyCalculator {

  private static final Logger logger = Logger.getLogger(MarkushHBDACalculator.class.getName());

  /**
   * @param mol Markush structure
   * @param convertHomology true if R-group homology conversion should be applied during enumeration
   */
  public MarkushHBDACalculator(Molecule mol, boolean convertHomology) {
    super(mol, convertHomology);
  }

  /**
   * Only the first element the enumerator yields is returned, so later counts reflect one expanded
   * structure rather than all of them.
   */
  protected static Molecule getFirstEnumeratedStructure(Molecule mol) {
    final MarkushEnumeratorFactory enumeratorFactory = new MarkushEnumeratorFactory(4097);
    MolEnumerator enumerator = enumeratorFactory.createEnumerator(mol);
    return enumerator.nextElement();
  }

  static int countDonorAcceptorAtoms(Molecule mol) {
    int counter = 0;
    for (MolAtom atom : mol.getAtomArray()) {
      if (isDonorAcceptorAtom(atom.getAtno())) {
        ++counter;
      }
    }
    return counter;
  }

  static boolean isDonorAcceptorListAtom(MolAtom atom) {
    if (atom.getAtno() == MolAtom.LIST) {
      for (int atno : atom.getList()) {
        if (isDonorAcceptorAtom(atno)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only atomic numbers 7, 8, 34 and 52 are counted; every other atomic number is ignored by both
   * counters.
   */
  private static boolean isDonorAcceptorAtom(int atno) {
    return atno == 7 || atno == 8 || atno == 34 || atno == 52;
  }

  /**
   * Only the MAX bound changes the molecule. A list atom with at least one donor/acceptor element
   * becomes nitrogen, so the counter counts it once; for example, a list of carbon and oxygen
   * contributes 1.
   */
  static void handleListAtoms(Molecule mol, BoundType bt) {
    if (bt == BoundType.MAX) {
      for (MolAtom atom : mol.getAtomArray()) {
        if (isDonorAcceptorListAtom(atom)) {
          atom.setAtno(7);
        }
      }
    }
  }

  /**
   * Results are requested with zero decimal precision. A PluginException is logged and rethrown as
   * an IllegalStateException, so callers get an unchecked failure instead of a count.
   */
  static HBDAPlugin runPlugin(Molecule mol) {
    HBDAPlugin plugin = new HBDAPlugin();
    plugin.setDoublePrecision(0);

    try {
      plugin.setMolecule(mol);
      plugin.run();
    } catch (PluginException e) {
      logger.log(Level.SEVERE, e.getMessage(), e);
      throw new IllegalStateException(e.getMessage(), e);
    }
    return plugin;
  }
}
