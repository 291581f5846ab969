// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import java.util.regex.*;
import javax.imageio.ImageIO;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

/**
 * Writes "mrv", "smiles", "cxsmiles", "smarts", "cxsmarts", "mol" and "sdf"/"sd"; images "png:..." and
 * "jpg:..."/"jpeg:..." through exportToBinFormat. No name generator is served: "name" formats throw.
 */
public class MolExporter implements Closeable {
    private final OutputStream out;
    private final String format;
    private final List<Molecule> mrvMols = new ArrayList<>();

    public MolExporter(OutputStream out, String format) throws IOException {
        this.out = out;
        this.format = format;
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        switch (base(format)) {
            case "mrv":
                return MrvIO.write(List.of(mol));
            case "smiles": case "smi":
                return CdkConv.writeSmiles(mol, false);
            case "cxsmiles": case "cxsmi":
                return CdkConv.writeSmiles(mol, true);
            case "smarts": case "sma":
                return CdkConv.writeSmarts(mol, false);
            case "cxsmarts": case "cxsma":
                return CdkConv.writeSmarts(mol, true);
            case "mol": case "mdl":
                return CdkConv.writeMdl(mol);
            case "sdf": case "sd":
                return CdkConv.writeSdfRecord(mol);
            case "name":
                throw new MolFormatException("No structure-to-name generator available");
            default:
                throw new MolFormatException("Unsupported format: " + format);
        }
    }

    /** Images for "png:w200,h150,..." / "jpg:..." / "jpeg:..."; text formats as UTF-8 bytes. */
    public static byte[] exportToBinFormat(Molecule mol, String format) throws IOException {
        String base = base(format);
        if (!base.equals("png") && !base.equals("jpg") && !base.equals("jpeg")) {
            return exportToFormat(mol, format).getBytes(StandardCharsets.UTF_8);
        }
        int w = (int) option(format, "w", 200), h = (int) option(format, "h", 200);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        MolPrinter printer = new MolPrinter(mol);
        printer.setBackgroundColor(Color.WHITE);
        printer.setAtomSize(option(format, "atsiz", printer.getAtomSize()));
        printer.setWireThickness(option(format, "wireThickness", printer.getWireThickness()));
        Rectangle r = new Rectangle(0, 0, w, h);
        printer.setScale(printer.maxScale(r));
        printer.paint(g, r);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, base.equals("png") ? "png" : "jpg", bytes);
        return bytes.toByteArray();
    }

    /** All molecules in one String: one "mrv" document, or the records of the format one after another. */
    public static Object exportToObject(Molecule[] mols, String format, Object module) throws IOException {
        if (base(format).equals("mrv")) {
            return MrvIO.write(Arrays.asList(mols));
        }
        StringBuilder sb = new StringBuilder();
        for (Molecule mol : mols) {
            sb.append(record(mol, format));
        }
        return sb.toString();
    }

    public boolean write(Molecule mol) throws IOException {
        if (base(format).equals("mrv")) {
            mrvMols.add(mol);
        } else {
            out.write(record(mol, format).getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /** Writes the collected "mrv" document, then closes the stream. */
    public void close() throws IOException {
        if (base(format).equals("mrv")) {
            out.write(MrvIO.write(mrvMols).getBytes(StandardCharsets.UTF_8));
        }
        out.close();
    }

    private static String record(Molecule mol, String format) throws IOException {
        boolean mdl = base(format).equals("mol") || base(format).equals("mdl");
        String text = exportToFormat(mol, mdl ? "sdf" : format);
        if (base(format).contains("sma") || base(format).contains("smi")) {
            return text + (mol.getName() == null || mol.getName().isEmpty() ? "" : "\t" + mol.getName()) + "\n";
        }
        return text.endsWith("\n") ? text : text + "\n";
    }

    private static String base(String format) {
        return format.toLowerCase(Locale.ROOT).split(":")[0].trim();
    }

    private static double option(String format, String name, double dflt) {
        Matcher m = Pattern.compile("[:,]" + name + "([0-9.]+)").matcher(format);
        return m.find() ? Double.parseDouble(m.group(1)) : dflt;
    }
}
