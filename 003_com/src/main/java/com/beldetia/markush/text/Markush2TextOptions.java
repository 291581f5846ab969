package com.beldetia.markush.text;

import com.beldetia.markush.dictionary.Dictionary;
import com.beldetia.markush.util.ListUtils;

import java.util.List;
import java.util.Locale;

/**
 * Configuration for conversion of Markush structures to text.
 * Objects are immutable.
 */
public final class Markush2TextOptions {

    /**
     * DEFAULT is built before the later static constant appears. This works because
     * DEFAULT_IUPAC_NAME_MAX_LENGTH is a compile-time constant and is inlined into the
     * constructor.
     */
    public static final Markush2TextOptions DEFAULT = new Markush2TextOptions();
    private static final int DEFAULT_IUPAC_NAME_MAX_LENGTH = 30;

    private final Markush2Text.DocumentFormat format;
    private final List<Dictionary> dictionaries;
    private final Locale locale;
    private final boolean preferIupacNames;
    private final int iupacNameMaxLength;
    private final String exampleNumberProp;
    private final List<ExampleStructureProperty> exampleProperties;

    private Markush2TextOptions() {
        this.format = Markush2Text.DocumentFormat.DOCX;
        // With these defaults, dictionary lookup runs before any IUPAC or linear naming.
        this.dictionaries = ListUtils.of(Dictionary.EXPORT_USER_FRAGMENT, Dictionary.EXPORT_FRAGMENT);
        this.locale = Locale.ENGLISH;
        this.preferIupacNames = false;
        this.iupacNameMaxLength = DEFAULT_IUPAC_NAME_MAX_LENGTH;
        // Null means no example number property is set.
        this.exampleNumberProp = null;
        this.exampleProperties = ListUtils.of();
    }

    /**
     * Only Builder.build calls this. No argument is checked for null here.
     */
    private Markush2TextOptions(Markush2Text.DocumentFormat format,
                                List<Dictionary> dictionaries,
                                Locale locale,
                                boolean preferIupacNames,
                                int iupacNameMaxLength,
                                String exampleNumberProp,
                                List<ExampleStructureProperty> exampleProperties) {
        this.format = format;
        this.dictionaries = ListUtils.copyOf(dictionaries);
        this.locale = locale;
        this.preferIupacNames = preferIupacNames;
        this.iupacNameMaxLength = iupacNameMaxLength;
        this.exampleNumberProp = exampleNumberProp;
        this.exampleProperties = ListUtils.copyOf(exampleProperties);
    }

    public Markush2Text.DocumentFormat getFormat() {
        return this.format;
    }

    public List<Dictionary> getDictionaries() {
        return this.dictionaries;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public boolean getPreferIupacNames() {
        return this.preferIupacNames;
    }

    public int getIupacNameMaxLength() {
        return this.iupacNameMaxLength;
    }

    public String getExampleNumberProperty() {
        return this.exampleNumberProp;
    }

    public List<ExampleStructureProperty> getAdditionalExampleProperties() {
        return this.exampleProperties;
    }

    /**
     * Returns a builder prefilled with this instance's values, so changing one setting keeps all
     * the others.
     */
    public Builder builder() {
        return new Builder()
                .setFormat(this.format)
                .setLocale(this.locale)
                .setDictionaries(this.dictionaries)
                .setPreferIupacNames(this.preferIupacNames)
                .setIupacNameMaxLength(this.iupacNameMaxLength)
                .setExampleNumberProperty(this.exampleNumberProp)
                .setAdditionalExampleProperties(this.exampleProperties);
    }

    /**
     * Builder class for use with {@link Markush2TextOptions}.
     */
    public static class Builder {
        private Markush2Text.DocumentFormat format;
        private List<Dictionary> dictionaries;
        private Locale locale;
        private boolean preferIupacNames;
        private int iupacNameMaxLength;
        private String exampleNumberProp;
        private List<ExampleStructureProperty> exampleProperties;

        /**
         * Starts from DEFAULT, so unset builder fields fall back to the defaults rather than to
         * null or zero.
         */
        public Builder() {
            Markush2TextOptions defaultValues = Markush2TextOptions.DEFAULT;
            this.format = defaultValues.getFormat();
            this.dictionaries = defaultValues.getDictionaries();
            this.locale = defaultValues.getLocale();
            this.preferIupacNames = defaultValues.getPreferIupacNames();
            this.iupacNameMaxLength = defaultValues.getIupacNameMaxLength();
            this.exampleNumberProp = defaultValues.getExampleNumberProperty();
            this.exampleProperties = defaultValues.getAdditionalExampleProperties();
        }

        /**
         * Sets the format of the output file.
         * Default is {@link Markush2Text.DocumentFormat#DOCX}.
         */
        public Builder setFormat(Markush2Text.DocumentFormat format) {
            this.format = format;
            return this;
        }

        /**
         * Sets the dictionaries used to get fragment names.
         * Default is {@link Dictionary#EXPORT_USER_FRAGMENT} and
         * {@link Dictionary#EXPORT_FRAGMENT dictionaries} that will be used to determine fragment names.
         */
        public Builder setDictionaries(List<Dictionary> dictionaries) {
            this.dictionaries = dictionaries;
            return this;
        }

        /**
         * Sets the locale used for the generated text.
         * Default is {@link Locale#ENGLISH}.
         */
        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        /**
         * Sets whether it is preferred to display IUPAC names instead of simple names.
         * Default is {@code false}.
         */
        public Builder setPreferIupacNames(boolean preferIupacNames) {
            this.preferIupacNames = preferIupacNames;
            return this;
        }

        /**
         * Sets the maximum length of the IUPAC names that can be used as the display name for fragments.
         */
        public Builder setIupacNameMaxLength(int iupacNameMaxLength) {
            // Default is 30. A name is accepted when its length is at most this value, so a name
            // of exactly this length is used.
            this.iupacNameMaxLength = iupacNameMaxLength;
            return this;
        }

        /**
         * Sets the molecule property that contains the original example number.
         */
        public Builder setExampleNumberProperty(String exampleNumberProp) {
            // Default is null.
            this.exampleNumberProp = exampleNumberProp;
            return this;
        }

        /**
         * Sets the list of molecular properties that should be included in the generated document
         * for each example structure.
         */
        public Builder setAdditionalExampleProperties(List<ExampleStructureProperty> exampleProperties) {
            this.exampleProperties = exampleProperties;
            return this;
        }

        /**
         * Each call creates a new options object. The builder stays reusable and none of its
         * values is validated.
         */
        public Markush2TextOptions build() {
            return new Markush2TextOptions(format, dictionaries, locale, preferIupacNames, iupacNameMaxLength, exampleNumberProp, exampleProperties);
        }
    }

    /**
     * Location where a property should be displayed.
     */
    public enum PropertyDisplayLocation {
        TEXT,
        COMMENT
    }

    /**
     * Represents an additional property that should be written alongside the example structures.
     */
    public static class ExampleStructureProperty {
        /**
         * An absent unit is stored as this empty string, so getUnit never returns null. Other
         * fields are kept exactly as given.
         */
        private static final String DEFAULT_UNIT = "";
        private final String moleculePropertyName;
        private final String label;
        private final String unit;
        private final PropertyDisplayLocation location;

        public ExampleStructureProperty(String moleculePropertyName, String label, String unit, PropertyDisplayLocation location) {
            this.moleculePropertyName = moleculePropertyName;
            this.label = label;
            this.unit = unit == null ? DEFAULT_UNIT : unit;
            this.location = location;
        }

        public String getMoleculePropertyName() {
            return moleculePropertyName;
        }

        public String getLabel() {
            return label;
        }

        public String getUnit() {
            return unit;
        }

        public PropertyDisplayLocation getLocation() {
            return location;
        }
    }

}
