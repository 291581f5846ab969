// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

public class AtomProperty {
    public enum Radical {
        NO_RADICAL, MONOVALENT, DIVALENT, TRIVALENT;
    }
    
}
