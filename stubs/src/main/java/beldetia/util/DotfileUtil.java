// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

import java.io.File;

public class DotfileUtil {
    /** The per-user settings folder (~/.beldetia). */
    public static File getDotDir() { return new File(System.getProperty("user.home"), ".beldetia"); }
}
