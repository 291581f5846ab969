// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

public class StringTools {
    public static boolean isBlank(String s) { return s == null || s.isBlank(); }
}
