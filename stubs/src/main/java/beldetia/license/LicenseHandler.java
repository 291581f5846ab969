// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.license;

/** Licence check that always refuses. */
public final class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();
    private LicenseHandler() { }
    public static LicenseHandler getInstance() { return INSTANCE; }
    public boolean checkLicense(String name) { throw new LicenseException("No licence for " + name); }
}
