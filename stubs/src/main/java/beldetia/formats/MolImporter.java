// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

/**
 * Reads "mrv" (text starting with '<'), MDL mol/SDF (text with "M  END" or a V2000/V3000 header) and
 * (CX)SMILES, one per line with an optional name after a tab or space.
 */
public class MolImporter {
    private final InputStream in;
    private final Iterator<Molecule> records;

    public MolImporter(InputStream in) throws IOException {
        this.in = in;
        records = records(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    public MolImporter(String fileName) throws IOException {
        this(new FileInputStream(fileName));
    }

    public static Molecule importMol(String text) throws MolFormatException {
        String s = text.trim();
        if (s.startsWith("<")) {
            return first(MrvIO.read(s));
        }
        return isMdl(s) ? CdkConv.readMdl(text) : CdkConv.readSmiles(s);
    }

    public static Molecule importMol(String text, String format) throws MolFormatException {
        switch (format.toLowerCase(Locale.ROOT).split(":")[0]) {
            case "mrv":
                return first(MrvIO.read(text.trim()));
            case "mol": case "mdl": case "sdf": case "sd":
                return CdkConv.readMdl(text);
            case "smiles": case "cxsmiles": case "smi": case "cxsmi":
                return CdkConv.readSmiles(text);
            case "smarts": case "cxsmarts": case "sma": case "cxsma":
                return CdkConv.readSmarts(text);
            default:
                throw new MolFormatException("Unsupported format: " + format);
        }
    }

    public static Molecule importMol(byte[] data) throws MolFormatException {
        return importMol(new String(data, StandardCharsets.UTF_8));
    }

    /** The next molecule, or null after the last. */
    public Molecule read() throws IOException {
        try {
            return records.hasNext() ? records.next() : null;
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }

    public MoleculeIterator getMoleculeIterator() {
        return new MoleculeIterator() {
            public boolean hasNext() {
                return records.hasNext();
            }

            public Molecule next() {
                return records.next();
            }
        };
    }

    public void close() throws IOException {
        in.close();
    }

    private static Molecule first(List<Molecule> mols) throws MolFormatException {
        if (mols.isEmpty()) {
            throw new MolFormatException("No molecule in the document");
        }
        return mols.get(0);
    }

    private static boolean isMdl(String text) {
        return text.contains("M  END") || text.contains("V2000") || text.contains("V3000");
    }

    /** Records of a multi-record text; a record that fails to parse throws IllegalStateException with the cause. */
    private static Iterator<Molecule> records(String text) throws MolFormatException {
        String s = text.trim();
        if (s.startsWith("<")) {
            return MrvIO.read(s).iterator();
        }
        if (isMdl(s)) {
            return CdkConv.readSdf(text);
        }
        Iterator<String> lines = s.lines().filter(l -> !l.isBlank()).iterator();
        return new Iterator<Molecule>() {
            public boolean hasNext() {
                return lines.hasNext();
            }

            public Molecule next() {
                try {
                    return CdkConv.readSmiles(lines.next());
                } catch (MolFormatException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        };
    }
}
