// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: extension filters for the formats the stand-in reads and writes)
package beldetia.common.swing.io.ui.filefilter;

import java.util.ArrayList;
import java.util.List;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/** Each filter's first extension is also the format name MolExporter takes. */
public class MoleculeFilterUtil {
    private static final String[][] FORMATS = {
        {"MRV", "mrv"}, {"MDL Molfile", "mol"}, {"SDfile", "sdf", "sd"}, {"SMILES", "smiles", "smi"}, {"Extended SMILES", "cxsmiles", "cxsmi"},
    };

    public static List<FileFilter> generateImportMoleculeFileFilters() {
        List<FileFilter> filters = new ArrayList<>();
        List<String> all = new ArrayList<>();
        for (String[] f : FORMATS) {
            all.addAll(List.of(f).subList(1, f.length));
        }
        filters.add(new FileNameExtensionFilter("All structure files", all.toArray(new String[0])));
        for (String[] f : FORMATS) {
            filters.add(filter(f));
        }
        return filters;
    }

    /** A Markush structure (RgMolecule) is saved as MRV only. */
    public static List<FileFilter> generateExportFileFilters(Molecule mol) {
        List<FileFilter> filters = new ArrayList<>();
        for (String[] f : FORMATS) {
            if (!(mol instanceof RgMolecule) || f[1].equals("mrv")) {
                filters.add(filter(f));
            }
        }
        return filters;
    }

    private static FileFilter filter(String[] f) {
        String[] extensions = List.of(f).subList(1, f.length).toArray(new String[0]);
        return new FileNameExtensionFilter(f[0] + " (*." + String.join(", *.", extensions) + ")", extensions);
    }
}
