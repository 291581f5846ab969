// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: MolPrinter draws into a BufferedImage, ImageIO encodes it)
package beldetia.marvin.io.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

public interface ImageExporter {
    /** The ImageIO format name, e.g. "png". */
    String getFormat();

    /** The molecule drawn on white, fitted into width x height pixels, encoded in this format. */
    default byte[] export(Molecule mol, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        MolPrinter printer = new MolPrinter(mol);
        printer.setBackgroundColor(Color.WHITE);
        printer.paint(g, new Rectangle(width, height));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, getFormat(), out);
        return out.toByteArray();
    }
}
