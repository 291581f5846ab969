package com.beldetia.markush.text;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import org.jsoup.nodes.Element;

/**
 * Interface for creation of filetype specific document
 * <p>Currently {@link Markush2Text} objects can generate text for the following formats:</p>
 * <ul>
 * <li> DOCX ({@link Markush2TextDocxHandler})
 * <li> HTML ({@link Markush2TextHtmlHandler})
 * <li> TXT ({@link Markush2TextTxtHandler})
 * </ul>
 */
interface Markush2TextDocumentHandler {

    /**
     * Default mono (black and white) structure image with 0.5 atom size and 0.08 bond thickness.
     * MolExporter format specifier (including image size).
     */
    String IMAGE_FORMAT = "png:w%d,h%d,mono,atsiz0.5,wireThickness0.08";

    /**
     * Sets document properties.
     * @param title the title of the document
     */
    void setProperties(String title);

    /**
     * Sets the title of the document.
     * @param title the title of the document
     */
    void addTitle(String title);

    /**
     * Adds section to the document.
     * @param title the title of the section
     */
    void addSectionTitle(String title);

    /**
     * Creates new paragraph of the document.
     */
    void createParagraph();

    /**
     * Creates new list of the document.
     */
    void createList();

    /**
     * Adds new list item to the list.
     */
    void createListItem();

    /**
     * Creates a new paragraph which is formatted as list item.
     */
    void createListParagraph();

    /**
     * Adds line break to the document.
     */
    void addLineBreak();

    /**
     * Adds text to the document.
     * @param text the text string to wanted to be added
     */
    void addText(String text);

    /**
     * Adds bold text to the document.
     * @param text the text string to wanted to be added
     */
    void addBoldText(String text);

    /**
     * Adds italic text to the document.
     * @param text the text string to wanted to be added
     */
    void addItalicText(String text);

    /**
     * Adds HTML text to the document.
     * @param html the HTML string to wanted to be added.
     */
    void addHtmlText(String html);

    /**
     * Adds a scaffold image of a markush to the document.
     * @param scaffold the scaffold
     */
    void addScaffoldImage(Molecule scaffold);

    /**
     * Adds an R fragment image/structure to the document.
     * @param fragment the fragment
     */
    void addFragmentImage(Molecule fragment);

    /**
     * Adds an example image/structure to the document.
     * @param example the example
     */
    void addExampleImage(Molecule example);

    /**
     * Writes the content of the document.
     * @param output target output stream
     * @throws IOException on IOException
     */
    void write(OutputStream output) throws IOException;

    /**
     * Returns the content of the document.
     * @return the content of the document.
     * @throws IOException on IOException
     */
    String getContent() throws IOException;

    /**
     * Configures HTML header if HTML document handler is used.<br>
     * The passed {@link Consumer} accepts the {@code <head>} element.
     * @param consumer the configurator for the head element
     * @throws UnsupportedOperationException if the {@link Markush2Text} is not HTML
     */
    default void configureHtmlHeader(Consumer<Element> consumer) {
        // Handlers that do not override this method reject header configuration.
        // Markush2Text.configureHtmlHeader forwards the call unchanged, so the exception reaches
        // its caller. When it is supported, the header is configured after the constructor has
        // already filled the body. Markush2Text calls createCommentPart before any example is
        // added, and only when some example property is placed in a comment. Each addNewComment is
        // followed by addCommentText or addCommentItalicText calls and a closing endComment.
        // IMAGE_FORMAT takes width first, then height, through String.format.
        throw new UnsupportedOperationException();
    }

    /**
     * Adds comment part to the document for specific Example Molecule properties.
     */
    void createCommentPart();

    /**
     * Adds a new comment to the comment part.
     */
    void addNewComment();

    /**
     * Adds comment text to the comment part.
     *
     * @param text text to be added to the comment part
     */
    void addCommentText(String text);

    /**
     * Adds comment italic text to the comment part.
     *
     * @param text text to be added as italic style to the comment part
     */
    void addCommentItalicText(String text);

    /**
     * Ends the current comment to let user add new independent one.
     */
    void endComment();
}
