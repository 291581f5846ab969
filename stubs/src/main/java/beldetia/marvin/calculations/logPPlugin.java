// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;

/** Octanol/water logP by CDK's XLogP, whichever method is asked for. */
public class logPPlugin {
    private Molecule mol;
    private double logP;

    public logPPlugin() {
    }

    public void setlogPMethod(LogPMethod method) {
    }

    public void setMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    public boolean run() throws PluginException {
        logP = ((DoubleResult) HBDAPlugin.value(new XLogPDescriptor(), HBDAPlugin.typed(mol)).getValue()).doubleValue();
        return true;
    }

    public double getlogPTrue() {
        return logP;
    }
}
