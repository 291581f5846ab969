// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.calculations;

import beldetia.calculations.CdkConversion;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.IMolecularDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondAcceptorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondDonorCountDescriptor;
import org.openscience.cdk.qsar.result.IntegerResult;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/** Hydrogen bond donor and acceptor atom counts (CDK descriptors). */
public class HBDAPlugin {
    private Molecule mol;
    private int donors;
    private int acceptors;

    public HBDAPlugin() {
    }

    /** Counts are whole numbers; the precision does not apply. */
    public void setDoublePrecision(int digits) {
    }

    public void setMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    public boolean run() throws PluginException {
        IAtomContainer ac = typed(mol);
        donors = ((IntegerResult) value(new HBondDonorCountDescriptor(), ac).getValue()).intValue();
        acceptors = ((IntegerResult) value(new HBondAcceptorCountDescriptor(), ac).getValue()).intValue();
        return true;
    }

    public int getAcceptorAtomCount() {
        return acceptors;
    }

    public int getDonorAtomCount() {
        return donors;
    }

    /** The molecule in CDK, Kekulé bonds, atom types and aromaticity perceived. */
    static IAtomContainer typed(Molecule mol) throws PluginException {
        IAtomContainer ac = CdkConversion.toCdk(mol);
        try {
            Kekulization.kekulize(ac);
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            Aromaticity.cdkLegacy().apply(ac);
        } catch (CDKException e) {
            throw new PluginException(e.getMessage());
        }
        return ac;
    }

    static DescriptorValue value(IMolecularDescriptor descriptor, IAtomContainer ac) throws PluginException {
        DescriptorValue value = descriptor.calculate(ac);
        if (value.getException() != null) {
            throw new PluginException(value.getException().getMessage());
        }
        return value;
    }
}
