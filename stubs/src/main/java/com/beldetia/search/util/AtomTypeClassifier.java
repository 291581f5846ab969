// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.BitSet;
import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;

public class AtomTypeClassifier {
    /** TRUE: surely hydrogen, FALSE: never, UNKNOWN: a query atom that may stand for hydrogen. */
    public static TernaryBoolean isHydrogen(MolAtom atom) {
        int atno = atom.getAtno();
        if (isChemicalAtom(atno)) {
            return TernaryBoolean.valueOf(atno == 1);
        }
        BitSet set;
        switch (atno) {
            case 128:
                set = listSet(atom.getList());
                break;
            case 129:
                set = listSet(atom.getList());
                set.flip(1, 119);
                break;
            case 131: case 134:
                return TernaryBoolean.UNKNOWN;
            case 136:
                set = GenericQueryAtomHandler.elements(atom.getSymbol());
                if (set == null) {
                    return TernaryBoolean.FALSE;
                }
                break;
            default:
                return TernaryBoolean.FALSE;
        }
        if (!set.get(1)) {
            return TernaryBoolean.FALSE;
        }
        return set.cardinality() == 1 ? TernaryBoolean.TRUE : TernaryBoolean.UNKNOWN;
    }

    private static BitSet listSet(int[] list) {
        BitSet s = new BitSet(119);
        if (list != null) {
            for (int e : list) {
                s.set(e);
            }
        }
        return s;
    }

    /** Elements 1..118. */
    public static boolean isChemicalAtom(int atno) { return atno >= 1 && atno <= 118; }
    public static boolean isChemicalAtom(MolAtom atom) { return isChemicalAtom(atom.getAtno()); }
}
