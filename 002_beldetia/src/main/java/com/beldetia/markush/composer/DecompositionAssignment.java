/*
 * Matches the fragments of a decomposition to R-atoms of a fragment model's scaffold and scores
 * the match. assign sorts fragments largest first and greedily gives each one the best compatible
 * R-atom still free, so each R-atom takes at most one fragment. createFragmentModel instead builds
 * an assignment over a clone of a core, where every fragment and R-atom is left unmatched. The
 * constructor computes the score once from the assignment map and the leftover lists. isFeasible
 * and getAssignmentScore read that score so callers can compare alternatives.
 */
package com.beldetia.markush.composer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.DuplicateChecker;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.util.ShortestPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class DecompositionAssignment {

  // Penalty for unmatched molecule fragment of the target result
  private static final int NEW_RGROUP_PENALTY = 1;

  // new molecule fragment equivalent to an arbitrary one results similarity factor of
  // (the size of fragment) * factor
  private static final double EQUIVALENT_FRAGMENT_SIMILARITY_FACTOR = 2;

  // Score of infeasible assignments; every feasible assignment scores higher.
  private static final long INVALID_ASSIGNMENT_PENALTY = Long.MIN_VALUE;

  // Bonus added to the score when the fragment model has predefined R-groups
  private static final long PREDEFINED_RGROUP_BONUS = Long.MAX_VALUE / 2;

  private final MarkushComposerOptions options;
  private final DecompositionModel decompModel;
  private final ComposerFragmentModel fragModel;
  private final Map<DecompositionFragment, MolAtom> assignmentMap;
  /**
   * Both lists are the working lists built by assign or createFragmentModel and are read by the
   * scoring methods.
   */
  private final List<MolAtom> unmatchedRatoms;
  private final List<DecompositionFragment> unmatchedFragments;

  private final long assignmentScore;

  public static DecompositionAssignment assign(DecompositionModel decompModel,
                                               ComposerFragmentModel fragModel,
                                               MarkushComposerOptions options) {

    List<DecompositionFragment> decompFragments = new ArrayList<>(decompModel.getFragments());
    decompFragments.sort(new FragmentComparator());
    Map<DecompositionFragment, MolAtom> assignmentMap = new HashMap<>();
    // Starts with every R-atom of the scaffold. Matched ones are removed so later, smaller
    // fragments cannot reuse them.
    List<MolAtom> unmatchedRatoms = MoleculeUtils.collectRatoms(fragModel.getScaffold());
    List<DecompositionFragment> unmatchedFragments = new ArrayList<>(decompFragments);

    for (DecompositionFragment decompFrag : decompFragments) {
      MolAtom bestRatom = findBestRatom(decompFrag, fragModel, unmatchedRatoms, options);
      // A fragment with no compatible free R-atom stays in unmatchedFragments.
      if (bestRatom != null) {
        assignmentMap.put(decompFrag, bestRatom);
        unmatchedRatoms.remove(bestRatom);
        unmatchedFragments.remove(decompFrag);
      }
    }
    return new DecompositionAssignment(decompModel,
                                       fragModel,
                                       assignmentMap,
                                       unmatchedRatoms,
                                       unmatchedFragments,
                                       options);
  }

  /**
   * Nothing is assigned, so every sorted fragment and every R-atom of the cloned core is leftover.
   * Feasibility then depends on whether all of them can become optional R-groups.
   */
  public static DecompositionAssignment createFragmentModel(Molecule core,
                                                            DecompositionModel decompModel,
                                                            MarkushComposerOptions options) {
    ComposerFragmentModel fragModel = new ComposerFragmentModel();
    fragModel.setScaffold(core.clone());
    List<DecompositionFragment> decompFragments = new ArrayList<>(decompModel.getFragments());
    decompFragments.sort(new FragmentComparator());
    return new DecompositionAssignment(decompModel,
                                       fragModel,
                                       Collections.<DecompositionFragment, MolAtom>emptyMap(),
                                       MoleculeUtils.collectRatoms(fragModel.getScaffold()),
                                       decompFragments,
                                       options);
  }

  /**
   * Returns null when no free R-atom is compatible, and returns a single candidate without scoring
   * it.
   */
  private static MolAtom findBestRatom(DecompositionFragment decompFrag,
                                       ComposerFragmentModel fragModel,
                                       List<MolAtom> unmatchedRatoms,
                                       MarkushComposerOptions options) {

    List<MolAtom> compatibleAtoms = unmatchedRatoms.stream()
        .filter(ratom -> isCompatibleFragmentWithRatom(decompFrag, ratom))
        .collect(Collectors.toList());

    if (compatibleAtoms.size() == 1) {
      return compatibleAtoms.get(0);
    }

    int bestScore = Integer.MIN_VALUE;
    MolAtom bestRatom = null;

    for (MolAtom ratom : compatibleAtoms) {
      List<Molecule> currentFragments = fragModel.getFragments(ratom.getRgroup());
      // similarity score in higher 16 bits, number of fragments in lower 16 bits
      int maxSimilarityScore = getSimilarityOfNewFragment(decompFrag, currentFragments, options);
      // Similarity dominates and fragment count breaks ties. Example: similarity 3 with 2 stored
      // fragments packs to (3 << 16) | 2 = 196610. The strict comparison keeps the earliest R-atom
      // when scores are equal.
      int score = (maxSimilarityScore << 16) | currentFragments.size();
      if (score > bestScore) {
        bestScore = score;
        bestRatom = ratom;
      }
    }
    return bestRatom;
  }

  /**
   * The fragment is compatible when the counts agree and each R-atom bond has an attachment that
   * matches it. A match needs the same bond type and a position equal to the ligand's atom index
   * in the R-atom's molecule.
   */
  private static boolean isCompatibleFragmentWithRatom(DecompositionFragment frag,
                                                       MolAtom ratom) {
    if (frag.getAttachmentCount() != ratom.getBondCount()) {
      return false;
    }
    MoleculeGraph molOfRatom = ratom.getParent();
    for (int i = 0; i < ratom.getBondCount(); i++) {
      boolean found = false;
      for (int j = 0; j < frag.getAttachmentCount(); j++) {
        boolean posMatch = frag.getAttachmentPosition(j) == molOfRatom.indexOf(ratom.getLigand(i));
        boolean bondTypeMatch = frag.getAttachmentBondType(j) == ratom.getBond(i).getType();
        if (posMatch && bondTypeMatch) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  private DecompositionAssignment(DecompositionModel decompModel,
                                  ComposerFragmentModel fragModel,
                                  Map<DecompositionFragment, MolAtom> assignmentMap,
                                  List<MolAtom> unmatchedRatoms,
                                  List<DecompositionFragment> unmatchedFragments,
                                  MarkushComposerOptions options) {
    this.decompModel = decompModel;
    this.fragModel = fragModel;
    this.assignmentMap = assignmentMap;
    this.unmatchedRatoms = unmatchedRatoms;
    this.unmatchedFragments = unmatchedFragments;
    this.options = options;
    // Must stay last: calculateScore reads every field above, including options.
    this.assignmentScore = calculateScore();
  }

  DecompositionModel getDecompositionModel() {
    return decompModel;
  }

  ComposerFragmentModel getFragmentModel() {
    return fragModel;
  }

  Map<DecompositionFragment, MolAtom> getAssignmentMap() {
    return assignmentMap;
  }

  List<DecompositionFragment> getUnmatchedFragments() {
    return unmatchedFragments;
  }

  boolean isFeasible() {
    return assignmentScore > INVALID_ASSIGNMENT_PENALTY;
  }

  long getAssignmentScore() {
    return assignmentScore;
  }

  private long calculateScore() {

    // An illegal leftover makes the assignment infeasible. So does any leftover fragment when the
    // model has predefined R-groups.
    if (isIllegalAssignment() || isIllegalForPredefinedRgroups()) {
      return INVALID_ASSIGNMENT_PENALTY;
    }

    long score = computeAssignmentSimilarityScore() - computeAssignmentPenalty();

    // Similarity minus penalty fills the upper 32 bits, so the distance penalty only separates
    // assignments that are otherwise equal. Example: similarity 10 and penalty 2 give 8 << 32 =
    // 34359738368, minus a distance penalty of 5.
    score = (score << 32) - computeRgroupDistancePenalty();

    // if fragModel has predefined R-groups, later assignments are even more probable
    if (fragModel.hasPredefinedRgroups()) {
      // Every feasible assignment of this model gets the same bonus, so it shifts comparisons only
      // against assignments of other models.
      score += PREDEFINED_RGROUP_BONUS;
    }

    return score;
  }

  /**
   * Disfavour R-groups with too large distance from the fragment to be added.
   */
  private int computeRgroupDistancePenalty() {
    if (unmatchedFragments.isEmpty()) {
      return 0;
    }

    Molecule mol = fragModel.getScaffold();
    List<MolAtom> ratoms = MoleculeUtils.collectRatoms(mol);

    int distSquareSum = 0;
    ShortestPath sp = new ShortestPath(mol.getCtab());
    // Sums over each attachment of each leftover fragment against every R-atom of the scaffold,
    // matched ones included.
    for (DecompositionFragment unmatchedFrag : unmatchedFragments) {
      for (int i = 0; i < unmatchedFrag.getAttachmentCount(); i++) {
        int pos = unmatchedFrag.getAttachmentPosition(i);
        for (MolAtom ratom : ratoms) {
          // Distances are reduced by one and squared, so an R-atom three bonds away adds 4. When
          // no path exists, the atom count is used as the distance.
          int dist = sp.getDistance(mol.indexOf(ratom), pos).orElse(mol.getAtomCount()) - 1;
          distSquareSum += dist * dist;
        }
      }
    }
    return distSquareSum;
  }

  /**
   * Illegal when any leftover fragment or R-atom lacks a single attachment with a bond type that
   * DecompositionChecker accepts for an optional R-group.
   */
  private boolean isIllegalAssignment() {
    for (DecompositionFragment frag : unmatchedFragments) {
      if (frag.getAttachmentCount() == 1 &&
          DecompositionChecker.isAcceptableBondTypeForOptionalRgroup(frag.getAttachmentBondType(0))) {

        continue;
      }
      return true;
    }
    for (MolAtom ratom : unmatchedRatoms) {
      if (ratom.getBondCount() == 1 &&
          DecompositionChecker.isAcceptableBondTypeForOptionalRgroup(ratom.getBond(0).getType())) {

        continue;
      }
      return true;
    }

    return false;
  }

  private boolean isIllegalForPredefinedRgroups() {
    return fragModel.hasPredefinedRgroups() && !unmatchedFragments.isEmpty();
  }

  private int computeAssignmentSimilarityScore() {
    int score = 0;
    // For each assigned fragment, adds its best similarity to the fragments already stored for its
    // R-atom's R-group.
    for (DecompositionFragment decompFrag : assignmentMap.keySet()) {
      List<Molecule> currentFragments = fragModel.getFragments(assignmentMap.get(decompFrag).getRgroup());
      score += getSimilarityOfNewFragment(decompFrag, currentFragments, options);
    }
    return score;
  }

  // Penalizes unmatched fragments, new fragments differing from a single existing one,
  // and unmatched R-groups having a single fragment.
  private int computeAssignmentPenalty() {
    int penalty = unmatchedFragments.size() * NEW_RGROUP_PENALTY;

    for (DecompositionFragment decompFrag : assignmentMap.keySet()) {
      List<Molecule> currentFragments = fragModel.getFragments(assignmentMap.get(decompFrag).getRgroup());
      if (currentFragments.size() == 1 &&
          !DuplicateChecker.areDuplicates(currentFragments.get(0), decompFrag.getMol(), false)) {

        penalty += 1;
      }
    }

    for (MolAtom ratom : unmatchedRatoms) {
      if (fragModel.getFragmentCount(ratom.getRgroup()) == 1) {
        penalty += 1;
      }
    }

    return penalty;
  }

  private static int getSimilarityOfNewFragment(DecompositionFragment newFragment,
                                                List<Molecule> currentFragments,
                                                MarkushComposerOptions options) {
    MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(ComposerUtils.SIMILARITY_MCS_OPTIONS);
    mcs.setSearchMode(SearchMode.FAST);
    // An empty fragment list gives 0; otherwise the best score over all stored fragments is
    // returned.
    int maxSimilarity = 0;
    Molecule newFragMol = newFragment.getMol();

    for (Molecule oldFragMol : currentFragments) {
      int currentSimilarity;
      if (DuplicateChecker.areDuplicates(oldFragMol, newFragMol, false)) {
        // Duplicates score twice their bond count, so a 5-bond duplicate gives 10.
        int fragSize = newFragMol.getBondCount();
        currentSimilarity = (int)(EQUIVALENT_FRAGMENT_SIMILARITY_FACTOR * fragSize);

      } else {
        // Common size is the MCS bond count, or its upper bound outside normal mode;
        // the part of the smaller fragment not covered by it reduces the bonus.
        mcs.setMolecules(oldFragMol, newFragMol);
        // In modes other than NORMAL only the upper bound is computed, which is never below the
        // real common bond count.
        int commonSize = options.getCalculationMode() == MarkushComposerOptions.CalculationMode.NORMAL ?
            mcs.find().getBondCount() : mcs.calculateUpperBound();
        int diffSize = Math.min(oldFragMol.getBondCount(), newFragMol.getBondCount()) - commonSize;
        // Example: stored 6 bonds, new 8, common 5. Then diffSize is 6 - 5 = 1 and the score is 5
        // + max(5 - 1, 0) = 9.
        currentSimilarity = commonSize + Math.max(commonSize - diffSize, 0);
      }
      maxSimilarity = Math.max(maxSimilarity, currentSimilarity);
    }

    return maxSimilarity;
  }

  /**
   * Order: by size descending, the largest molecules are tried first.
   */
  private static class FragmentComparator implements Comparator<DecompositionFragment> {

    @Override
    public int compare(DecompositionFragment frag1, DecompositionFragment frag2) {
      Molecule mol1 = frag1.getMol();
      Molecule mol2 = frag2.getMol();
      // Compares atom count first, then mass, both descending. Fragments equal on both compare as
      // 0, and the stable List.sort keeps them in input order.
      if (mol1.getAtomCount() != mol2.getAtomCount()) {
        return mol2.getAtomCount() - mol1.getAtomCount();

      } else {
        return Double.compare(mol2.getMass(), mol1.getMass());
      }
    }
  }
}
