/*
 * Builds one Markush and three example compounds, renders them through Markush2Text as TXT, HTML
 * and DOCX, and checks the text that comes out. The Markush is benzene with a three-member R1 and
 * two claims, where the second claim drops one member. Every test first points user.home at a
 * JUnit temporary folder and afterwards restores the old value. The options helper fixes the
 * example number property and a pIC50 property, and tests derive variants from it through
 * builder(). DOCX output is read back with Apache POI, both from write and from getContent.
 */
package com.beldetia.markush.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.dictionary.Dictionary;
import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.text.Markush2Text.DocumentFormat;
import com.beldetia.markush.text.Markush2TextOptions.ExampleStructureProperty;
import com.beldetia.markush.text.Markush2TextOptions.PropertyDisplayLocation;
import com.beldetia.markush.util.ClaimUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writing a Markush as a DOCX, HTML or TXT document, in English and Japanese. */
class Markush2TextTest {

    /**
     * JUnit injects a fresh directory for each test; its only use is as the substitute user.home.
     */
    @TempDir
    Path home;

    /**
     * Holds user.home as it was before the test, so restoreHome can put it back and later tests in
     * the same JVM don't keep the temporary path.
     */
    private String userHome;

    /** The fragment dictionaries are installed in the user's settings folder: here a temporary home. */
    @BeforeEach
    void useTemporaryHome() {
        // The original value has to be read before the next line overwrites it.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        // @AfterEach also runs after a failing test, so the temporary path never stays in the
        // system property.
        System.setProperty("user.home", userHome);
    }

    /**
     * In the CXSMILES |$...$| extension each atom gets a label: _R1 marks an R-atom of group 1 and
     * _AP1 the attachment point of a member.
     */
    private static Molecule mol(String cxsmiles) throws Exception {
        return MolImporter.importMol(cxsmiles);
    }

    /** Benzene with R1 = methyl, chloro, cyclohexyl; claim 2 (under claim 1) leaves chloro out. */
    private static RgMolecule markush() throws Exception {
        RgMolecule markush = new RgMolecule();
        // Only the first atom carries a label, the R1 atom; the six ring atoms have empty labels.
        markush.setRoot(mol("*c1ccccc1 |$_R1;;;;;;$|"));
        // Members are stored in this order, so fragment index 0 is methyl, 1 is chloro and 2 is
        // cyclohexyl.
        markush.addRgroup(1, mol("*C |$_AP1;$|"));
        markush.addRgroup(1, mol("*Cl |$_AP1;$|"));
        markush.addRgroup(1, mol("*C1CCCCC1 |$_AP1;;;;;;$|"));
        BasicClaimsFragmentModel model = new BasicClaimsFragmentModel(markush);
        // The root claim becomes claim 1; createClaim(root) makes claim 2 depend on it, and
        // getFragment(1, 1) picks R1's second member, chloro, to exclude from claim 2.
        ClaimId root = model.createRootClaim();
        ClaimUtils.exclude(model, model.createClaim(root), model.getFragment(1, 1));
        // Markush2Text receives only this molecule, so both claims must reach the text through it.
        return model.getMarkush();
    }

    /** Examples numbered by their "ID" property; "pIC50" is shown with its unit. */
    private static List<Molecule> examples() throws Exception {
        Molecule ten = mol("Cc1ccccc1");
        ten.setPropertyObject("ID", "Ex 10");
        ten.setPropertyObject("pIC50", 7);
        // Listed after Ex 10, so the 2-before-10 order in the output comes from the sorting and
        // not from this list; as plain strings "Ex 10" would sort first.
        Molecule two = mol("Clc1ccccc1");
        // Ex 2 gets no pIC50, so its property line reads _unknown_.
        two.setPropertyObject("ID", "Ex 2");
        Molecule unnumbered = mol("c1ccccc1");
        return List.of(ten, two, unnumbered);
    }

    private static Markush2TextOptions options(DocumentFormat format) {
        // pIC50 is shown in the text with the unit M, which gives the line "pIC50: 7 M" for Ex 10.
        return new Markush2TextOptions.Builder().setFormat(format).setExampleNumberProperty("ID")
                .setAdditionalExampleProperties(List.of(
                        new ExampleStructureProperty("pIC50", "pIC50", "M", PropertyDisplayLocation.TEXT)))
                .build();
    }

    @Test
    void textNamesTheScaffoldAndEachRgroupsMembers() throws Exception {
        String text = new Markush2Text(markush(), examples(), options(DocumentFormat.TXT)).getContent();
        // The examples section comes straight after the title, before the claims.
        assertTrue(text.startsWith("= Markush Structure Description =\n\n== Examples =="), text);
        // Sorted by number (2 before 10); the example without a number is left out.
        assertTrue(text.contains("*Example Ex 2:* \n\npIC50: _unknown_"), text);
        // For Ex 10 the property line follows the heading, and the structure image placeholder
        // comes after it.
        assertTrue(text.indexOf("Ex 2:") < text.indexOf("*Example Ex 10:* \n\npIC50: 7 M\n[IMG:"), text);
        // Splitting on the marker gives one piece more than there are markers: 3 pieces, so 2
        // examples, which shows the unnumbered compound is gone.
        assertEquals(2, text.split("\\*Example ").length - 1);

        // In TXT an image is written as a [IMG: placeholder followed by the structure's SMILES,
        // and a superscript as ^{...}.
        assertTrue(text.contains(" 1. A compound of formula (I):\n\n    SCAFFOLD: [IMG:"), text);
        // Named members first; the one without a name follows as an image.
        assertTrue(text.contains("R^{1} is selected from methyl, chloro, and\n    [IMG:*C1CCCCC1"), text);
        // Claim 2 drops chloro, so only methyl and the cyclohexyl image are left, joined by "and".
        assertTrue(text.contains(" 2. The compound according to claim 1, wherein\n\n    R^{1} is selected from methyl and\n"
                + "    [IMG:*C1CCCCC1"), text);
    }

    @Test
    void dictionariesNamedByTheOptionsNameFragmentsOrForceAnImage() throws Exception {
        // Pairs each name with a fragment by position: the forced-image name goes with methyl and
        // "cyclohexyl" with the cyclohexyl member.
        Dictionary.TEST.set(List.of(Dictionary.getForcedImageName(), "cyclohexyl"),
                List.of(mol("*C |$_AP1;$|"), mol("*C1CCCCC1 |$_AP1;;;;;;$|")));
        // TEST comes before EXPORT_FRAGMENT, and the expected text shows its entries applied:
        // cyclohexyl is now named and methyl, named in the first test, becomes an image, while
        // chloro, absent from TEST, keeps its name.
        Markush2TextOptions options = options(DocumentFormat.TXT).builder()
                .setDictionaries(List.of(Dictionary.TEST, Dictionary.EXPORT_FRAGMENT)).build();
        String text = new Markush2Text(markush(), List.of(), options).getContent();
        assertTrue(text.contains("R^{1} is selected from chloro, cyclohexyl, and\n    [IMG:*C "), text);
        // With an empty example list the whole examples section is left out.
        assertFalse(text.contains("Examples"), text);
    }

    @Test
    void htmlHoldsImagesAndDocxOpensAsAWordDocument() throws Exception {
        String html = new Markush2Text(markush(), examples(), options(DocumentFormat.HTML)).getContent();
        assertTrue(html.contains("<title>Markush Structure Description</title>"), html);
        // In HTML, images are inline base64 PNG data URIs, and the R-group number is a <sup>
        // element.
        assertTrue(html.contains("<img src=\"data:image/png;base64,iVBOR"), html);
        assertTrue(html.contains("R<sup>1</sup> is selected from"), html);

        Markush2Text docxText = new Markush2Text(markush(), examples(), options(DocumentFormat.DOCX));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write puts the DOCX package on the stream, which is then parsed back with POI.
        docxText.write(out);
        try (XWPFDocument docx = new XWPFDocument(new ByteArrayInputStream(out.toByteArray()))) {
            List<String> paragraphs = docx.getParagraphs().stream().map(XWPFParagraph::getText)
                    .collect(Collectors.toList());
            assertEquals("Markush Structure Description", paragraphs.get(0));
            assertTrue(paragraphs.contains("What is claimed is:"), paragraphs.toString());
            assertTrue(paragraphs.contains("The compound according to claim 1, wherein"), paragraphs.toString());
            // The property line keeps its trailing newline inside the paragraph text.
            assertTrue(paragraphs.contains("pIC50: 7 M\n"), paragraphs.toString());
            // scaffold, cyclohexyl in both claims, two examples
            assertEquals(5, docx.getParagraphs().stream().flatMap(p -> p.getRuns().stream())
                    .mapToInt(run -> run.getEmbeddedPictures().size()).sum());
        }
        // the content holds the same package, one char per byte
        String content = docxText.getContent();
        // ISO_8859_1 turns chars 0 to 255 back into the same byte values, so the string gives back
        // the zip package unchanged.
        try (XWPFDocument docx = new XWPFDocument(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)))) {
            assertEquals("Markush Structure Description", docx.getParagraphs().get(0).getText());
        }
    }

    @Test
    void japaneseLocaleGivesTheJapaneseText() throws Exception {
        // builder() on built options starts from their values, so only the locale changes here and
        // the TXT format and example settings stay.
        Markush2TextOptions options = options(DocumentFormat.TXT).builder().setLocale(Locale.JAPANESE).build();
        String text = new Markush2Text(markush(), examples(), options).getContent();
        // Both the title and the examples heading are localized.
        assertTrue(text.startsWith("= マーカッシュ構造の説明 =\n\n== 実施例 =="), text);
        // The Japanese heading puts the number right after the word, with a full-width colon and
        // no space.
        assertTrue(text.contains("*実施例Ex 2：*"), text);
        assertTrue(text.contains("== 特許請求の範囲 ==\n\n以下を請求する。\n\n 1. 下記式(I)で表される化合物："), text);
        // Members are joined the Japanese way, without the English "is selected from … and".
        assertTrue(text.contains("R^{1}はmethyl、chloro又は\n    [IMG:"), text);
        // In Japanese the dependent claim's text follows its R-group definitions.
        assertTrue(text.endsWith("である\n\n    、請求項1に記載の化合物。"), text);

        // Unlike Locale.JAPANESE, Locale.US is rejected by the constructor itself, before
        // getContent is ever called.
        Markush2TextOptions american = options.builder().setLocale(Locale.US).build();
        assertThrows(IllegalArgumentException.class, () -> new Markush2Text(markush(), List.of(), american));
    }
}
