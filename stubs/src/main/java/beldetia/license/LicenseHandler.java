// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.license;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class LicenseHandler  {
    public static LicenseHandler getInstance()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean checkLicense(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isLicensed(String p0)  { throw new UnsupportedOperationException("not written yet"); }
}
