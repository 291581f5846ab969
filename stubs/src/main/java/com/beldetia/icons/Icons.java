// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.icons;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class Icons  {
    public static javax.swing.ImageIcon getIcon(String p0)  { throw new UnsupportedOperationException("not written yet"); }
}
