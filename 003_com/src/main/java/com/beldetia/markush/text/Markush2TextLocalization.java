/*
 * Loads the texts for the generated document from a resource bundle, for English or Japanese only.
 * It also provides two settings that depend on the locale: a name format string and a
 * dependent-claim flag, which is true for English and false for Japanese. Pseudo atom symbols are
 * translated through homology groups when the bundle holds an entry for the group.
 */
package com.beldetia.markush.text;

import beldetia.enumeration.homology.HomologyGroup;

import java.util.Locale;
import java.util.ResourceBundle;

class Markush2TextLocalization {

    private static final String BASE_BUNDLE_NAME = "com.beldetia.markush.text.Markush2TextBundle";

    private final ResourceBundle messages;
    private final String s2nFormat;
    private final boolean isDependentClaimUpfront;

    public Markush2TextLocalization(Locale locale) {
        // Locale.equals compares the whole locale, so en_US or ja_JP is rejected; only the bare
        // language locales pass.
        if (!Locale.ENGLISH.equals(locale) && !Locale.JAPANESE.equals(locale)) {
            throw new IllegalArgumentException("Unsupported locale: " + locale);
        }

        String bundleName = BASE_BUNDLE_NAME + (Locale.ENGLISH.equals(locale) ? "_English" : "_Japanese");
        messages = ResourceBundle.getBundle(bundleName, locale, new Utf8Control());
        s2nFormat = Locale.JAPANESE.equals(locale) ? "name:ja" : "name";
        isDependentClaimUpfront = !Locale.JAPANESE.equals(locale);
    }

    public String getText(Markush2TextLocalizationKey key) {
        // Keys are the enum constant names. A missing key makes getString throw
        // MissingResourceException.
        return messages.getString(key.name());
    }

    public String getS2NFormat() {
        return s2nFormat;
    }

    public boolean isDependentClaimUpfront() {
        return isDependentClaimUpfront;
    }

    /**
     * Falls back to the alias itself when it names no homology group or the bundle has no text for
     * the group.
     */
    public String getPseudoAtomSymbol(String alias) {
        HomologyGroup group = HomologyGroup.get(alias);
        if (group != null) {
            String key = group.toString();
            if (messages.containsKey(key)) {
                return messages.getString(key);
            }
        }
        return alias;
    }
}
