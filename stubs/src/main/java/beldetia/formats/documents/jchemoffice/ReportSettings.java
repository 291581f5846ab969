// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: only the image exporter is kept)
package beldetia.formats.documents.jchemoffice;

import beldetia.marvin.io.image.ImageExporter;

public class ReportSettings {
    final ImageExporter imageExporter;

    public ReportSettings(Object options, ImageExporter imageExporter) { this.imageExporter = imageExporter; }
}
