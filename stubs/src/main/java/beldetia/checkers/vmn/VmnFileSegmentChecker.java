// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.vmn;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain syntax check of a "FileSegment" text (plain stand-in: no segment registry): a comma
 * separated list of segment names (letters, digits, '_', '-', '.'), e.g. "A1, B-2". Empty text is valid.
 */
public class VmnFileSegmentChecker {
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_.\\-]+");
    private static final Pattern BAD_CHAR = Pattern.compile("[^A-Za-z0-9_.\\-\\s]");

    public static Optional<FileSegmentError> checkFileSegment(String text) {
        if (text.trim().isEmpty()) {
            return Optional.empty();
        }
        String[] segments = text.split(",", -1);
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i].trim();
            if (segment.isEmpty()) {
                return Optional.of(new FileSegmentError("Empty file segment at position " + (i + 1)));
            }
            Matcher bad = BAD_CHAR.matcher(segment);
            if (bad.find()) {
                return Optional.of(new FileSegmentError("Invalid character '" + bad.group() + "' in file segment \"" + segment + "\""));
            }
            if (!SEGMENT.matcher(segment).matches()) {
                return Optional.of(new FileSegmentError("File segment \"" + segment + "\" contains spaces"));
            }
        }
        return Optional.empty();
    }

    public static class FileSegmentError {
        private final String message;

        public FileSegmentError(String message) { this.message = message; }

        @Override public String toString() { return message; }
    }
}
