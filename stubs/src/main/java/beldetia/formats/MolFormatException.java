// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

public class MolFormatException extends java.io.IOException {
    public MolFormatException() {
    }

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
