// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.license;

public class LicenseException extends RuntimeException {
    public LicenseException(String message) { super(message); }
}
