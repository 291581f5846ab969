// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;

public class MPropHandler {
    public static String convertToString(MPropertyContainer properties, String key) {
        MProp prop = properties.get(key);
        return prop == null || prop.getPropValue() == null ? null : prop.getPropValue().toString();
    }
}
