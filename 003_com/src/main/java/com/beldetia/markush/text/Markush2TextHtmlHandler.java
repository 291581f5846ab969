/*
 * Builds the same kind of document as HTML with jsoup, from handler calls made one at a time.
 * Titles go directly under body. Paragraphs go under body or, inside a list, under the current li
 * of an ol. Text, images and HTML fragments are appended to par, so a paragraph must exist first.
 * A comment is collected into its own paragraph and inserted into the body only when the next
 * paragraph is created, so it appears after the paragraph it was written for.
 */
package com.beldetia.markush.text;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Element;

class Markush2TextHtmlHandler implements Markush2TextDocumentHandler {

    /**
     * Sizes are in pixels and serve both as the bitmap size and as the CSS display size.
     */
    private static final int IMAGE_SCAFFOLD_SIZE = 240;
    private static final int IMAGE_FRAGMENT_SIZE = 120;
    private static final int IMAGE_EXAMPLE_SIZE = 200;

    private static final String BODY_STYLE
            = "font-family: sans-serif; font-size: 14px; margin: 16px 24px 16px 24px";
    private static final String TITLE_STYLE = "font-size: 1.5em; text-align: center;";
    private static final String SECTION_TITLE_STYLE = "font-size: 1.25em; text-align: left;";
    private static final String IMG_STYLE = "width: %dpx; height: %dpx; vertical-align: middle;";

    private final Document doc;

    private Element currentList;
    private Element currentListItem;
    private Element par;

    private Element commentBufferPar = null;

    public Markush2TextHtmlHandler() {
        // Parsing an empty body fragment yields the html, head and body skeleton. The doctype is
        // inserted before the html element.
        doc = Jsoup.parseBodyFragment("");
        doc.child(0).before(new DocumentType("html", "", ""));
        doc.charset(StandardCharsets.UTF_8);
        doc.body().attr("style", BODY_STYLE);
    }

    @Override
    public void setProperties(String title) {
        doc.title(title);
    }

    @Override
    public void addTitle(String title) {
        doc.body().appendElement("h1").attr("style", TITLE_STYLE).text(title);
        // Titles end any open list, so later list calls need a new createList.
        currentList = null;
        currentListItem = null;
    }

    @Override
    public void addSectionTitle(String title) {
        doc.body().appendElement("h2").attr("style", SECTION_TITLE_STYLE).text(title);
        currentList = null;
        currentListItem = null;
    }

    @Override
    public void createParagraph() {
        // The pending comment is flushed first, so it lands between the previous paragraph and
        // this one.
        addCommentToResult();
        par = doc.body().appendElement("p");
        currentList = null;
        currentListItem = null;
    }

    @Override
    public void createList() {
        currentList = doc.body().appendElement("ol");
        currentListItem = null;
    }

    @Override
    public void createListItem() {
        currentListItem = currentList.appendElement("li");
        // par becomes null here, so text calls must wait for createListParagraph.
        par = null;
    }

    @Override
    public void createListParagraph() {
        // The flushed comment is appended to body, not to the list item.
        addCommentToResult();
        par = currentListItem.appendElement("p");
    }

    @Override
    public void addLineBreak() {
        par.appendElement("br");
    }

    @Override
    public void addText(String text) {
        par.appendText(text);
    }

    @Override
    public void addBoldText(String text) {
        Element bold = par.appendElement("b");
        bold.appendText(text);
    }

    @Override
    public void addItalicText(String text) {
        Element italic = par.appendElement("i");
        italic.appendText(text);
    }

    @Override
    public void addHtmlText(String htmlText) {
        // append parses the string as HTML, so tags such as sub and sup become elements.
        // appendText would escape them.
        par.append(htmlText);
    }

    @Override
    public void addScaffoldImage(Molecule scaffold) {
        addMoleculeImage(scaffold, IMAGE_SCAFFOLD_SIZE);
    }

    @Override
    public void addFragmentImage(Molecule fragment) {
        addMoleculeImage(fragment, IMAGE_FRAGMENT_SIZE);
    }

    @Override
    public void addExampleImage(Molecule fragment) {
        addMoleculeImage(fragment, IMAGE_EXAMPLE_SIZE);
    }

    /**
     * The PNG is embedded inline as a base64 data URI. An IOException from the export is rethrown
     * unchecked as IllegalArgumentException.
     */
    private void addMoleculeImage(Molecule mol, int size) {
        try {
            String format = String.format("png:w%d,h%d,mono,atsiz0.5,wireThickness0.08", size, size);
            byte[] imgData = MolExporter.exportToBinFormat(mol, format);
            Element img = new Element("img")
                    .attr("src", "data:image/png;base64,"
                            + Base64.getEncoder().encodeToString(imgData))
                    .attr("alt", "Structure")
                    .attr("style", String.format(IMG_STYLE, size, size));
            par.appendChild(img);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void write(OutputStream output) throws IOException {
        IOUtils.write(doc.toString(), output, StandardCharsets.UTF_8);
    }

    @Override
    public String getContent() {
        return doc.toString();
    }

    @Override
    public void configureHtmlHeader(Consumer<Element> consumer) {
        consumer.accept(doc.head());
    }

    @Override
    public void createCommentPart() {
        /* nothing todo here */
    }

    @Override
    public void addNewComment() {
        // The comment paragraph is not attached yet. endComment does nothing, and
        // addCommentToResult inserts the paragraph later.
        commentBufferPar = new Element("p");
        commentBufferPar.append("Comment by Acme Labs ");
    }

    @Override
    public void addCommentText(String text) {
        commentBufferPar.appendText(text);
    }

    @Override
    public void addCommentItalicText(String text) {
        Element italic = commentBufferPar.appendElement("i");
        italic.appendText(text);
    }

    @Override
    public void endComment() {
    }

    private void addCommentToResult(){
        if(commentBufferPar != null){
            // The buffered paragraph is serialized and then re-parsed by append(String).
            doc.body().append(commentBufferPar.toString());
            commentBufferPar = null;
        }
    }
}
