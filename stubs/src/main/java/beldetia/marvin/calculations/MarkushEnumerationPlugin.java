// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.calculations;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import com.beldetia.search.util.rgmol.OccurrenceParser;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Counts the structures a Markush enumerates to, without enumerating them (if-then R-logic is not applied). */
public class MarkushEnumerationPlugin {
    private Molecule mol;
    private boolean enumerateHomology;

    public MarkushEnumerationPlugin() {
    }

    public void setEnumerateHomology(boolean enumerateHomology) {
        this.enumerateHomology = enumerateHomology;
    }

    public void setMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    public String getLibrarySizeString() {
        RgMolecule rg = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        return count(rg != null ? rg.getRoot() : mol, rg).toString();
    }

    private BigInteger count(Molecule part, RgMolecule rg) {
        BigInteger total = BigInteger.ONE;
        Map<Integer, Integer> rAtoms = new TreeMap<>();
        for (MolAtom a : part.atoms()) {
            if (a.getAtno() == MolAtom.RGROUP && rg != null && rg.findRgroupIndex(a.getRgroup()) >= 0) {
                rAtoms.merge(a.getRgroup(), 1, Integer::sum);
            } else if (a.isLinkNode()) {
                total = total.multiply(BigInteger.valueOf(a.getMaxRepetitions() - a.getMinRepetitions() + 1));
            } else if (a.getAtno() == MolAtom.LIST) {
                total = total.multiply(BigInteger.valueOf(a.getList().length));
            } else if (enumerateHomology && a.getAtno() == MolAtom.PSEUDO && HomologyGroup.get(a.getAliasstr()) == HomologyGroup.HALOGEN) {
                total = total.multiply(BigInteger.valueOf(4));
            }
        }
        for (Sgroup sg : part.getSgroupArray()) {
            if (sg instanceof RepeatingUnitSgroup && sg.getSubscript() != null && sg.getSubscript().matches("\\s*\\d+\\s*-\\s*\\d+\\s*")) {
                String[] range = sg.getSubscript().split("-");
                total = total.multiply(BigInteger.valueOf(Integer.parseInt(range[1].trim()) - Integer.parseInt(range[0].trim()) + 1));
            } else if (sg instanceof MulticenterSgroup) {
                total = total.multiply(BigInteger.valueOf(Arrays.stream(sg.getAtomArray()).filter(a -> a.getAtno() != 137).count()));
            }
        }
        for (MolBond b : part.bonds()) {
            if (b.getType() >= 5 && b.getType() <= 7) {
                total = total.multiply(BigInteger.TWO);
            }
        }
        Map<Integer, BigInteger> factors = new TreeMap<>();
        for (Map.Entry<Integer, Integer> e : rAtoms.entrySet()) {
            int gi = rg.findRgroupIndex(e.getKey());
            BigInteger members = BigInteger.ZERO;
            for (int j = 0; j < rg.getRgroupMemberCount(gi); j++) {
                members = members.add(count(rg.getRgroupMember(gi, j), rg));
            }
            int n = e.getValue();
            String range = rg.getRlogicRange(gi);
            BigInteger factor = members.pow(n);
            if (!range.isEmpty()) { // k of the n R-atoms substituted, the others hydrogen
                factor = BigInteger.ZERO;
                BigInteger choose = BigInteger.ONE;
                OccurrenceParser occurrence = new OccurrenceParser(range);
                for (int k = 0; k <= n; k++) {
                    if (occurrence.test(k)) {
                        factor = factor.add(choose.multiply(members.pow(k)));
                    }
                    choose = choose.multiply(BigInteger.valueOf(n - k)).divide(BigInteger.valueOf(k + 1));
                }
            }
            total = total.multiply(factor);
            factors.put(e.getKey(), factor);
        }
        for (RgroupBridgeId bridge : rg == null ? List.<RgroupBridgeId>of() : rg.getRgroupBridgeIds()) {
            // one R-atom at each end: the two ends together may also take a bridge member instead
            int bi = rg.findRgroupIndex(rg.getRgroupId(bridge));
            BigInteger f1 = factors.get(bridge.getRgroupId1());
            BigInteger f2 = factors.get(bridge.getRgroupId2());
            if (bi >= 0 && f1 != null && f2 != null && rAtoms.get(bridge.getRgroupId1()) == 1 && rAtoms.get(bridge.getRgroupId2()) == 1
                    && f1.signum() > 0 && f2.signum() > 0) {
                BigInteger bridges = BigInteger.ZERO;
                for (int j = 0; j < rg.getRgroupMemberCount(bi); j++) {
                    bridges = bridges.add(count(rg.getRgroupMember(bi, j), rg));
                }
                total = total.add(total.divide(f1.multiply(f2)).multiply(bridges));
            }
        }
        return total;
    }
}
