// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;


public interface CustomMatcher  {
    boolean match(MolAtom p0, MolAtom p1);
    boolean match(MolBond p0, MolBond p1);
}
