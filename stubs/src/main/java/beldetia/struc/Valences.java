// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.config.Isotopes;

import java.io.IOException;

/** Element data: symbols, masses and the usual valences used for implicit hydrogens. */
final class Valences {
    private Valences() {
    }

    static String symbol(int atno) {
        return Elements.ofNumber(atno).symbol();
    }

    /** Valence electrons of the elements that get implicit hydrogens, 0 for the others. */
    private static int valenceElectrons(int atno) {
        switch (atno) {
            case 5: case 13: return 3;
            case 6: case 14: case 32: return 4;
            case 7: case 15: case 33: case 51: return 5;
            case 8: case 16: case 34: case 52: return 6;
            case 9: case 17: case 35: case 53: case 85: return 7;
            default: return 0;
        }
    }

    /** Allowed valences, lowest first; null if the element gets no implicit hydrogens. */
    static int[] valences(MolAtom a) {
        int atno = a.getAtno();
        if (atno == 1) {
            return new int[] {a.getCharge() == 0 ? 1 : 0};
        }
        int v = valenceElectrons(atno);
        if (v == 0) {
            return null;
        }
        int e = v - a.getCharge();
        boolean period2 = atno <= 10;
        int[] result;
        if (e <= 4) {
            result = new int[] {Math.max(e, 0)};
        } else if (e >= 8) {
            result = new int[] {0};
        } else if (period2) {
            result = new int[] {8 - e};
        } else if (e == 5) {
            result = new int[] {3, 5};
        } else if (e == 6) {
            result = new int[] {2, 4, 6};
        } else {
            result = new int[] {1, 3, 5, 7};
        }
        int radicals = a.getRadicalCount();
        for (int i = 0; i < result.length; i++) {
            result[i] = Math.max(0, result[i] - radicals);
        }
        return result;
    }

    static int implicitH(MolAtom a) {
        int sum = a.bondOrderSum();
        if (a.getValenceProp() >= 0) {
            return Math.max(0, a.getValenceProp() - sum);
        }
        int[] vals = valences(a);
        if (vals == null) {
            return 0;
        }
        if (a.hasAromaticBond()) {
            return Math.max(0, vals[0] - sum);
        }
        for (int v : vals) {
            if (v >= sum) {
                return v - sum;
            }
        }
        return 0;
    }

    /** True if the atom's bonds exceed every allowed valence. */
    static boolean hasValenceError(MolAtom a) {
        int[] vals = valences(a);
        int limit = a.getValenceProp() >= 0 ? a.getValenceProp() : vals == null ? Integer.MAX_VALUE : vals[vals.length - 1];
        return a.bondOrderSum() + (a.hasFixedHcount() ? a.getImplicitHcount() : 0) > limit;
    }

    static double mass(int atno, int massno) {
        try {
            Isotopes iso = Isotopes.getInstance();
            if (massno > 0 && iso.getIsotope(symbol(atno), massno) != null) {
                return iso.getIsotope(symbol(atno), massno).getExactMass();
            }
            return iso.getNaturalMass(atno);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
