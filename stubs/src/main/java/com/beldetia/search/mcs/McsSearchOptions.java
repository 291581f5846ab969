// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs;

import java.util.function.BiFunction;
import beldetia.struc.Molecule;
import com.beldetia.search.CustomMatcher;

public class McsSearchOptions {
    boolean exactQueryAtom, exactQueryBond, charge, isotope, radical, atomMap, atomType = true, orderSensitive = true;
    boolean connected = true;
    RingHandlingMode ringHandling = RingHandlingMode.MATCH_RING_BONDS;
    BiFunction<Molecule, Molecule, CustomMatcher> custom;

    public boolean isExactQueryAtomMatching() { return exactQueryAtom; }
    public boolean isExactQueryBondMatching() { return exactQueryBond; }
    public boolean isChargeMatching() { return charge; }
    public boolean isIsotopeMatching() { return isotope; }
    public boolean isRadicalMatching() { return radical; }
    public boolean isAtomTypeMatching() { return atomType; }
    public boolean isOrderSensitive() { return orderSensitive; }

    public static class Builder {
        private final McsSearchOptions o = new McsSearchOptions();

        public Builder() { }
        public Builder(McsSearchOptions base) {
            exactQueryAtomMatching(base.exactQueryAtom).exactQueryBondMatching(base.exactQueryBond)
                    .chargeMatching(base.charge).isotopeMatching(base.isotope).radicalMatching(base.radical)
                    .atomMapMatching(base.atomMap).atomTypeMatching(base.atomType).orderSensitive(base.orderSensitive)
                    .connectedMode(base.connected).ringHandlingMode(base.ringHandling).customMatching(base.custom);
        }
        public Builder exactQueryAtomMatching(boolean on) { o.exactQueryAtom = on; return this; }
        public Builder exactQueryBondMatching(boolean on) { o.exactQueryBond = on; return this; }
        public Builder chargeMatching(boolean on) { o.charge = on; return this; }
        public Builder isotopeMatching(boolean on) { o.isotope = on; return this; }
        public Builder radicalMatching(boolean on) { o.radical = on; return this; }
        /** Kept for compatibility; the stand-in's atoms carry no atom maps. */
        public Builder atomMapMatching(boolean on) { o.atomMap = on; return this; }
        public Builder atomTypeMatching(boolean on) { o.atomType = on; return this; }
        public Builder orderSensitive(boolean on) { o.orderSensitive = on; return this; }
        public Builder connectedMode(boolean on) { o.connected = on; return this; }
        public Builder ringHandlingMode(RingHandlingMode mode) { o.ringHandling = mode; return this; }
        /** A matcher made for each (query, target) pair that replaces the atom and bond comparison. */
        public Builder customMatching(BiFunction<Molecule,Molecule,CustomMatcher> factory) { o.custom = factory; return this; }
        public McsSearchOptions build() { return new Builder(o).o; }
    }
}
