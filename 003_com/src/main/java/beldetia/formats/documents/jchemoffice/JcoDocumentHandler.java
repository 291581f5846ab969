package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.image.ImageExporter;
import beldetia.marvin.io.image.exporter.JpegExporter;
import beldetia.marvin.io.image.exporter.PngExporter;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * Static helpers that put molecule pictures into Word documents, with metadata attached to each
 * picture.
 */
public class JcoDocumentHandler {
    private JcoDocumentHandler() {
    }
    
    /**
     * This is idempotent. The property is only added when it is absent, so signing twice still
     * leaves one property.
     */
    public static void signAsJcoDocument(final XWPFDocument doc) {
        POIXMLProperties.CustomProperties customProperties = doc.getProperties().getCustomProperties();
        // Ensure that the custom property exists on the document.
        if (!customProperties.contains(DocumentBase.IS_JCO_DOCUMENT)) {
            customProperties.addProperty(DocumentBase.IS_JCO_DOCUMENT, true);
        }
    }

    /**
     * Adds a new run to the paragraph containing a picture of the input molecule.
     * 
     * @param par the paragraph having the molecule picture appended,
     * @param mol the molecule instance,
     * @param formatWithOptions the output image format with options (e.g. png or png:w.500).
     * @param sizeInPt the image width and height in points.
     */
    public static void addMoleculeImage(final XWPFParagraph par, final Molecule mol, final String formatWithOptions,
            final int sizeInPt) {
        try {
            // Works on a clone, so setting the input format never alters the caller's molecule.
            Molecule exportMol = mol.clone();
            exportMol.setInputFormat("mrv");
            
            // The image type is resolved first, so an unsupported format fails before any export
            // work is done.
            int poiImageType = getPoiImageType(formatWithOptions);
            byte[] imgData = MolExporter.exportToBinFormat(exportMol, formatWithOptions);
            // The metadata exporter follows the picture type: PNG for PNG, JPEG otherwise.
            String metadata = getJcoMetadata(exportMol, poiImageType);
            
            XWPFRun run = par.createRun();
            // Width and height are both sizeInPt, so the picture is always square. For example, 72
            // pt becomes 914400 EMU.
            run.addPicture(new ByteArrayInputStream(imgData), poiImageType, metadata,
                    Units.toEMU(sizeInPt), Units.toEMU(sizeInPt));
        } catch (IOException | InvalidFormatException ex) {
            // Just wrap any checked exception.
            throw new IllegalArgumentException(ex);
        }
    }

    private static String getJcoMetadata(Molecule mol, int poiImageType) {
        try {
            ImageExporter imageExporter = (poiImageType == XWPFDocument.PICTURE_TYPE_PNG)
                    ? PngExporter.builder().build()
                    : JpegExporter.builder().build();
            return CodeGenerator.generateCode(new MoleculeData(mol), new ReportSettings(null, imageExporter));
        } catch (ArgumentException|IOException ex) {
            // Just wrap any checked exception.
            throw new IllegalArgumentException(ex);
        }
    }

    private static int getPoiImageType(String formatWithOptions) {
        // Only the prefix is checked, ignoring case, so "PNG:w.500" maps to PNG. Anything not
        // starting with png, jpg or jpeg throws.
        String fmt = formatWithOptions.toLowerCase();
        if (fmt.startsWith("png")) {
            return XWPFDocument.PICTURE_TYPE_PNG;
        } else if (fmt.startsWith("jpg") || fmt.startsWith("jpeg")) {
            return XWPFDocument.PICTURE_TYPE_JPEG;
        }
        throw new IllegalArgumentException("Unsupported image format: " + formatWithOptions);
    }
    
}
