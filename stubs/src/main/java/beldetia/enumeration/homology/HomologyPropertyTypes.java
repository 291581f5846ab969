// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration.homology;

public class HomologyPropertyTypes {
    /** Atom properties that refine a homology group (ring type, text notes). */
    public static String[] getAllReservedPropertyNames() {
        return new String[] {"RINGTYPE", "TEXTNOTES"};
    }
}
