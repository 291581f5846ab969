// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.view;

public class MDocStorage {
    /** A record of a storage could not be read. */
    public static class RecordUnavailableException extends Exception {
        public RecordUnavailableException(String message) { super(message); }
    }
}
