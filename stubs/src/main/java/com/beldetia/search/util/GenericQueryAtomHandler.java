// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.BitSet;
import com.beldetia.search.sss.MatchEngine;

/** Generic query atoms: A, AH, Q, QH, M, MH, X, XH. */
public class GenericQueryAtomHandler {
    public enum GenericQueryAtom { A, AH, Q, QH, M, MH, X, XH }

    /** The generic query atom of a symbol, null if the symbol is not one. */
    public static Object fromSymbol(String symbol) {
        for (GenericQueryAtom g : GenericQueryAtom.values()) {
            if (g.name().equals(symbol)) {
                return g;
            }
        }
        return null;
    }

    static BitSet elements(String symbol) {
        return fromSymbol(symbol) == null ? null : MatchEngine.genericSet(symbol);
    }
}
