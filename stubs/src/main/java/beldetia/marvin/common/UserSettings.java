// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: the settings live in memory; save writes nothing)
package beldetia.marvin.common;

import java.util.Properties;

public class UserSettings {
    private final Properties properties = new Properties();
    public UserSettings() { }
    public UserSettings(String fileName) { }

    public void setProperty(String key, String value) { properties.setProperty(key, value); }
    public String getProperty(String key) { return properties.getProperty(key); }
    public void setCheckerConfigURL(String url) { setProperty("checker.config.url", url); }
    public void setSketchLigandOrderVisibility(String visibility) { setProperty("sketch.ligandOrderVisibility", visibility); }
    public void setAutoCheckStructure(boolean autoCheck) { setProperty("checker.auto", String.valueOf(autoCheck)); }
    public void save(String comment) throws java.io.IOException { }
}
