// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.sss;

public class SssSearchOptions {
    boolean exactQueryAtom, exactQueryBond, charge = true, isotope = true, radical = true, atomType = true,
            orderSensitive = true;

    MatchEngine engine(int searchType) {
        MatchEngine e = new MatchEngine();
        e.searchType = searchType;
        e.exactAtoms = exactQueryAtom;
        e.exactBonds = exactQueryBond;
        e.charge = charge;
        e.isotope = isotope;
        e.radical = radical;
        e.atomType = atomType;
        e.orderSensitive = orderSensitive;
        return e;
    }

    public static class Builder {
        private final SssSearchOptions o = new SssSearchOptions();

        public Builder() { }
        public Builder(SssSearchOptions base) {
            exactQueryAtomMatching(base.exactQueryAtom).exactQueryBondMatching(base.exactQueryBond)
                    .chargeMatching(base.charge).isotopeMatching(base.isotope).radicalMatching(base.radical)
                    .atomTypeMatching(base.atomType).orderSensitive(base.orderSensitive);
        }
        public Builder exactQueryAtomMatching(boolean on) { o.exactQueryAtom = on; return this; }
        public Builder exactQueryBondMatching(boolean on) { o.exactQueryBond = on; return this; }
        public Builder chargeMatching(boolean on) { o.charge = on; return this; }
        public Builder isotopeMatching(boolean on) { o.isotope = on; return this; }
        public Builder radicalMatching(boolean on) { o.radical = on; return this; }
        public Builder atomTypeMatching(boolean on) { o.atomType = on; return this; }
        public Builder orderSensitive(boolean on) { o.orderSensitive = on; return this; }
        public SssSearchOptions build() { return new Builder(o).o; }
    }
}
