/*
 * Builds a Word .docx document with Apache POI from the handler calls, made one at a time: titles,
 * paragraphs, numbered lists, text runs, molecule images and review comments. Most calls write
 * into the paragraph held in par, so a paragraph or list paragraph must be created before any
 * text, image or comment call. All lists share one numbering part, which is created on first use,
 * and each list gets a fresh abstract numbering id. Comment calls need createCommentPart first.
 * Each addNewComment opens a range on the current paragraph, and endComment closes it. The comment
 * bodies live in a separate comments part that is written out when the document is serialized.
 */
package com.beldetia.markush.text;

import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.VerticalAlign;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComments;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CommentsDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

class Markush2TextDocxHandler implements Markush2TextDocumentHandler {

    /**
     * Word measures page geometry, spacing and indents in twentieths of a point, so a point value
     * times 20 gives the value POI expects. For example, a 72 pt margin becomes 1440.
     */
    private static final int PT_PER_INCH = 72;
    private static final int POI_UNIT_PER_PT = 20;

    /**
     * Display sizes in points are 216, 108 and 144. At 300 dpi they render at 900, 450 and 600
     * pixels (see addMoleculeImage).
     */
    private static final int IMAGE_SCAFFOLD_SIZE_PT = 3 * PT_PER_INCH;
    private static final int IMAGE_FRAGMENT_SIZE_PT = (int) (1.5 * PT_PER_INCH);
    private static final int IMAGE_EXAMPLE_SIZE_PT = 2 * PT_PER_INCH;
    private static final int IMAGE_RESOLUTION_DPI = 300;

    private static final int MARGIN_PT = PT_PER_INCH;
    private static final int PAGE_WIDTH_PT = 595;
    private static final int PAGE_HEIGHT_PT = 842;
    private static final int FONT_SIZE_PT = 12;
    private static final int SPACING_AFTER_PARAGRAPH_PT = 12;
    private static final int TITLE_FONT_SIZE_PT = 18;
    private static final int TITLE_SPACING_AFTER_PARAGRAPH_PT = 24;
    private static final int SECTION_TITLE_FONT_SIZE_PT = 16;
    private static final int SECTION_TITLE_SPACING_AFTER_PARAGRAPH_PT = 16;
    private static final int EXAMPLE_SPACING_AFTER_PARAGRAPH_PT = 24;
    private static final int LIST_LEFT_INDENT_PT = 36;
    private static final int LIST_HANGING_INDENT_PT = 18;

    private final XWPFDocument doc;
    /**
     * Stays null until the first list is created; getNumbering creates it then.
     */
    private XWPFNumbering numbering;
    /**
     * Counts the lists created so far, so each list gets its own abstract numbering id starting at
     * 0.
     */
    private int nextFreeAbstractNumId = 0;

    /**
     * The paragraph that receives runs, images and comment ranges. Each title, paragraph or list
     * paragraph call replaces it.
     */
    private XWPFParagraph par;
    /**
     * Set by createList and cleared by every top-level paragraph. createListItem and
     * createListParagraph use it, so they must follow a createList with no top-level paragraph in
     * between.
     */
    private DocxList currentList = null;

    private MyXWPFCommentsDocument myXWPFCommentsDocument = null;
    /**
     * Stays null until createCommentPart succeeds, then counts from 0. endComment advances it.
     */
    private Integer nextFreeCommentId = null;
    /**
     * The paragraph inside the comment that is currently open. It is null between endComment and
     * the next addNewComment.
     */
    private CTP ctp; // comment paragraph

    Markush2TextDocxHandler() {
        this.doc = new XWPFDocument();

        // Section properties set the page layout: each margin is 1440 units and the page is 11900
        // by 16840 units (595 × 20 and 842 × 20).
        CTSectPr sectPr = doc.getDocument().getBody().addNewSectPr();
        CTPageMar margins = sectPr.addNewPgMar();
        margins.setLeft(BigInteger.valueOf(MARGIN_PT * POI_UNIT_PER_PT));
        margins.setTop(BigInteger.valueOf(MARGIN_PT * POI_UNIT_PER_PT));
        margins.setRight(BigInteger.valueOf(MARGIN_PT * POI_UNIT_PER_PT));
        margins.setBottom(BigInteger.valueOf(MARGIN_PT * POI_UNIT_PER_PT));
        CTPageSz pageSize = sectPr.addNewPgSz();
        pageSize.setW(BigInteger.valueOf(PAGE_WIDTH_PT * POI_UNIT_PER_PT));
        pageSize.setH(BigInteger.valueOf(PAGE_HEIGHT_PT * POI_UNIT_PER_PT));
        JcoDocumentHandler.signAsJcoDocument(doc);
    }

    @Override
    public void setProperties(String title) {
        // This sets the title in the package's core metadata, not visible text.
        this.doc.getProperties().getCoreProperties().setTitle(title);
    }

    @Override
    public void addTitle(String title) {
        // The title paragraph is centered, 18 pt bold, with 480 units of spacing after it.
        createTopLevelParagraph(TITLE_SPACING_AFTER_PARAGRAPH_PT * POI_UNIT_PER_PT);
        par.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun run = par.createRun();
        run.setFontSize(TITLE_FONT_SIZE_PT);
        run.setBold(true);
        run.setText(title);
    }

    @Override
    public void addSectionTitle(String title) {
        createTopLevelParagraph(SECTION_TITLE_SPACING_AFTER_PARAGRAPH_PT * POI_UNIT_PER_PT);
        XWPFRun run = par.createRun();
        run.setFontSize(SECTION_TITLE_FONT_SIZE_PT);
        run.setBold(true);
        run.setText(title);
    }

    @Override
    public void createParagraph() {
        createTopLevelParagraph(SPACING_AFTER_PARAGRAPH_PT * POI_UNIT_PER_PT);
    }

    /**
     * Clearing currentList ends any open list, so later list calls need a new createList.
     */
    private void createTopLevelParagraph(int spacingAfter) {
        par = doc.createParagraph();
        par.setSpacingAfter(spacingAfter);

        currentList = null;
    }

    @Override
    public void createList() {
        // Each list gets its own abstract numbering, so numbering starts again at 1 for every
        // list. The counter is advanced only after it has been used as this list's id.
        currentList = new DocxList(getNumbering(), nextFreeAbstractNumId);
        nextFreeAbstractNumId++;
    }

    @Override
    public void createListItem() {
        currentList.createListItem();
    }

    @Override
    public void createListParagraph() {
        // Unlike a top-level paragraph, this keeps currentList. DocxList decides whether the
        // paragraph carries the item number.
        par = doc.createParagraph();
        par.setSpacingAfter(SPACING_AFTER_PARAGRAPH_PT * POI_UNIT_PER_PT);
        currentList.configureListParagraph(par);
    }

    /**
     * All plain text runs go through here, so they get an explicit 12 pt size.
     */
    private XWPFRun createRun() {
        XWPFRun run = par.createRun();
        run.setFontSize(FONT_SIZE_PT);
        return run;
    }

    @Override
    public void addLineBreak() {
        createRun().addBreak();
    }

    @Override
    public void addText(String text) {
        createRun().setText(text);
    }

    @Override
    public void addBoldText(String text) {
        XWPFRun run = createRun();
        run.setBold(true);
        run.setText(text);
    }

    @Override
    public void addItalicText(String text) {
        XWPFRun run = createRun();
        run.setItalic(true);
        run.setText(text);
    }

    @Override
    public void addHtmlText(String htmlText) {
        // Only <sub> and <sup> are recognized; any other markup is written as literal text. Trace
        // for "H<sub>2</sub>O": the first pass gives end 1 and writes "H". It finds "</sub>" at 7,
        // writes "2" (chars 6–7) as a subscript run and moves pos to 13. The next pass finds
        // neither tag, writes "O" and stops.
        int pos = 0;
        while (pos < htmlText.length()) {
            int p1 = find(htmlText, "<sub>", pos);
            int p2 = find(htmlText, "<sup>", pos);
            final int end = Math.min(p1, p2);

            createRun().setText(htmlText.substring(pos, end));
            // With neither tag left, the rest of the text has just been written, and moving pos to
            // the end stops the loop.
            if (p1 >= htmlText.length() && p2 >= htmlText.length()) {
                pos = end;
                continue;
            }
            String closingTag = p1 < p2 ? "</sub>" : "</sup>";
            int closingTagPos = find(htmlText, closingTag, end);

            XWPFRun run = createRun();
            run.setSubscript(p1 < p2 ? VerticalAlign.SUBSCRIPT : VerticalAlign.SUPERSCRIPT);
            // "<sub>".length() serves both cases, because "<sub>" and "<sup>" are both 5
            // characters long.
            run.setText(htmlText.substring(end + "<sub>".length(), closingTagPos));
            pos = closingTagPos + closingTag.length();
        }
    }

    /**
     * Returns the text length instead of -1, so a missing match sorts after any real position in
     * Math.min.
     */
    private static int find(String text, String pattern, int fromIndex) {
        int index = text.indexOf(pattern, fromIndex);
        return index >= 0 ? index : text.length();
    }

    @Override
    public void addScaffoldImage(Molecule scaffold) {
        addMoleculeImage(scaffold, IMAGE_SCAFFOLD_SIZE_PT);
    }

    @Override
    public void addFragmentImage(Molecule fragment) {
        addMoleculeImage(fragment, IMAGE_FRAGMENT_SIZE_PT);
    }

    @Override
    public void addExampleImage(Molecule example) {
        // Raises the current paragraph's spacing after to 480 units, overriding the value set when
        // the paragraph was created.
        par.setSpacingAfter(EXAMPLE_SPACING_AFTER_PARAGRAPH_PT * POI_UNIT_PER_PT);
        addMoleculeImage(example, IMAGE_EXAMPLE_SIZE_PT);
    }

    private void addMoleculeImage(Molecule mol, int sizeInPt) {
        // Converts points to pixels at 300 dpi. For example, 216 pt × 300 / 72 = 900 px; 108 pt
        // gives 450 px.
        int size = (sizeInPt * IMAGE_RESOLUTION_DPI) / PT_PER_INCH;
        String format = String.format("png:w%d,h%d,mono,atsiz0.5,wireThickness0.08", size, size);
        // The pixel size sets the bitmap resolution, while sizeInPt sets the size shown on the
        // page.
        JcoDocumentHandler.addMoleculeImage(par, mol, format, sizeInPt);
    }

    @Override
    public void write(OutputStream output) throws IOException {
        doc.write(output);
    }

    @Override
    public String getContent() throws IOException {
        // Serializes the whole package in memory. Writing also commits the comments part. The zip
        // bytes are kept one char per byte, so getBytes(ISO_8859_1) gives the document back.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        doc.write(baos);
        return baos.toString(StandardCharsets.ISO_8859_1.name());
    }

    private XWPFNumbering getNumbering() {
        if (numbering == null) {
            numbering = doc.createNumbering();
        }
        return numbering;
    }

    /**
     * Creates the /word/comments.xml part with the comments content type and wraps it. It then
     * links the part to the main document with the comment relation.
     */
    @Override
    public void createCommentPart() {
        try {
            OPCPackage oPCPackage = doc.getPackage();
            PackagePartName partName = PackagingURIHelper.createPartName("/word/comments.xml");
            PackagePart part = oPCPackage.createPart(partName,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml");
            MyXWPFCommentsDocument commentsDocument = new MyXWPFCommentsDocument(part);
            doc.addRelation(null, XWPFRelation.COMMENT, commentsDocument);
            myXWPFCommentsDocument = commentsDocument;
            nextFreeCommentId = 0;
        } catch (InvalidFormatException e) {
            // ignored, the comment part stays absent
        }
    }

    @Override
    public void addNewComment() {
        // The id is advanced only in endComment, so each addNewComment must be closed by
        // endComment before the next one, or both comments share one id.
        BigInteger commentId = BigInteger.valueOf(nextFreeCommentId);
        CTComments comments = myXWPFCommentsDocument.getComments();

        CTComment ctComment = comments.addNewComment();
        ctComment.setAuthor("Acme Labs");
        ctComment.setInitials("AL");
        // A GregorianCalendar built this way holds the current date and time.
        ctComment.setDate(new GregorianCalendar(Locale.US));
        ctComment.setId(commentId);
        // addCommentText and addCommentItalicText append runs to this paragraph until endComment.
        ctp = ctComment.addNewP();

        // add comment to paragraph
        par.getCTP().addNewCommentRangeStart().setId(commentId);
    }

    @Override
    public void addCommentText(String text) {
        ctp.addNewR().addNewT().setStringValue(text);
    }

    @Override
    public void addCommentItalicText(String text) {
        CTR ctr = ctp.addNewR();
        // An empty <w:i/> element in the run properties makes the run italic.
        ctr.addNewRPr().addNewI();
        ctr.addNewT().setStringValue(text);
    }

    @Override
    public void endComment() {
        // add comment to paragraph
        BigInteger commentId = BigInteger.valueOf(nextFreeCommentId);
        // The range end closes what addNewComment opened. The run with a commentReference that
        // follows anchors the comment mark in the text.
        par.getCTP().addNewCommentRangeEnd().setId(commentId);
        par.getCTP().addNewR().addNewCommentReference().setId(commentId);

        nextFreeCommentId++;
        ctp = null;
    }

    /**
     * Keeps one decimal numbering at level 0. Only the first paragraph of each item carries a
     * number. Later paragraphs in the same item are indented to line up with the item text.
     */
    private static class DocxList {
        private final BigInteger numId;
        private boolean firstParagraphInListItem;

        DocxList(XWPFNumbering numbering, int abstractNumId) {
            CTAbstractNum ctAbstractNum = CTAbstractNum.Factory.newInstance();
            ctAbstractNum.setAbstractNumId(BigInteger.valueOf(abstractNumId));
            CTLvl ctLevel = ctAbstractNum.addNewLvl();
            configureLevel(ctLevel);
            // addAbstractNum returns the id that was registered. addNum then creates the concrete
            // numbering instance that paragraphs refer to through numId.
            BigInteger abstractNumID = numbering.addAbstractNum(new XWPFAbstractNum(ctAbstractNum));
            this.numId = numbering.addNum(abstractNumID);
        }

        private void configureLevel(CTLvl ctLevel) {
            ctLevel.addNewNumFmt().setVal(STNumberFormat.DECIMAL);
            // "%1." shows the level-1 counter followed by a period, so items read "1.", "2.", and
            // so on.
            ctLevel.addNewLvlText().setVal("%1.");
            ctLevel.addNewStart().setVal(BigInteger.valueOf(1));
            CTPPrGeneral ppr = ctLevel.addNewPPr();
            CTInd ind = ppr.addNewInd();
            // A left indent of 720 with a hanging indent of 360 starts the number at 360 and the
            // text at 720.
            ind.setLeft(BigInteger.valueOf(LIST_LEFT_INDENT_PT * POI_UNIT_PER_PT));
            ind.setHanging(BigInteger.valueOf(LIST_HANGING_INDENT_PT * POI_UNIT_PER_PT));
        }

        void createListItem() {
            this.firstParagraphInListItem = true;
        }

        void configureListParagraph(XWPFParagraph par) {
            if (firstParagraphInListItem) {
                firstParagraphInListItem = false;
                par.setNumID(numId);
                // Reads the pPr and numPr that setNumID filled in, and pins the paragraph to level
                // 0.
                par.getCTP().getPPr().getNumPr().addNewIlvl().setVal(BigInteger.ZERO);
            } else {
                // Continuation paragraphs get no number, only the 720 left indent, so they line up
                // with the item text.
                par.setIndentationLeft(LIST_LEFT_INDENT_PT * POI_UNIT_PER_PT);
            }
        }
    }

    /**
     * Comments part that keeps its own CTComments and writes it to the package part on commit.
     */
    private static class MyXWPFCommentsDocument extends POIXMLDocumentPart {
        private final CTComments comments;

        private MyXWPFCommentsDocument(PackagePart part) {
            super(part);
            this.comments = CommentsDocument.Factory.newInstance().addNewComments();
        }

        private CTComments getComments() {
            return comments;
        }

        /**
         * POI calls commit when the document is written.
         */
        @Override
        protected void commit() throws IOException {
            XmlOptions xmlOptions = new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
            // Without a synthetic root element, saving a CTComments would not produce a document
            // with a w:comments root.
            xmlOptions.setSaveSyntheticDocumentElement(new QName(
                    CTComments.type.getName().getNamespaceURI(), "comments"));
            PackagePart part = getPackagePart();
            OutputStream out = part.getOutputStream();
            comments.save(out, xmlOptions);
            out.close();
        }
    }
}
