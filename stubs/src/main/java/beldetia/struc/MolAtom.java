// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;

/**
 * An atom. Codes: 1..118 elements, 128 list, 129 NOT list, 131 any atom, 134 R-atom, 135 Sgroup
 * (super)atom, 136 pseudo atom (alias), 137 multicentre centre, 138 attachment point.
 */
public class MolAtom {
    public static final int RGROUP = 134;
    public static final int PSEUDO = 136;
    public static final int SGROUP = 135;
    public static final int LIST = 128;
    static final int NOTLIST = 129;
    static final int ANY = 131;
    static final int MULTICENTER = 137;
    static final int ATTACHMENT = 138;

    private int atno;
    private int charge;
    private int massno;
    private AtomProperty.Radical radical = AtomProperty.Radical.NO_RADICAL;
    private String alias;
    private int[] list;
    private int rgroup;
    private int attachmentOrder;
    private int fixedHcount = -1;
    private int valenceProp = -1;
    private String queryString;
    private Map<String, Object> qprops = new LinkedHashMap<>();
    private int minRep = 1;
    private int maxRep = 1;
    private int[] outerAtoms = {-1, -1};
    private int flags;
    private double x, y, z;
    private int setSeq;
    private Map<String, Object> props = new LinkedHashMap<>();
    final List<MolBond> bondList = new ArrayList<>();
    /** The molecule whose atom list holds this atom. */
    Molecule parent;

    public MolAtom(int atno) { this.atno = atno; }

    /** Copy of this atom without bonds and parent. */
    public MolAtom clone() {
        MolAtom a = new MolAtom(atno);
        a.set(this);
        a.x = x; a.y = y; a.z = z;
        a.setSeq = setSeq;
        a.props = new LinkedHashMap<>(props);
        return a;
    }

    void changed() {
        if (parent != null) {
            parent.changed();
        }
    }

    public int getCharge() { return charge; }
    public void setCharge(int charge) { this.charge = charge; changed(); }
    public int getMassno() { return massno; }
    public void setMassno(int massno) { this.massno = massno; changed(); }
    public int getAtno() { return atno; }
    public void setAtno(int atno) { this.atno = atno; changed(); }

    public String getSymbol() {
        if (atno >= 1 && atno <= 118) {
            return Valences.symbol(atno);
        }
        switch (atno) {
            case LIST: case NOTLIST: return "L";
            case ANY: return "A";
            case RGROUP: return "R";
            case PSEUDO: case SGROUP: return alias == null ? "" : alias;
            default: return "*";
        }
    }

    public int getBondCount() { return bondList.size(); }
    public MolBond getBond(int k) { return bondList.get(k); }
    public MolBond[] getBondArray() { return bondList.toArray(new MolBond[0]); }
    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bondList) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }
    public List<MolBond> bonds() { return Collections.unmodifiableList(bondList); }

    /** Sum of bond orders plus implicit hydrogens. */
    public int getValence() { return bondOrderSum() + getImplicitHcount(); }

    int bondOrderSum() {
        int sum = 0;
        int aromatic = 0;
        for (MolBond b : bondList) {
            int t = b.getType();
            if (t == MolBond.AROMATIC) {
                aromatic++;
            } else {
                sum += t == 2 || t == 3 ? t : 1;
            }
        }
        return sum + (aromatic >= 2 ? aromatic + 1 : aromatic);
    }

    boolean hasAromaticBond() {
        return bondList.stream().anyMatch(b -> b.getType() == MolBond.AROMATIC);
    }

    public int getRadicalCount() { return radical.ordinal(); }
    public beldetia.struc.AtomProperty.Radical getRadicalValue() { return radical; }
    public void setRadicalValue(AtomProperty.Radical radical) { this.radical = radical; changed(); }
    public int getRgroup() { return rgroup; }
    public void setRgroup(int id) { this.rgroup = id; changed(); }
    public int getRgroupAttachmentPointOrder() { return attachmentOrder; }
    public void setRgroupAttachmentPointOrder(int order) { this.attachmentOrder = order; changed(); }

    /** Adds an attachment point atom (138) bonded to this atom in its molecule and returns it. */
    public MolAtom addRgroupAttachmentPoint(int order, int bondType) {
        MolAtom ap = new MolAtom(ATTACHMENT);
        ap.setRgroupAttachmentPointOrder(order);
        ap.setXYZ(x + 1.54, y, z);
        parent.add(ap);
        parent.add(new MolBond(this, ap, bondType));
        return ap;
    }

    public void setXYZ(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setZ(double z) { this.z = z; }

    public boolean isPlainHydrogen() {
        return atno == 1 && charge == 0 && massno == 0 && radical == AtomProperty.Radical.NO_RADICAL;
    }

    public int[] getList() { return list == null ? null : list.clone(); }
    public void setList(int[] atnos) { this.list = atnos == null ? null : atnos.clone(); changed(); }

    public boolean isLinkNode() { return minRep != 1 || maxRep != 1; }
    public int getMinRepetitions() { return minRep; }
    public int getMaxRepetitions() { return maxRep; }
    public void setMinRepetitions(int n) { this.minRep = n; changed(); }
    public void setMaxRepetitions(int n) { this.maxRep = n; changed(); }
    /** k-th (0 or 1) outer atom of a link node as a ligand index of this atom, -1 if unset. */
    public int getLinkNodeOuterAtom(int k) { return outerAtoms[k]; }
    public void setLinkNodeOuterAtom(int k, int ligandIndex) { outerAtoms[k] = ligandIndex; changed(); }

    public int getValenceProp() { return valenceProp; }
    public void setValenceProp(int valence) { this.valenceProp = valence; changed(); }
    public String getQueryString() { return queryString; }
    public void setQueryString(String s) { this.queryString = s; changed(); }
    public String getAliasstr() { return alias; }
    public void setAliasstr(String alias) { this.alias = alias; changed(); }

    public boolean hasQProps() { return !qprops.isEmpty(); }
    public Set<String> getQPropNameSet() { return Collections.unmodifiableSet(qprops.keySet()); }
    /** Integer value of a query property, -1 if absent or not a number. */
    public int getQPropAsInt(String name) {
        Object v = qprops.get(name);
        return v instanceof Number ? ((Number) v).intValue() : -1;
    }
    public Object getQProp(String name) { return qprops.get(name); }
    /** A null value removes the query property. */
    public void setQProp(String name, Object value) {
        if (value == null) {
            qprops.remove(name);
        } else {
            qprops.put(name, value);
        }
        changed();
    }
    public void setQProp(String name, int value) { setQProp(name, (Object) value); }

    public int propertyCount() { return props.size(); }
    public Set<String> propertyKeySet() { return props.keySet(); }
    public Set<Map.Entry<String,Object>> propertySet() { return props.entrySet(); }
    public Object getProperty(String key) { return props.get(key); }
    public void putProperty(String key, Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }
    public Object removeProperty(String key) { return props.remove(key); }
    public boolean containsPropertyKey(String key) { return props.containsKey(key); }

    public List<MolAtom> ligands() {
        List<MolAtom> l = new ArrayList<>(bondList.size());
        for (MolBond b : bondList) {
            l.add(b.getOtherAtom(this));
        }
        return l;
    }
    public MolAtom getLigand(int k) { return bondList.get(k).getOtherAtom(this); }
    public MolAtom[] getLigands() { return ligands().toArray(new MolAtom[0]); }

    /** Retypes this atom in place like {@code other}; bonds, coordinates, properties stay. */
    public void set(MolAtom other) {
        atno = other.atno;
        charge = other.charge;
        massno = other.massno;
        radical = other.radical;
        alias = other.alias;
        list = other.list == null ? null : other.list.clone();
        rgroup = other.rgroup;
        attachmentOrder = other.attachmentOrder;
        fixedHcount = other.fixedHcount;
        valenceProp = other.valenceProp;
        queryString = other.queryString;
        qprops = new LinkedHashMap<>(other.qprops);
        minRep = other.minRep;
        maxRep = other.maxRep;
        outerAtoms = other.outerAtoms.clone();
        flags = other.flags;
        changed();
    }

    public int getSetSeq() { return setSeq; }
    public void setSetSeq(int seq) { this.setSeq = seq; }

    /**
     * Implicit hydrogens: the count set by {@link #setImplicitHcount}, otherwise computed from the
     * usual valences of the element, its charge, radical and bonds.
     */
    public int getImplicitHcount() {
        return fixedHcount >= 0 ? fixedHcount : Valences.implicitH(this);
    }
    /** Fixes the implicit hydrogen count; a negative value returns to the computed count. */
    public void setImplicitHcount(int count) { this.fixedHcount = count; changed(); }
    boolean hasFixedHcount() { return fixedHcount >= 0; }

    public MoleculeGraph getParent() { return parent; }

    public boolean isQuery() {
        return atno == LIST || atno == NOTLIST || (atno >= 130 && atno <= 134) || hasQProps()
                || (queryString != null && !queryString.isEmpty());
    }
    public boolean isPseudo() { return atno == PSEUDO; }
    public boolean isTerminalAtom() { return bondList.size() == 1; }
    public int getFlags() { return flags; }

    @Override
    public String toString() {
        return getSymbol() + (rgroup != 0 && atno == RGROUP ? rgroup : "");
    }
}
