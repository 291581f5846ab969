/*
 * Builds an HTML claim for a Markush structure: a heading, a scaffold image, and one paragraph per
 * R-group listing its fragments. The constructor builds the whole document, and getHtml and
 * getText only render it. Each fragment is named by the first method that works, in this order:
 * the dictionary, a condensed formula built by walking the chain, or an exported name. When none
 * of these gives a name, the fragment is shown as a PNG image, embedded as a base64 data URI.
 */
package com.beldetia.markush.text;

import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

public class Markush2Text {

    /**
     * Width and height in pixels for the scaffold image; fragment images use the smaller size
     * below.
     */
    private static final int IMAGE_SCAFFOLD_SIZE = 400;
    private static final int IMAGE_FRAGMENTS_SIZE = 200;

    private final FragmentModel fragmentModel;
    private final FragmentDictionary dictionary;

    private final Document claim = Jsoup.parseBodyFragment("");

    public Markush2Text(Molecule markush) throws IOException {
        this(markush, new FragmentDictionary());
    }

    /**
     * Order matters: the doctype goes before the parsed root element, and the body parts are
     * appended as heading, scaffold, then R-groups, which sets their order on the page.
     */
    public Markush2Text(Molecule markush, FragmentDictionary dictionary) throws IOException {
        this.dictionary = dictionary;

        fragmentModel = new BasicFragmentModel(markush);

        claim.child(0).before(new DocumentType("html", "", ""));
        claim.charset(StandardCharsets.UTF_8);
        claim.title("Markush Claim");
        addTitle();
        addScaffold();
        addRgroups();
    }

    public String getHtml() throws IOException {
        return claim.toString();
    }

    /**
     * Works on a clone, so the stored document is left unchanged; each paragraph gets a leading
     * newline, and each image becomes the text "<img>" because images carry no text of their own.
     */
    public String getText() throws IOException {
        Element e = claim.body().clone();
        e.getElementsByTag("p").forEach(p -> p.prependText("\n"));
        e.getElementsByTag("img").forEach(img -> img.replaceWith(new TextNode("<img>")));
        return e.wholeText();
    }

    private void addTitle() {
        claim.body().appendElement("h1").text("Markush Claim");
    }

    private void addScaffold() throws IOException {
        claim.body().appendElement("p")
                .appendChild(getMoleculeImg(fragmentModel.getScaffold(), IMAGE_SCAFFOLD_SIZE));
    }

    /**
     * Each R-group yields a sentence such as "R1 is selected from the group consisting of A, B,
     * C." with commas only between fragments.
     */
    private void addRgroups() throws IOException {
        for (int rGroupId : fragmentModel.getRGroupIdList()) {
            Element rgroup = claim.body().appendElement("p");
            rgroup.appendText(FragmentModelUtils.getRgroupDisplayLabel(fragmentModel, rGroupId)
                    + " is selected from the group consisting of ");
            int count = fragmentModel.getFragmentCount(rGroupId);
            for (int j = 0; j < count; j++) {
                rgroup.appendChild(getFragmentName(fragmentModel.getFragments(rGroupId).get(j)));
                if (j < count - 1) {
                    rgroup.appendText(", ");
                }
            }
            rgroup.appendText(".");
        }
    }

    /**
     * Tries the ways of naming in order of preference, and each failure falls through to the next
     * way or to an image.
     */
    private Element getFragmentName(Molecule fragment) throws IOException {
        String name = dictionary.getName(fragment);
        if (name != null) {
            return new Element("span").append(name);
        }

        if (isSmallFragment(fragment)) {
            return getSimpleFragmentName(fragment);
        }

        // For an R-group or pseudo atom with no rings, a branch point makes getPartialName throw
        // IllegalArgumentException, and the fragment is then shown as an image; a fragment with
        // rings goes straight to an image.
        if (containsRAtomOrHomology(fragment)) {
            if (fragment.getCSSR().length == 0) {
                // Simple names are only built for acyclic, unbranched fragments
                try {
                    return getSimpleFragmentName(fragment);
                } catch (IllegalArgumentException e) {
                    return getFragmentImg(fragment);
                }
            }
            return getFragmentImg(fragment);
        }

        // Strips " group" from the exported name, so "methyl group" becomes "methyl", and prints
        // the name to standard output.
        try {
            String text = MolExporter.exportToFormat(fragment, "name")
                    .replace(" group", "");
            System.out.println(text);
            return new Element("span").text(text);
        } catch (IOException e) {
            return getFragmentImg(fragment);
        }
    }

    private boolean containsRAtomOrHomology(Molecule fragment) {
        return MoleculeUtils.containsAtom(fragment, MolAtom.RGROUP)
                || MoleculeUtils.containsAtom(fragment, MolAtom.PSEUDO);
    }

    /**
     * A fragment counts as small when at most two of its atoms are not terminal.
     */
    private boolean isSmallFragment(Molecule fragment) {
        return fragment.atoms().stream()
                .filter(atom -> !atom.isTerminalAtom())
                .count() <= 2;
    }

    /**
     * The attachment atom is passed as the previous atom, so the walk goes outward along the first
     * ligand and never back.
     */
    private Element getSimpleFragmentName(Molecule fragment) throws IOException {
        MolAtom attachmentPoint = MoleculeUtils.collectAttachmentAtoms(fragment).get(0);
        MolAtom previousAtom = attachmentPoint;
        MolAtom centralAtom = attachmentPoint.getLigand(0);
        return getPartialName(previousAtom, centralAtom);
    }

    /**
     * Writes the central atom, then its terminal neighbours grouped by label, then R-group labels,
     * then recurses into the single non-terminal neighbour with the central atom as the new
     * previous atom.
     */
    private Element getPartialName(MolAtom previousAtom, MolAtom centralAtom) {
        Element e = new Element("span");
        e.appendChild(getAtomName(centralAtom));

        // Labels are kept in alphabetical order.
        Map<String, Integer> labels = new TreeMap<>();
        List<MolAtom> nonTerminalAtoms = new ArrayList<>();
        List<String> rgroupLabels = new ArrayList<>();

        for (MolAtom atom : centralAtom.ligands()) {
            if (atom.equals(previousAtom)) {
                continue;
            }

            if (atom.getAtno() == 138) {
                // Atoms of type 138 are skipped
                continue;
            }

            // An atom with more than one ligand carries the chain on; if there are two or more of
            // them, the chain branches.
            if (atom.ligands().size() > 1) {
                nonTerminalAtoms.add(atom);
            } else {
                if (atom.getAtno() == MolAtom.RGROUP) {
                    rgroupLabels.add(getAtomName(atom).text());
                } else {
                    String label = getAtomName(atom).text();
                    // Counts repeated terminal labels, e.g. a carbon with three F neighbours gives
                    // {F=3}, which is written as C, F, subscript 3.
                    if (labels.containsKey(label)) {
                        labels.put(label, labels.get(label) + 1);
                    } else {
                        labels.put(label, 1);
                    }
                }
            }
        }

        // Labels shorter than three characters are written bare with a count subscript, e.g. two
        // Cl become "Cl" followed by subscript 2.
        for (Map.Entry<String, Integer> label : labels.entrySet()) {
            if (label.getKey().length() < 3) {
                if (label.getValue().equals(1)) {
                    e.appendText(label.getKey());
                } else {
                    e.appendText(label.getKey());
                    e.appendElement("sub").text(String.valueOf(label.getValue()));
                }
            }
        }

        // Longer labels are parenthesised when repeated, e.g. two "CH3" become "(CH3)" followed by
        // subscript 2.
        for (Map.Entry<String, Integer> label : labels.entrySet()) {
            if (label.getKey().length() >= 3) {
                if (label.getValue().equals(1)) {
                    e.appendText(label.getKey());
                } else {
                    e.appendText("(" + label.getKey() + ")");
                    e.appendElement("sub").text(String.valueOf(label.getValue()));
                }
            }
        }

        for (String rgroupLabel : rgroupLabels) {
            e.appendText(rgroupLabel);
        }

        if (nonTerminalAtoms.size() == 1) {
            e.appendChild(getPartialName(centralAtom, nonTerminalAtoms.get(0)));
        } else if (nonTerminalAtoms.size() > 1) {
            throw new IllegalArgumentException("");
        }

        return e;
    }

    /**
     * An R atom shows its display label; any other atom shows its symbol plus the sum of implicit
     * and explicit hydrogens, e.g. a carbon with three gives "C", "H", subscript "3", whose text
     * is "CH3".
     */
    private Element getAtomName(MolAtom atom) {
        Element e = new Element("span");
        if (atom.getAtno() == MolAtom.RGROUP) {
            e.appendText(FragmentModelUtils.getRgroupDisplayLabel(fragmentModel, atom.getRgroup()));
            return e;
        }

        e.appendText(atom.getSymbol());
        int hCount = (atom.getImplicitHcount() + atom.getExplicitHcount());
        if (hCount > 1) {
            e.appendText("H");
            e.appendElement("sub").text(String.valueOf(hCount));
        } else if (hCount == 1) {
            e.appendText("H");
        }

        // A TEXTNOTES property, if present, is put in parentheses in front of the atom text.
        Object textNote = atom.getProperty("TEXTNOTES");
        if (textNote != null) {
            e.prependText("(" + textNote + ")");
        }

        return e;
    }

    private Element getFragmentImg(Molecule fragment) throws IOException {
        return getMoleculeImg(fragment, IMAGE_FRAGMENTS_SIZE);
    }

    /**
     * The format gives both width and height as size, e.g. 400 yields "png:w400,h400,..."; the
     * export is made from a clone of the molecule.
     */
    private Element getMoleculeImg(Molecule mol, int size) throws IOException {
        String format = String.format("png:w%d,h%d,atsiz0.5,wireThickness0.08", size, size);
        byte[] imgData = MolExporter.exportToBinFormat(mol.clone(), format);
        return new Element("img")
                .attr("alt", "Embedded Image")
                .attr("src", "data:image/png;base64," + Base64.getEncoder().encodeToString(imgData));
    }
}
