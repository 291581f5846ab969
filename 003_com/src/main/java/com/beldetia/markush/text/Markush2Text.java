/*
 * Builds a claims document from a Markush structure and its example molecules, entirely inside the
 * constructor, and passes all content to a document handler chosen from the requested format. The
 * constructor fixes the order: document properties, title, an optional comment part, an examples
 * section (only when examples exist), then a claims section with one list item per claim id.
 * Examples are numbered by row or by a property value and sorted on zero-padded digit keys. Each
 * claim shows the scaffold or its parent reference, then the R-groups it uses, with each fragment
 * given as a name or an image. Every molecule is passed through clone() and relabelled before its
 * image is added, and write and getContent only render what the constructor already built.
 */
package com.beldetia.markush.text;

import beldetia.common.util.Pair;
import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.text.Markush2TextOptions.ExampleStructureProperty;
import com.beldetia.markush.text.Markush2TextOptions.PropertyDisplayLocation;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.beldetia.marvin.editor.model.util.AttachmentOrderVisibility;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * Generates text and image based document from Markush structure. Uses concrete {@link Markush2TextDocumentHandler}
 * to generate DOCX, plain text or HTML content.
 */
public class Markush2Text {

    /**
     * Document formats that can be used
     */
    public enum DocumentFormat {
        /**
         * Office Open XML format.
         */
        DOCX,
        /**
         * HTML format.
         */
        HTML,
        /**
         * Plain text format.
         */
        TXT,
    }

    /**
     * Numeric format used for {@link Double} values
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.######");

    /**
     * Numeric format used for {@link Long} and {@link Integer} values
     */
    private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("#,##0");

    /**
     * Limit below which numeric values formatted using scientific notation
     */
    private static final double MIN_FORMATTED_DECIMAL = 1.0e-5;

    /**
     * Limit above which numeric values formatted using scientific notation
     */
    private static final double MAX_FORMATTED_DECIMAL = 1.0e9;

    /**
     * {@link Pattern} used to find digit sequences which are zero-padded in sorting keys
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("[0-9]+");

    /**
     * {@link String} used to separate property label and property value.
     */
    private static final String LABEL_VALUE_SEPARATOR = ":";

    /**
     * {@link String} used when property doesn't have displayable value.
     */
    private static final String NOT_APPLICABLE_PROPERTY_VALUE = "N/A";

    /**
     * Claim structure of the markush; it supplies the claim ids, the scaffold, R-group ids and the
     * fragments included per claim.
     */
    private final ClaimsFragmentModel fragmentModel;

    /**
     * Example molecules stored as passed; an empty list suppresses the whole examples section.
     */
    private final List<Molecule> examples;

    /**
     * Document handler used to populate the content of the {@link Markush2Text}.
     */
    private final Markush2TextDocumentHandler doc;

    /**
     * Source of every user-visible string, text template and localized pseudo-atom symbol.
     */
    private final Markush2TextLocalization localization;

    /**
     * Produces R-group display labels and fragment names; it is built from the fragment model
     * after a root claim has been ensured.
     */
    private final Markush2TextNomenclature nomenclature;

    /**
     * Name of the molecule property holding each example's number; null switches to numbering
     * examples by their position in the list.
     */
    private final String exampleNumberProp;

    /**
     * Extra properties printed per example; each one's location decides whether it goes into a
     * comment or into the body text.
     */
    private final List<ExampleStructureProperty> exampleProperties;

    /**
     * Creates {@link Markush2Text} object based on the specified markush and examples and options.
     *
     * @param markush the markush structure
     * @param examples the list of examples
     * @param options configuration of output
     */
    public Markush2Text(Molecule markush, List<Molecule> examples, Markush2TextOptions options) {
        // Order matters here: the root claim must exist before the nomenclature reads the model,
        // and the handler must exist before any add step writes to it.
        this.fragmentModel = new BasicClaimsFragmentModel(markush);
        this.examples = examples;
        this.localization = new Markush2TextLocalization(options.getLocale());
        // A markush without claims still gets a root claim, so the claims section lists the bare
        // scaffold.
        if (fragmentModel.hasNoClaims()) {
            fragmentModel.createRootClaim();
        }
        this.nomenclature = new Markush2TextNomenclature(options, fragmentModel);
        this.exampleNumberProp = options.getExampleNumberProperty();
        this.exampleProperties = options.getAdditionalExampleProperties();
        this.doc = createDocumentHandler(options.getFormat());
        // The section builders below run now, so all content is in the handler before the caller
        // can write or read it.
        setProperties();
        addTitle();
        addCommentPart();
        addExamplesSection();
        addClaimsSection();
    }

    /**
     * Configures HTML header if HTML document handler is used.<br>
     * The passed {@link Consumer} accepts the {@code <head>} element.
     * @param consumer the configurator for the head element
     * @throws UnsupportedOperationException if the {@link Markush2Text} is not HTML
     */
    public void configureHtmlHeader(Consumer<Element> consumer) {
        // Delegates to the handler; only the HTML handler is expected to accept this, the
        // interface default throws UnsupportedOperationException.
        doc.configureHtmlHeader(consumer);
    }

    /**
     * Writes the desired output.
     * @param output target output stream
     * @throws IOException on IOException
     */
    public void write(OutputStream output) throws IOException {
        doc.write(output);
    }

    /**
     * Returns the content for the specified format.
     * @return the content for the specified format
     * @throws IOException on IOException
     */
    public String getContent() throws IOException {
        return doc.getContent();
    }

    /**
     * Returns one of the {@link Markush2TextDocumentHandler} instances based on the specified format.
     * @param format the specified document format.
     * @return the document handler.
     */
    private static Markush2TextDocumentHandler createDocumentHandler(DocumentFormat format) {
        // Maps each format constant to a fresh handler; the default branch covers any constant not
        // listed here.
        switch (format) {
        case DOCX:
            return new Markush2TextDocxHandler();
        case HTML:
            return new Markush2TextHtmlHandler();
        case TXT:
            return new Markush2TextTxtHandler();
        default:
            throw new IllegalArgumentException();
        }
    }

    private void setProperties() {
        doc.setProperties(localization.getText(Markush2TextLocalizationKey.DOCUMENT_TITLE));
    }

    private void addTitle() {
        doc.addTitle(localization.getText(Markush2TextLocalizationKey.DOCUMENT_TITLE));
    }

    private void addCommentPart() {
        // The comment part is created once up front, only when at least one extra property is
        // placed in a comment, because addExample later adds comments to it.
        if (isExamplePropertiesContainsCommentProperty()) {
            doc.createCommentPart();
        }
    }

    private void addExamplesSection() {
        // Without examples neither the section title nor its trailing paragraph is written.
        if (!examples.isEmpty()) {
            addSectionTitle(localization.getText(Markush2TextLocalizationKey.EXAMPLES_TITLE));
            addExamples();
            doc.createParagraph();
        }
    }

    private void addClaimsSection() {
        addSectionTitle(localization.getText(Markush2TextLocalizationKey.CLAIMS_TITLE));
        doc.createParagraph();
        doc.addText(localization.getText(Markush2TextLocalizationKey.CLAIMS_INIT));
        doc.createList();
        // Claims are emitted in the model's claim id order, each as its own list item.
        fragmentModel.getClaimIdList().forEach(this::addClaim);
    }

    private void addClaim(ClaimId claimId) {
        doc.createListItem();
        // Only R-groups that this claim actually uses are passed on, so unused ones never get a
        // line.
        Set<Integer> usedRgroups = ClaimUtils.collectUsedRgroupIds(fragmentModel, claimId);
        boolean isRootClaim = fragmentModel.isRootClaim(claimId);
        if (isRootClaim) {
            // A root claim introduces the scaffold and ends with the closing statement; a
            // dependent claim instead refers to its parent by number.
            addRootClaim(claimId, usedRgroups);
        } else {
            addDependentClaim(claimId, usedRgroups);
        }
    }

    private void addRootClaim(ClaimId claimId, Set<Integer> usedRgroups) {
        // Keeps the model's sorted R-group order but drops ids the claim does not use; addRgroups
        // reorders them again for display.
        List<Integer> rgIds = getRootClaimRgIds(usedRgroups);
        addRootClaimText(rgIds);
        addRgroups(claimId, rgIds);
        addTextContainingLineBreaks(localization.getText(Markush2TextLocalizationKey.ROOT_CLAIM_CLOSING_STATEMENT));
    }

    private void addDependentClaim(ClaimId claimId, Set<Integer> usedRgroups) {
        // Takes the R-groups whose definition differs from the parent claim, restricted to those
        // used, so a dependent claim repeats only what it changes.
        List<Integer> rgIds = getDependentClaimRgIds(claimId, usedRgroups);
        // Called twice around the R-group lines; the boolean lets addDependentClaimText write its
        // sentence on exactly one of the two calls.
        addDependentClaimText(claimId, rgIds, true);
        addRgroups(claimId, rgIds);
        addDependentClaimText(claimId, rgIds, false);
    }

    private List<Integer> getRootClaimRgIds(Set<Integer> usedRgroups) {
        return fragmentModel.getSortedRgroupIds()
                            .stream()
                            .filter(usedRgroups::contains)
                            .collect(Collectors.toList());
    }

    private List<Integer> getDependentClaimRgIds(ClaimId claimId, Set<Integer> usedRgroups) {
        ClaimId parent = fragmentModel.getParentClaim(claimId);
        return ClaimUtils.getRgroupDiff(fragmentModel, claimId, parent)
                         .stream()
                         .filter(usedRgroups::contains)
                         .collect(Collectors.toList());
    }

    private void addRootClaimText(List<Integer> rgIds) {
        doc.createListParagraph();
        doc.addText(localization.getText(Markush2TextLocalizationKey.ROOT_CLAIM_BEFORE_SCAFFOLD));
        addScaffold();
        doc.createListParagraph();
        // The text that leads into the R-group list is skipped when the claim uses no R-groups.
        if (!rgIds.isEmpty()) {
            doc.addText(localization.getText(Markush2TextLocalizationKey.ROOT_CLAIM_AFTER_SCAFFOLD));
        }
    }

    private void addDependentClaimText(ClaimId claimId, List<Integer> rgIds, boolean isBeforeRgroups) {
        // Writes only when the localization's upfront flag matches this call: with upfront true
        // the sentence precedes the R-groups (call with true), otherwise it follows them (call
        // with false).
        if (localization.isDependentClaimUpfront() != isBeforeRgroups) {
            return;
        }
        doc.createListParagraph();
        ClaimId parent = fragmentModel.getParentClaim(claimId);
        int parentNumber = fragmentModel.getClaimNumber(parent);
        // The chosen template receives the parent claim's number; the empty variant is used when
        // this claim changes no R-group.
        doc.addText(String.format(
                rgIds.isEmpty() ? localization.getText(Markush2TextLocalizationKey.EMPTY_DEPENDENT_CLAIM_INIT)
                                : localization.getText(Markush2TextLocalizationKey.DEPENDENT_CLAIM_INIT),
                parentNumber));
    }

    private void addTextContainingLineBreaks(String text) {
        // Splits on newline and emits a line break between pieces, so "a\nb" becomes text a, a
        // break, text b; trailing newlines produce nothing because split drops trailing empty
        // strings.
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                doc.addLineBreak();
            }
            doc.addText(lines[i]);
        }
    }

    private void addSectionTitle(String title) {
        doc.addSectionTitle(title);
    }

    private void addExamples() {
        // With no number property, examples get "1", "2", ... in list order and every example is
        // shown.
        boolean isRowNumberedExampleNumber = exampleNumberProp == null;
        if (isRowNumberedExampleNumber) {
            for (int exampleIndex = 0; exampleIndex < examples.size(); exampleIndex++) {
                Molecule localizedExample = prepareForImageExport(examples.get(exampleIndex), false);
                addExample(localizedExample, "" + (exampleIndex + 1));
            }
        } else {
            // Examples whose number property is null or not a string or primitive wrapper are left
            // out; the rest are sorted by a zero-padded key and labelled with their formatted
            // number.
            examples.stream()
                    .filter(mol -> isDisplayableValue(mol.getPropertyObject(exampleNumberProp)))
                    .map(this::createMoleculeSortingPair)
                    .sorted(Comparator.comparing(Pair::left))
                    .map(Pair::right)
                    .map(mol -> prepareForImageExport(mol, false))
                    .forEach(mol -> addExample(mol, getFormattedStringValue(mol.getPropertyObject(exampleNumberProp))));
        }
    }

    private boolean isDisplayableValue(Object propertyObject) {
        if (propertyObject == null) {
            return false;
        }
        // Accepts strings and primitive wrapper objects only; any other object type makes the
        // example undisplayable.
        return propertyObject instanceof String || ClassUtils.isPrimitiveOrWrapper(propertyObject.getClass());
    }

    private void addExample(Molecule localizedExample, String number) {
        String pattern = localization.getText(Markush2TextLocalizationKey.EXAMPLE_ITEM);
        doc.createParagraph();
        // When comment properties exist, the comment is opened before the bold label and closed
        // after it, so the comment anchors to the example label.
        if (isExamplePropertiesContainsCommentProperty()) {
            doc.addNewComment();
            addAdditionalCommentProperties(localizedExample);
            doc.addBoldText(String.format(pattern, number));
            doc.endComment();
        } else {
            doc.addBoldText(String.format(pattern, number));
        }
        doc.addText(localization.getText(Markush2TextLocalizationKey.SPACE));
        // The name is the example exported in the localization's name format; an export failure
        // yields an empty name rather than an exception.
        doc.addText(getExampleName(localizedExample, localization.getS2NFormat()));
        doc.createParagraph();
        addAdditionalTextProperties(localizedExample);
        // The image follows the text properties, in the paragraph created just above them.
        doc.addExampleImage(localizedExample);
    }

    private void addAdditionalCommentProperties(Molecule exampleMolecule) {
        List<ExampleStructureProperty> textProperties =
                exampleProperties.stream()
                        .filter(exampleProperty -> exampleProperty.getLocation() == PropertyDisplayLocation.COMMENT)
                        .collect(Collectors.toList());

        for (int i = 0; i < textProperties.size(); i++) {
            ExampleStructureProperty property = textProperties.get(i);
            String displayValue = getPropertyDisplayValue(exampleMolecule, property.getMoleculePropertyName());
            // The last flag stops the separator after the final entry; with three properties,
            // separators follow only the first two.
            addAdditionalCommentProperty(property, displayValue, i + 1 >= textProperties.size());
        }
    }

    private void addAdditionalCommentProperty(ExampleStructureProperty property, String propertyValue,
                                              boolean isLastProperty) {
        doc.addCommentText(property.getLabel());
        doc.addCommentText(LABEL_VALUE_SEPARATOR);
        doc.addCommentText(localization.getText(Markush2TextLocalizationKey.COMMENT_SPACE));
        // A null or empty value, which includes a missing molecule property, is shown as the
        // italic unknown marker instead of value and unit.
        if (propertyValue != null && !propertyValue.isEmpty()) {
            if (property.getUnit().isEmpty()) {
                doc.addCommentText(propertyValue);
            } else {
                doc.addCommentText(propertyValue);
                doc.addCommentText(localization.getText(Markush2TextLocalizationKey.COMMENT_SPACE));
                doc.addCommentText(property.getUnit());
            }
        } else {
            doc.addCommentItalicText(localization.getText(Markush2TextLocalizationKey.UNKNOWN_PROPERTY_DISPLAY_VALUE));
        }
        if (!isLastProperty) {
            doc.addCommentText(
                    localization.getText(Markush2TextLocalizationKey.EXAMPLE_MOLECULE_ADDITIONAL_PROPERTIES_SEPARATOR));
            doc.addCommentText(localization.getText(Markush2TextLocalizationKey.COMMENT_SPACE));
        }
    }

    private Pair<String, Molecule> createMoleculeSortingPair(Molecule molecule) {
        // Pads every digit run to five digits so text order matches numeric order: "Ex 9" becomes
        // "Ex 00009" and sorts before "Ex 00010". Runs longer than five digits are left as they
        // are.
        Matcher matcher = NUMERIC_PATTERN.matcher(molecule.getPropertyObject(exampleNumberProp).toString());
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, StringUtils.leftPad(matcher.group(), 5, "0"));
        }
        matcher.appendTail(sb);
        String sortingKey = sb.toString();
        return new Pair<>(sortingKey, molecule);
    }

    private void addAdditionalTextProperties(Molecule exampleMolecule) {
        List<ExampleStructureProperty> textProperties =
                exampleProperties.stream()
                        .filter(exampleProperty -> exampleProperty.getLocation() == PropertyDisplayLocation.TEXT)
                        .collect(Collectors.toList());

        for (int i = 0; i < textProperties.size(); i++) {
            ExampleStructureProperty property = textProperties.get(i);
            String displayValue = getPropertyDisplayValue(exampleMolecule, property.getMoleculePropertyName());
            // Same layout as the comment variant but written into the body with the regular space
            // text.
            addAdditionalTextProperty(property, displayValue, i + 1 >= textProperties.size());
        }

        // A line break separates the property line from the image only when any text property was
        // written.
        if (!textProperties.isEmpty()) {
            doc.addLineBreak();
        }
    }

    private void addAdditionalTextProperty(ExampleStructureProperty property, String propertyValue,
                                           boolean isLastProperty) {
        doc.addText(property.getLabel());
        doc.addText(LABEL_VALUE_SEPARATOR);
        doc.addText(localization.getText(Markush2TextLocalizationKey.SPACE));
        if (propertyValue != null && !propertyValue.isEmpty()) {
            if (property.getUnit().isEmpty()) {
                doc.addText(propertyValue);
            } else {
                doc.addText(propertyValue);
                doc.addText(localization.getText(Markush2TextLocalizationKey.SPACE));
                doc.addText(property.getUnit());
            }
        } else {
            doc.addItalicText(localization.getText(Markush2TextLocalizationKey.UNKNOWN_PROPERTY_DISPLAY_VALUE));
        }
        if (!isLastProperty) {
            doc.addText(
                    localization.getText(Markush2TextLocalizationKey.EXAMPLE_MOLECULE_ADDITIONAL_PROPERTIES_SEPARATOR));
            doc.addText(localization.getText(Markush2TextLocalizationKey.SPACE));
        }
    }

    private static String formatDecimal(double value) {
        // Magnitudes from 1e-5 to 1e9 use the grouped pattern, e.g. 1234.5 gives "1,234.5" with
        // default-locale symbols; outside that range String.valueOf is used, so 0.000001 gives
        // "1.0E-6" and 0 gives "0.0".
        return Math.abs(value) >= MIN_FORMATTED_DECIMAL && Math.abs(value) <= MAX_FORMATTED_DECIMAL
                ? DECIMAL_FORMAT.format(value)
                : String.valueOf(value);
    }

    private static String formatIntegerOrLong(Number value) {
        // Groups thousands, e.g. 1234567 gives "1,234,567" with default-locale symbols.
        return INTEGER_FORMAT.format(value);
    }

    private String getPropertyDisplayValue(Molecule molecule, String moleculePropertyName) {
        Object propertyObject = molecule.getPropertyObject(moleculePropertyName);
        // Returns null for a null property object, which the property writers show as the unknown
        // marker.
        return propertyObject != null ? getFormattedStringValue(propertyObject) : null;
    }

    private String getFormattedStringValue(Object propertyObject) {
        // Integer and Long are grouped, Double goes through formatDecimal, other wrappers such as
        // Float or Boolean use toString, strings pass unchanged and any other type becomes "N/A".
        if (ClassUtils.isPrimitiveOrWrapper(propertyObject.getClass())) {
            if (propertyObject instanceof Integer) {
                return formatIntegerOrLong((Integer) propertyObject);
            } else if (propertyObject instanceof Long) {
                return formatIntegerOrLong((Long) propertyObject);
            } else if (propertyObject instanceof Double) {
                return formatDecimal((Double) propertyObject);
            } else {
                return propertyObject.toString();
            }
        } else if (propertyObject instanceof String) {
            return propertyObject.toString();
        }

        return NOT_APPLICABLE_PROPERTY_VALUE;
    }

    private boolean isExamplePropertiesContainsCommentProperty() {
        return exampleProperties.stream()
                .anyMatch(prop -> prop.getLocation() == PropertyDisplayLocation.COMMENT);
    }

    private static String getExampleName(Molecule mol, String s2nFormat) {
        try {
            return MolExporter.exportToFormat(mol, s2nFormat);
        } catch (Exception e) {
            return "";
        }
    }

    private void addScaffold() {
        doc.createListParagraph();
        Molecule scaffold = prepareForImageExport(fragmentModel.getScaffold(), true);
        // An empty scaffold leaves the list paragraph without an image.
        if (!scaffold.isEmpty()) {
            doc.addScaffoldImage(scaffold);
        }
    }

    private void addRgroups(ClaimId claimId, List<Integer> rgroupIds) {
        List<Integer> orderedRgroupIds = getOrderedRgroupIds(rgroupIds);
        int count = orderedRgroupIds.size();
        for (int i = 0; i < count; i++) {
            doc.createListParagraph();
            addRgroup(claimId, orderedRgroupIds.get(i));
            // Every R-group line ends with a separator: the normal one between lines and the
            // last-separator text after the final line.
            doc.addText(i < count - 1 ? localization.getText(Markush2TextLocalizationKey.R_GROUPS_NORMAL_SEPARATOR)
                                      : localization.getText(Markush2TextLocalizationKey.R_GROUPS_LAST_SEPARATOR));
        }
    }

    private List<Integer> getOrderedRgroupIds(List<Integer> rgroupIds) {
        Molecule scaffold = fragmentModel.getScaffold();
        // R-groups that appear on the scaffold are listed before those found only inside
        // fragments.
        Set<Integer> scaffoldRgroupIdSet = new HashSet<>(MoleculeUtils.collectRgroupIds(scaffold));
        return rgroupIds.stream()
                        .map(id -> createRgroupSortingPair(id, scaffoldRgroupIdSet))
                        .sorted(Comparator.comparing(Pair::left))
                        .map(Pair::right)
                        .collect(Collectors.toList());
    }

    private Pair<String, Integer> createRgroupSortingPair(int rgroupId, Set<Integer> scaffoldRgroupIdSet) {
        // The prefix puts scaffold R-groups first; e.g. R1 on the scaffold and R2, R10 elsewhere
        // give keys "0R00001", "1R00002", "1R00010" if the labels read R1, R2 and R10.
        String prefix = scaffoldRgroupIdSet.contains(rgroupId) ? "0" : "1";
        Matcher matcher = NUMERIC_PATTERN.matcher(nomenclature.getRgroupDisplayLabel(rgroupId));
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, StringUtils.leftPad(matcher.group(), 5, "0"));
        }
        matcher.appendTail(sb);
        String sortingKey = prefix + sb;
        return new Pair<>(sortingKey, rgroupId);
    }

    private void addRgroup(ClaimId claimId, int rgId) {
        List<Molecule> includedFragments = fragmentModel.getIncludedFragments(rgId, claimId);
        String rgLabel = nomenclature.getRgroupDisplayLabelHtml(rgId);
        int fragmentCount = includedFragments.size();
        // The singular template is used for zero or one fragment; the template is filled with the
        // R-group's HTML label.
        String templateText = localization.getText(fragmentCount <= 1 ? Markush2TextLocalizationKey.R_GROUP_SINGLE_FRAGMENT_IS
                                                                      : Markush2TextLocalizationKey.R_GROUP_MULTIPLE_FRAGMENT_IS);
        doc.addHtmlText(String.format(templateText, rgLabel));
        List<String> fragmentsWithName = new ArrayList<>();
        List<Molecule> fragmentsWithImage = new ArrayList<>();
        for (Molecule fragment : includedFragments) {
            // Fragments with a name are collected first and written before any fragment that needs
            // an image.
            Optional<String> name = nomenclature.getFragmentName(fragment, true);
            if (name.isPresent()) {
                fragmentsWithName.add(name.get());
            } else {
                fragmentsWithImage.add(fragment);
            }
        }

        int fragWithNameCount = fragmentsWithName.size();
        for (int k = 0; k < fragmentCount; k++) {
            // A line break replaces the leading space at the first image fragment; if every
            // fragment has a name, no break is added.
            if (k == fragWithNameCount) {
                doc.addLineBreak();
            } else {
                doc.addText(localization.getText(Markush2TextLocalizationKey.SPACE));
            }
            if (k < fragWithNameCount) {
                doc.addHtmlText(fragmentsWithName.get(k));
            } else {
                Molecule fragment = prepareForImageExport(fragmentsWithImage.get(k - fragWithNameCount), true);
                doc.addFragmentImage(fragment);
            }
            // Separator trace for three fragments, two named and one image: after k=0 the normal
            // separator, after k=1 the last-with-one-image text, none after k=2; with exactly two
            // fragments the two-item separator follows the first.
            if (k == 0 && fragmentCount == 2) {
                doc.addText(localization.getText(Markush2TextLocalizationKey.R_GROUP_LIST_SEPARATOR_TWO_ITEMS));
            } else if (k == fragmentCount - 2) {
                doc.addText(fragmentsWithImage.size() <= 1
                                    ? localization.getText(Markush2TextLocalizationKey.R_GROUP_LIST_SEPARATOR_LAST_WITH_ONE_IMAGE)
                                    : localization.getText(Markush2TextLocalizationKey.R_GROUP_LIST_SEPARATOR_NORMAL));
            } else if (k < fragmentCount - 2) {
                doc.addText(localization.getText(Markush2TextLocalizationKey.R_GROUP_LIST_SEPARATOR_NORMAL));
            }
        }
    }

    private Molecule prepareForImageExport(Molecule mol, boolean isPartOfMarkush) {
        // All changes are applied to the result of clone(), not to the passed molecule.
        Molecule preparedMol = mol.clone();
        // Only scaffold and fragment images get R-group labels and have attachment and ligand
        // order hidden; examples only get pseudo-atom localization.
        if (isPartOfMarkush) {
            setRgroupDisplayLabels(preparedMol);
            // hide attachment order and ligand order information on the image
            AttachmentOrderVisibility.HIDE.apply(preparedMol);
            preparedMol.setProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER.toString(),
                                    null);
        }
        localizeMolecule(preparedMol);
        return preparedMol;
    }

    private void localizeMolecule(Molecule molecule) {
        for (MolAtom atom : molecule.atoms()) {
            // Only pseudo atoms whose localized symbol differs are touched: the formatted-label
            // property is removed and the alias is set to the localized symbol.
            if (atom.isPseudo()) {
                String symbol = atom.getSymbol();
                String localized = localization.getPseudoAtomSymbol(symbol);
                if (!symbol.equals(localized)) {
                    atom.removeProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());
                    atom.setAliasstr(localized);
                }
            }
        }
    }

    private void setRgroupDisplayLabels(Molecule mol) {
        // 134 is the atom number of R-group atoms
        mol.atoms()
           .stream()
           .filter(a -> a.getAtno() == MolAtom.RGROUP)
           .forEach(a -> MoleculeUtils.setFormattedLabel(a, nomenclature.getRgroupDisplayLabelText(a.getRgroup())));
    }

}
