// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.io.image.exporter;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.marvin.io.image.ImageExporter;


public class PngExporter  {
    public static PngExporter.Builder builder()  { throw new UnsupportedOperationException("not written yet"); }
    public static class Builder  {
        public  beldetia.marvin.io.image.ImageExporter build()  { throw new UnsupportedOperationException("not written yet"); }
    }
    
}
