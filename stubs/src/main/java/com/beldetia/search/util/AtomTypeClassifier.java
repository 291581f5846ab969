// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;


public class AtomTypeClassifier  {
    public static beldetia.common.util.TernaryBoolean isHydrogen(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isChemicalAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isChemicalAtom(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
}
