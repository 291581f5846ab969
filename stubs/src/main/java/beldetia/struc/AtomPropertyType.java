// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

public class AtomPropertyType {
    public enum QueryAtom {
        A, AH, Q, QH, M, MH, X, XH;
    }
    
}
