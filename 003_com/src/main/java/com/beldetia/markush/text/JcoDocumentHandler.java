/*
 * Embeds molecule pictures into Word documents built with Apache POI, tagging each picture with a
 * code generated from the molecule. addMoleculeImage clones the molecule, derives the POI picture
 * type from the format string, exports image bytes in that format, and builds the code with an
 * image exporter of the matching type. The picture is then added to the paragraph as a new square
 * run. Checked export and POI exceptions are rethrown as IllegalArgumentException, and the class
 * holds only static helpers.
 */
package com.beldetia.markush.text;

import beldetia.formats.MolExporter;
import beldetia.formats.documents.jchemoffice.CodeGenerator;
import beldetia.formats.documents.jchemoffice.DocumentUtility;
import beldetia.formats.documents.jchemoffice.MoleculeData;
import beldetia.formats.documents.jchemoffice.ReportSettings;
import beldetia.marvin.io.image.ImageExporter;
import beldetia.marvin.io.image.exporter.JpegExporter;
import beldetia.marvin.io.image.exporter.PngExporter;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

class JcoDocumentHandler {

    private JcoDocumentHandler() {
    }

    static void signAsJcoDocument(XWPFDocument doc) {
        DocumentUtility.signAsJCODocument(doc);
    }

    static void addMoleculeImage(XWPFParagraph par, Molecule mol, String formatWithOptions, int sizeInPt) {
        try {
            // Working on a clone keeps setInputFormat from changing the caller's molecule.
            Molecule exportMol = mol.clone();
            exportMol.setInputFormat("mrv");

            // Resolving the picture type before exporting makes an unsupported format fail before
            // any image is produced.
            int poiImageType = getPoiImageType(formatWithOptions);
            byte[] imgData = MolExporter.exportToBinFormat(exportMol, formatWithOptions);

            // The generated code is passed as the picture's file-name argument of addPicture.
            String metadata = getJcoMetadata(exportMol, poiImageType);

            XWPFRun run = par.createRun();
            // Width and height are the same size converted from points to EMU (12700 per point),
            // so 100 pt gives a 1,270,000 by 1,270,000 EMU square.
            run.addPicture(new ByteArrayInputStream(imgData), poiImageType, metadata, Units.toEMU(sizeInPt), Units.toEMU(sizeInPt));
        } catch (IOException | InvalidFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String getJcoMetadata(Molecule mol, int poiImageType) {
        try {
            // Only PNG gets the PNG exporter; every other accepted type, which here can only be
            // JPEG, gets the JPEG exporter.
            ImageExporter imageExporter = (poiImageType == XWPFDocument.PICTURE_TYPE_PNG ? PngExporter.builder().build() : JpegExporter.builder().build());

            return CodeGenerator.generateCode(new MoleculeData(mol), new ReportSettings(null, imageExporter));
        } catch (ArgumentException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int getPoiImageType(String formatWithOptions) {
        // Matching is by case-insensitive prefix, so "PNG:w300" gives PNG, "jpeg:..." gives JPEG,
        // and "gif" throws.
        String fmt = formatWithOptions.toLowerCase();

        if (fmt.startsWith("png")) {
            return XWPFDocument.PICTURE_TYPE_PNG;
        } else if (fmt.startsWith("jpg") || fmt.startsWith("jpeg")) {
            return XWPFDocument.PICTURE_TYPE_JPEG;
        }

        throw new IllegalArgumentException("Unsupported image format: " + formatWithOptions);
    }
}
