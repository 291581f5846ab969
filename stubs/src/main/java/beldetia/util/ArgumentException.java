// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

public class ArgumentException extends Exception {
    public ArgumentException(String message) { super(message); }
}
