// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: see ImageExporter)
package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.image.ImageExporter;

public class JpegExporter {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        public ImageExporter build() { return () -> "jpeg"; }
    }
}
