// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: the code is "STRUCTURE;<image format>;" + the molecule as base64 "mrv")
package beldetia.formats.documents.jchemoffice;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import beldetia.formats.MolExporter;
import beldetia.util.ArgumentException;

public class CodeGenerator {
    public static String generateCode(MoleculeData data, ReportSettings settings) throws java.io.IOException, ArgumentException {
        String mrv = MolExporter.exportToFormat(data.molecule, "mrv");
        return "STRUCTURE;" + settings.imageExporter.getFormat() + ";"
                + Base64.getEncoder().encodeToString(mrv.getBytes(StandardCharsets.UTF_8));
    }
}
