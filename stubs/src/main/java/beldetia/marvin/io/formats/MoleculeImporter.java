// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.io.formats;

import java.io.*;
import java.util.Iterator;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

/** Multi-record reader with format detection; a record that fails to parse ends the iteration with an IllegalStateException. */
public class MoleculeImporter {
    private final MolImporter importer;

    public MoleculeImporter(File file) throws IOException {
        this(new FileInputStream(file));
    }

    public MoleculeImporter(InputStream in) throws IOException {
        importer = new MolImporter(in);
    }

    public Iterator<Molecule> getIterator() {
        MoleculeIterator it = importer.getMoleculeIterator();
        return new Iterator<Molecule>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Molecule next() {
                return it.next();
            }
        };
    }

    public void close() throws IOException {
        importer.close();
    }
}
