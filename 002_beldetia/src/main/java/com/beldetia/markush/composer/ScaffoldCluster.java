package com.beldetia.markush.composer;

import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;

import java.util.Optional;

/**
 * <code>ScaffoldCluster</code> is a specialized <code>Cluster</code> built from a given scaffold,
 * its <b>core</b> member is set to the scaffold without its R-atoms and will not change.
 * <p>
 * <code>ScaffoldCluster</code> does not do clustering, it contains all molecules of the appropriate
 * scaffold. Assigning a molecule to the Cluster may <code>fail</code>, if the molecule is not compatible with the scaffold
 * meaning it can not be structurally decomposed into <code>R-group fragments</code> by the scaffold.
 */
class ScaffoldCluster extends Cluster {

  /**
   * Kept with its R-atoms, unlike core, because predefined R-groups and the fragment model are
   * read from this copy.
   */
  final Molecule origScaffold;

  ScaffoldCluster(MarkushComposerOptions options, Molecule stdScaffold) {
    // The core is a clone with the R-atoms removed, so the scaffold passed in keeps its R-atoms.
    super(removeRatoms(stdScaffold), options);
    this.origScaffold = stdScaffold;
  }

  private static Molecule removeRatoms(Molecule mol) {
    final Molecule result = mol.clone();
    MoleculeUtils.removeRatoms(result);
    return result;
  }

  /**
   * The molecule is only added when the returned action runs; an incompatible molecule yields an
   * empty Optional and nothing is added.
   */
  @Override
  Optional<ClusterAssignment> assign(Molecule mol) {
    return isCompatible(mol) ? Optional.of(new ClusterAssignment(Integer.MAX_VALUE, () -> molecules.add(mol))): Optional.empty();
  }

  /**
   * Compatible means a feasible decomposition hit of the R-atom-free core exists in the molecule.
   */
  private boolean isCompatible(Molecule mol) {
    return DecompositionChecker.findFeasibleHit(core, mol).isPresent();
  }

  @Override
  public boolean isTopLevel() {
    return true;
  }

  @Override
  public boolean hasPredefinedRgroups() {
    return MoleculeUtils.containsRatom(origScaffold);
  }

  @Override
  ComposerFragmentModel createFragmentModel() {
    return ComposerUtils.createFragModelFromScaffold(origScaffold);
  }

  @Override
  RgroupContext getRgroupContext() {
    return RgroupContext.EMPTY;
  }

}
