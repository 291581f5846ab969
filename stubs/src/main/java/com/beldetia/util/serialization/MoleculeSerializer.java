// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.util.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/** Lossless bytes: the "mrv" text in UTF-8. */
public class MoleculeSerializer {
    public static byte[] writeMol(Molecule mol) {
        try {
            return MolExporter.exportToFormat(mol, "mrv").getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Molecule readMol(byte[] data) {
        try {
            return MolImporter.importMol(new String(data, StandardCharsets.UTF_8), "mrv");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
