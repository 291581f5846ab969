package com.beldetia.markush.composer;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A cluster maintains the current core (scaffold or fragment) and
 * an array list of the molecules that are members of the cluster.
 */
abstract class Cluster {
    /**
     * The core can be replaced after construction, when adding a molecule narrows the common core.
     */
    Molecule core;
    final List<Molecule> molecules;
    final MarkushComposerOptions options;
    
    Cluster(Molecule mol, MarkushComposerOptions options) {
        this.core = mol;
        this.options = options;
        // The constructor leaves the member list empty and does not add mol; the subclass adds the
        // first member itself.
        this.molecules = new ArrayList<>();
    }
    
    /**
     * Returns the current core of the cluster.
     *
     * @return The core
     */
    final Molecule getCore() {
        return core;
    }
    
    /**
     * Returns the list of the molecules assigned to the cluster.
     * @return The molecules
     */
    final List<Molecule> getMolecules() {
        // This is the live list rather than a copy, so changes made by a caller affect the
        // cluster.
        return molecules;
    }
    
    /**
     * Returns the number of the molecules assigned to the cluster.
     * @return The number of molecules
     */
    final int size() {
        return molecules.size();
    }
    
    /**
     * Assigns a molecule to this cluster if it has scaffold/fragment-level
     * compatibility with the molecules already added to this cluster.
     *
     * @param mol A molecule
     *
     * @return The optional of the cluster assignment
     */
    abstract Optional<ClusterAssignment> assign(Molecule mol);
    
    /**
     * Returns true if this is a scaffold cluster, false is this is a fragment
     * cluster.
     *
     * @return true if this is a scaffold cluster, false if this is a fragment
     *         cluster
     */
    abstract boolean isTopLevel();
    
    /**
     * If true, further scaffolds/fragments may exist which have known
     * predefined Rgroups.
     * @return whether this cluster has a scaffold/fragment with predefined
     *         Rgroups.
     */
    abstract boolean hasPredefinedRgroups();
    
    /**
     * Creates a fragment model based on the cluster.
     * @return A fragment model based on the cluster
     */
    abstract ComposerFragmentModel createFragmentModel();
    
    /**
     * Returns the RGroup context.
     * @return The RGroup context
     */
    abstract RgroupContext getRgroupContext();
    
    /**
     * Result of cluster assignment. It holds the action that performs
     * the assignment, and also holds a score that
     * allows to compare result of multiple assignments. Assignment must
     * be executed by calling the run method.
     */
    static final class ClusterAssignment implements Runnable {
        /**
         * The score lets the caller compare offers from several clusters. The cluster is not
         * changed until run is called, so an assignment that is not chosen can simply be dropped.
         */
        private final int score;
        private final Runnable action;
        
        protected ClusterAssignment(int score, Runnable action) {
            this.score = score;
            this.action = action;
        }
        
        /**
         * Returns the score of this assignment.
         * @return The score of this assignment
         */
        int getScore() {
            return score;
        }
        
        @Override
        public void run() {
            action.run();
        }
    }
    
}
