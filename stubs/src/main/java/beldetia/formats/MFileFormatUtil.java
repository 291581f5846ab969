// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

public class MFileFormatUtil {
    /** The export module is the format name itself. */
    public static Object createExportModule(String format) {
        return format;
    }
}
