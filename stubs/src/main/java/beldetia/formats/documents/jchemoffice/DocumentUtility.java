// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: marks the document with a custom property)
package beldetia.formats.documents.jchemoffice;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class DocumentUtility {
    public static void signAsJCODocument(XWPFDocument doc) {
        if (!doc.getProperties().getCustomProperties().contains("StructureDocument")) {
            doc.getProperties().getCustomProperties().addProperty("StructureDocument", true);
        }
    }
}
