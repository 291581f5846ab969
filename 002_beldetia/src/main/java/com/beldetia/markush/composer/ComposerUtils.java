/*
 * Shared helpers for the composer package. A static initializer builds the search options once.
 * The other helpers standardize input molecules in place and scaffolds on a clone, store a sort
 * key as a molecule property, and invert an atom hit map. They also build a fragment model from a
 * scaffold whose R-atoms are replaced by atoms of atomic number 0.
 */
package com.beldetia.markush.composer;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.util.moleculeutil.MergeUtil;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.SssSearchOptions;

import java.util.Arrays;

final class ComposerUtils {

  private static final String PROP_SORT_KEY = "composer_sort_key";

  static final McsSearchOptions DEFAULT_MCS_OPTIONS;
  static final McsSearchOptions SIMILARITY_MCS_OPTIONS;
  static final SssSearchOptions DEFAULT_SSS_OPTIONS;

  static {
    // One builder yields both MCS option sets. DEFAULT is built first. Then connected mode and
    // ring handling are changed for SIMILARITY, which keeps the exact, charge, isotope and radical
    // settings. Moving the later calls above the first build would change DEFAULT as well.
    McsSearchOptions.Builder mcsOptsBuilder = new McsSearchOptions.Builder();

    mcsOptsBuilder.exactQueryAtomMatching(true);
    mcsOptsBuilder.exactQueryBondMatching(true);
    mcsOptsBuilder.chargeMatching(true);
    mcsOptsBuilder.isotopeMatching(true);
    mcsOptsBuilder.radicalMatching(true);
    mcsOptsBuilder.connectedMode(true);
    mcsOptsBuilder.ringHandlingMode(RingHandlingMode.KEEP_RINGS);
    DEFAULT_MCS_OPTIONS = mcsOptsBuilder.build();

    mcsOptsBuilder.connectedMode(false);
    mcsOptsBuilder.ringHandlingMode(RingHandlingMode.MATCH_RING_BONDS);
    SIMILARITY_MCS_OPTIONS = mcsOptsBuilder.build();

    // The substructure options start from settings compatible with DEFAULT_MCS_OPTIONS. They then
    // relax exact query atom and bond matching and turn on order sensitivity.
    SssSearchOptions baseSssOptions = McsSearchUtil.createCompatibleSssSearchOptions(DEFAULT_MCS_OPTIONS);
    SssSearchOptions.Builder sssOptsBuilder = new SssSearchOptions.Builder(baseSssOptions);

    sssOptsBuilder.exactQueryAtomMatching(false);
    sssOptsBuilder.exactQueryBondMatching(false);
    sssOptsBuilder.orderSensitive(true);
    DEFAULT_SSS_OPTIONS = sssOptsBuilder.build();
  }

  private ComposerUtils() {}

  /**
   * Mutates the caller's molecule: explicit hydrogens become implicit, it is aromatized and
   * S-groups are ungrouped. Only molecules not already 2D get 2D coordinates.
   */
  static void standardizeInputMol(Molecule mol) {
    Hydrogenize.convertExplicitHToImplicit(mol);
    mol.aromatize(1);
    ungroupSgroups(mol);
    if (mol.getDim() != 2) {
      Cleaner.clean(mol, 2);
    }
  }

  private static void ungroupSgroups(Molecule mol) {
    mol.setGUIContracted(true);
    mol.ungroupSgroups();
  }

  /**
   * Unlike standardizeInputMol, this works on a clone and leaves the argument unchanged, and it
   * returns null for a null scaffold. It does no hydrogen conversion or S-group ungrouping.
   */
  static Molecule standardizeScaffold(Molecule scaffold) {
    if (scaffold == null) {
      return null;
    }

    Molecule stdScaffold = scaffold.clone();
    stdScaffold.aromatize();
    if (stdScaffold.getDim() != 2) {
      Cleaner.clean(stdScaffold, 2);
    }
    return stdScaffold;
  }

  static void setSortKey(Molecule mol, long key) {
    mol.setPropertyObject(PROP_SORT_KEY, key);
  }

  /**
   * Expects setSortKey to have been called on the same molecule, because the stored object is cast
   * to Long and unboxed.
   */
  static long getSortKey(Molecule mol) {
    return (Long)mol.getPropertyObject(PROP_SORT_KEY);
  }

  /**
   * hitMap[i] is the target atom matched by query atom i, so every entry must lie in
   * 0..targetAtomCount-1. Example: hitMap {2,0} with 3 target atoms gives {1,-1,0}.
   */
  static int[] calculateReverseHitMap(int[] hitMap, int targetAtomCount) {
    int result[] = new int[targetAtomCount];
    Arrays.fill(result, -1); // non-matching atoms are mapped to -1

    for (int i = 0; i < hitMap.length; i++) {
      result[hitMap[i]] = i;
    }

    return result;
  }

  /**
   * Without R-atoms the scaffold object itself is wrapped. Otherwise a clone is changed, so the
   * input stays intact in both cases.
   */
  static ComposerFragmentModel createFragModelFromScaffold(Molecule scaffold) {
    if (!MoleculeUtils.containsRatom(scaffold)) {
      return new ComposerFragmentModel(scaffold);
    }
    Molecule clone = scaffold.clone();
    // Each R-atom gets a new atom of atomic number 0 at its coordinates, merged with it through
    // MergeUtil.
    for (MolAtom ratom : MoleculeUtils.collectRatoms(clone)) {
      MolAtom newAtom = new MolAtom(0);
      clone.add(newAtom);
      newAtom.setXYZ(ratom.getX(), ratom.getY(), ratom.getZ());
      MergeUtil.mergeAtoms(newAtom, ratom, true);
    }
    return new ComposerFragmentModel(clone);
  }

  static boolean containsAromaticBond(Molecule mol) {
    return mol.bonds().stream().anyMatch(b -> b.getType() == MolBond.AROMATIC);
  }
}
