/*
 * Creates UserSettings for the Marvin-based editor and gives out the locations of checker
 * configurations bundled as class-path resources next to this class. newInstance sets the menu
 * configuration, the shortcuts, the checker configuration URL and ligand-order sketch visibility
 * on a settings object tied to a properties file name. Two process-wide flags, VMN mode and claim
 * checkers, decide which extra XML files getMarkushCheckerConfiguration adds to the base Markush
 * checker file. Those files are then merged, with the earlier file taking precedence.
 */
package com.beldetia.markush.gui.util;

import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.marvin.common.UserSettings;

import com.beldetia.markush.checker.MarkushCheckerFixerRegistry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UserSettingsUtils {
    
    /**
     * Both defaults are resolved once, when the class loads, relative to this class's package.
     */
    public static final String DEFAULT_CUSTOMIZATION_URL = UserSettingsUtils.class.getResource("config/customization.xml").toString();
    public static final String DEFAULT_SHORTCUTS_URL = UserSettingsUtils.class.getResource("config/shortcuts.xml").toString();
    private static final String COMPOUND_CHECKER_PATH = "config/checker_compound.xml";
    private static final String FRAGMENT_CHECKER_PATH = "config/checker_fragment.xml";
    private static final String MARKUSH_CHECKER_PATH = "config/checker_markush.xml";
    private static final String MARKUSH_CHECKER_VMN_PATH = "config/checker_markush_vmn.xml";
    private static final String MARKUSH_CHECKER_CLAIMS_PATH = "config/checker_markush_claims.xml";
    
    private static final String PROP_FILE_NAME = "MarkushSuiteMarvin.properties";

    /**
     * The flags are read only when a configuration is built, so changing them affects later calls
     * and not readers that already exist.
     */
    private static volatile boolean vmnMode = false;
    
    private static volatile boolean claimCheckers = false;

    public static UserSettings newInstance() {
        return newInstance(DEFAULT_CUSTOMIZATION_URL);
    }

    public static UserSettings newInstance(String customizationUrl) {
        // The customization URL becomes the menu configuration, while the shortcuts file is always
        // the default one.
        UserSettings result = new UserSettings(PROP_FILE_NAME);
        result.setProperty("menuconfig", customizationUrl);
        result.setProperty("shortcuts", DEFAULT_SHORTCUTS_URL);
        result.setCheckerConfigURL(getGeneralCheckerUrl());
        result.setSketchLigandOrderVisibility("on");
        return result;
    }

    public static boolean isVmnMode() {
        return vmnMode;
    }

    public static void setVmnMode(boolean vmnMode) {
        UserSettingsUtils.vmnMode = vmnMode;
    }

    public static boolean areClaimCheckersEnabled() {
        return claimCheckers;
    }

    public static void setClaimCheckersEnabled(boolean value) {
        claimCheckers = value;
    }

    public static String getCompoundCheckerUrl() {
        return getUrl(COMPOUND_CHECKER_PATH);
    }

    public static String getFragmentCheckerUrl() {
        return getUrl(FRAGMENT_CHECKER_PATH);
    }

    /**
     * This returns the same fragment checker file as getFragmentCheckerUrl.
     */
    public static String getGeneralCheckerUrl() {
        return getUrl(FRAGMENT_CHECKER_PATH);
    }
    
    public static ConfigurationReader getMarkushCheckerConfiguration() {
        final List<InputStream> list = new ArrayList<>();
        // The base file goes first, so its checkers and fixers take precedence over same-named
        // entries from the VMN or claims files.
        list.add(getInputStream(MARKUSH_CHECKER_PATH));
        if (vmnMode) {
            list.add(getInputStream(MARKUSH_CHECKER_VMN_PATH));
        }
        if (claimCheckers) {
            list.add(getInputStream(MARKUSH_CHECKER_CLAIMS_PATH));
        }
        return new MultiXmlBasedConfigurationReader(list, MarkushCheckerFixerRegistry.getFactory());
    }

    public static ConfigurationReader getCompoundCheckerConfiguration() {
        return new XMLBasedConfigurationReader(getInputStream(COMPOUND_CHECKER_PATH));
    }

    private static String getUrl(String path) {
        return UserSettingsUtils.class.getResource(path).toString();
    }

    /**
     * Each call opens a new stream, and the reader it is handed consumes that stream.
     */
    private static InputStream getInputStream(String path) {
        return UserSettingsUtils.class.getResourceAsStream(path);
    }
    
}
