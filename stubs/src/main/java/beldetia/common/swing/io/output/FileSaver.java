// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: writes straight to the given file, no file dialog)
package beldetia.common.swing.io.output;

import java.io.*;
import beldetia.formats.MolExporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.Molecule;

public class FileSaver {
    private final boolean overwrite;
    private final WriteBOM writeBOM;
    private String format;
    private File file;

    /** overwrite: whether an existing file may be replaced; writeBOM: whether a UTF-8 byte order mark starts the file. */
    public FileSaver(boolean overwrite, WriteBOM writeBOM) {
        this.overwrite = overwrite;
        this.writeBOM = writeBOM;
    }

    /** The MolExporter format; if unset, the file's extension. */
    public void setFormat(String format) { this.format = format; }

    /** Writes all molecules of the storage into the file; false (and nothing written) if it exists and may not be replaced. */
    public boolean saveStorage(StorageHandler storage, File destination, java.awt.Component parent, Object options)
            throws IOException, MDocStorage.RecordUnavailableException {
        if (destination.exists() && !overwrite) {
            return false;
        }
        String fmt = format != null ? format : destination.getName().substring(destination.getName().lastIndexOf('.') + 1);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
            if (writeBOM == WriteBOM.ON) {
                out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            }
            MolExporter exporter = new MolExporter(out, fmt);
            for (Molecule mol : storage.getMolecules()) {
                exporter.write(mol);
            }
            exporter.close();
        }
        file = destination;
        return true;
    }

    /** The file last written, or null. */
    public File getFile() { return file; }

    public enum WriteBOM {
        ON, OFF;
    }
}
