/*
 * Accumulates a plain-text rendering in one StringBuilder. Titles become "= t =", bold and italic
 * become *t* and _t_, HTML sub and sup become _{} and ^{}, and images become "[IMG:" plus their
 * CXSMILES. A TxtList numbers the first paragraph of each list item and indents the later ones; a
 * title, section title or plain paragraph ends the list. Comment text is buffered and is written
 * only by the next createParagraph or createListParagraph, just before that paragraph's break.
 */
package com.beldetia.markush.text;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Generates plain text document.
 */
class Markush2TextTxtHandler implements Markush2TextDocumentHandler {

    /**
     * Null outside a list; createListItem and createListParagraph dereference it, so createList
     * must be called first.
     */
    private TxtList currentList;
    StringBuilder sb = new StringBuilder();
    /**
     * Null when no comment is pending; addCommentText and addCommentItalicText need addNewComment
     * to have been called.
     */
    StringBuilder commentBufferSb = null;

    @Override
    public void setProperties(String title) {
        // NOP
    }

    @Override
    public void addTitle(String title) {
        sb.append(String.format("= %s =", title));
        sb.append("\n");
        currentList = null;
    }

    @Override
    public void addSectionTitle(String title) {
        // A section title starts a new line but does not end its own line; the next paragraph
        // supplies the blank line.
        sb.append("\n");
        sb.append(String.format("== %s ==", title));
        currentList = null;
    }

    @Override
    public void createParagraph() {
        // The pending comment is flushed before the break, so it ends up at the end of the
        // previous block.
        addCommentToResult();
        sb.append("\n\n");
        currentList = null;
    }

    @Override
    public void createList() {
        currentList = new TxtList();
    }

    @Override
    public void createListItem() {
        currentList.createListItem();
    }

    @Override
    public void createListParagraph() {
        addCommentToResult();
        sb.append("\n\n");
        currentList.configureListParagraph(sb);
    }

    @Override
    public void addLineBreak() {
        sb.append("\n");
        if (currentList != null) {
            // Indenting continuation lines keeps them aligned with the list item's text.
            sb.append(TxtList.PARAGRAPH_INDENT);
        }
    }

    @Override
    public void addText(String text) {
        sb.append(text);
    }

    @Override
    public void addBoldText(String text) {
        sb.append('*').append(text).append('*');
    }

    @Override
    public void addItalicText(String text) {
        sb.append('_').append(text).append('_');
    }

    @Override
    public void addHtmlText(String htmlText) {
        // For example, "CH<sub>3</sub>" becomes "CH_{3}".
        sb.append(htmlText.replace("<sub>", "_{").replace("</sub>", "}")
                .replace("<sup>", "^{").replace("</sup>", "}"));
    }

    @Override
    public void addScaffoldImage(Molecule scaffold) {
        sb.append(String.format("SCAFFOLD: [IMG:%s]", toSmiles(scaffold)));
    }

    @Override
    public void addFragmentImage(Molecule fragment) {
        sb.append(String.format("[IMG:%s]", toSmiles(fragment)));
    }

    @Override
    public void addExampleImage(Molecule fragment) {
        sb.append(String.format("[IMG:%s]", toSmiles(fragment)));
    }

    private static String toSmiles(Molecule molecule) {
        try {
            return MolExporter.exportToFormat(molecule, "cxsmiles");
        } catch (IOException e) {
            // Export failures surface as unchecked exceptions, so image calls need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void write(OutputStream output) throws IOException {
        IOUtils.write(sb.toString(), output, StandardCharsets.UTF_8);
    }

    @Override
    public String getContent() {
        return sb.toString();
    }

    private static class TxtList {
        private static final String PARAGRAPH_INDENT = "    ";
        private int nextNumber = 1;
        private boolean firstParagraphInListItem;

        void createListItem() {
            this.firstParagraphInListItem = true;
        }

        void configureListParagraph(StringBuilder sb) {
            if (this.firstParagraphInListItem) {
                this.firstParagraphInListItem = false;
                // The width of two aligns numbers below ten with two-digit ones: " 1. " and "10.
                // ".
                sb.append(String.format("%2d. ", nextNumber));
                nextNumber++;
            } else {
                sb.append(PARAGRAPH_INDENT);
            }
        }
    }

    @Override
    public void createCommentPart() {
    }

    @Override
    public void addNewComment() {
        //only one comment even if more is in the list
        commentBufferSb = new StringBuilder();
        // Each new comment replaces any unflushed buffer, so only the latest comment survives
        // until the next paragraph.
        commentBufferSb.append("Comment by Acme Chem ");
    }

    @Override
    public void addCommentText(String text) {
        commentBufferSb.append(text);
    }

    @Override
    public void addCommentItalicText(String text) {
        commentBufferSb.append('_').append(text).append('_');
    }

    @Override
    public void endComment() {
        //not implemented yet
    }

    private void addCommentToResult() {
        if(commentBufferSb != null) {
            // The comment is appended with no separator directly after the text before it.
            sb.append(commentBufferSb);
            commentBufferSb = null;
        }
    }
}
