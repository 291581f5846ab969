// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;

/**
 * A bond. Flags: low 4 bits = type (1, 2, 3, 4 aromatic, 0 any, 5 single/double,
 * 6 single/aromatic, 7 double/aromatic), mask 48 = wedge stereo, 0xC00 query bits,
 * bits 12-15 reaction role.
 */
public class MolBond {
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    static final int TYPE_MASK = 15;

    private final MolAtom atom1;
    private final MolAtom atom2;
    private int flags;
    private int setSeq;
    private String querystr;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public MolBond(MolAtom atom1, MolAtom atom2) { this(atom1, atom2, SINGLE); }
    public MolBond(MolAtom atom1, MolAtom atom2, int flags) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.flags = flags;
    }

    /** Copy of this bond (flags, query string, set, properties) between the given atoms. */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2, flags);
        b.setSeq = setSeq;
        b.querystr = querystr;
        b.props.putAll(props);
        return b;
    }

    private void changed() {
        atom1.changed();
    }

    public int getType() { return flags & TYPE_MASK; }
    public void setType(int type) { setFlags(type, TYPE_MASK); }
    public int getFlags() { return flags; }
    public void setFlags(int value, int mask) { setFlags((flags & ~mask) | (value & mask)); }
    public void setFlags(int value) { flags = value; changed(); }
    public String getQuerystr() { return querystr; }
    public void setQuerystr(String s) { querystr = s; changed(); }
    public MolAtom getAtom1() { return atom1; }
    public MolAtom getAtom2() { return atom2; }
    public MolAtom getOtherAtom(MolAtom a) { return a == atom1 ? atom2 : a == atom2 ? atom1 : null; }
    public int getSetSeq() { return setSeq; }
    public void setSetSeq(int seq) { setSeq = seq; }
    public void putProperty(String key, Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }
    public Object getProperty(String key) { return props.get(key); }
    public int propertyCount() { return props.size(); }
    public Set<Map.Entry<String,Object>> propertySet() { return props.entrySet(); }
    public boolean isQuery() {
        int t = getType();
        return t == 0 || t > AROMATIC || (flags & 0xC00) != 0 || (querystr != null && !querystr.isEmpty());
    }

    @Override
    public String toString() {
        return atom1 + "-" + getType() + "-" + atom2;
    }
}
