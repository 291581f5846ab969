// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.calculations.cip;

import beldetia.calculations.CdkConversion;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.stereo.StereoElementFactory;

public class CIPStereoCalculator {
    /** R/S of the stereocentres drawn with wedges in 2D (CDK's CIP rules). */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(Molecule mol,
            EnumSet<CIPStereoDescriptorIface.CIPType> types, boolean recalculate) {
        List<CIPStereoDescriptorIface> result = new ArrayList<>();
        if (!types.contains(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) || mol.getDim() != 2) {
            return result;
        }
        IAtomContainer ac = CdkConversion.toCdk(mol);
        ac.setStereoElements(StereoElementFactory.using2DCoordinates(ac).createAll());
        CIPTool.label(ac);
        for (int i = 0; i < ac.getAtomCount(); i++) {
            Object label = ac.getAtom(i).getProperty(CDKConstants.CIP_DESCRIPTOR);
            if (label != null && List.of("R", "S", "r", "s").contains(label.toString())) {
                int atom = i;
                TetrahedralStereoIUPACValue value = TetrahedralStereoIUPACValue.valueOf(label.toString());
                result.add(new CIPStereoDescriptorIface() {
                    public StereoActivePart[] getStereoActiveParts() {
                        return new StereoActivePart[] {() -> atom};
                    }

                    public CIPValue getStereoValue() {
                        return value;
                    }
                });
            }
        }
        return result;
    }
}
