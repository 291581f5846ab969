// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/** Replaces the built-in atom and bond comparison of a search. */
public interface CustomMatcher {
    boolean match(MolAtom queryAtom, MolAtom targetAtom);
    boolean match(MolBond queryBond, MolBond targetBond);
}
