// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.plugin;

public class PluginException extends Exception {
    public PluginException(String message) { super(message); }
}
