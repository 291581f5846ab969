// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util.tex;

public abstract class AbstractTeXDocument {
    /** Puts a backslash before each TeX special character: \ { } ^ _ $ % &amp; # ~ */
    public static String escape(String text) {
        return text.replaceAll("([\\\\{}^_$%&#~])", "\\\\$1");
    }
}
