// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;

/** A reaction: reactants, products and agents. */
public class RxnMolecule extends Molecule {
    private final List<Molecule> reactants = new ArrayList<>();
    private final List<Molecule> products = new ArrayList<>();
    private final List<Molecule> agents = new ArrayList<>();

    public boolean isReaction() { return true; }
    public Molecule[] getReactants() { return reactants.toArray(new Molecule[0]); }
    public Molecule[] getProducts() { return products.toArray(new Molecule[0]); }
    public Molecule[] getAgents() { return agents.toArray(new Molecule[0]); }
}
