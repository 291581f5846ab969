// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: markup is ^{..}/_{..} or ^x/_x for super/subscripts and \x for a literal x)
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.AbstractTeXDocument;

/** A label in short TeX markup. */
public class ShortTeXDocument {
    private final String content;
    private boolean autoFormatting = true;

    public ShortTeXDocument(String content) { this.content = content; }

    /** The content is then taken as plain text: toString() escapes it. */
    public void disableAutoFormatting() { autoFormatting = false; }

    /** The text with the markup removed, e.g. "R^{12}" gives "R12". */
    public String getDeFormattedContent() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '\\' && i + 1 < content.length()) {
                sb.append(content.charAt(++i));
            } else if (c != '{' && c != '}' && c != '^' && c != '_') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The markup text: the content, escaped if auto formatting is disabled. */
    @Override
    public String toString() { return autoFormatting ? content : AbstractTeXDocument.escape(content); }
}
