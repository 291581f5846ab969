/*
 * Builds display text for Markush fragments and R-group labels, with HTML sub and sup markup.
 * getFragmentName tries the configured dictionaries first. It then tries an IUPAC name exported in
 * the localization's format, then a hand-built condensed formula for small unbranched chains, and
 * finally a generic bond text. The condensed formula walks from the attachment point of order 1
 * along non-terminal ligands, writing each atom with its hydrogens and its grouped terminal
 * ligands, and inserts bond symbols only where required. R-group labels come from an alias map
 * built once in the constructor, falling back to the fragment model's display name.
 */
package com.beldetia.markush.text;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.dictionary.Dictionary;
import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.beldetia.search.util.AtomTypeClassifier;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

class Markush2TextNomenclature {

    private static final String SINGLE_BOND_LABEL = "−";
    private static final String DOUBLE_BOND_LABEL = "=";
    private static final String TRIPLE_BOND_LABEL = "≡";
    /**
     * Matches one uppercase letter optionally followed by one lowercase letter; a repeated
     * terminal label that fails this match is put in parentheses before its count subscript.
     */
    private static final Pattern SIMPLE_ATOM_LABEL_PATTERN = Pattern.compile("[A-Z][a-z]?");
    /**
     * Any square bracket makes an IUPAC name complex; such a name is accepted only when IUPAC
     * names are preferred.
     */
    private static final Pattern COMPLEX_IUPAC_NAME_PATTERN = Pattern.compile("[\\[\\]]");
    /**
     * Upper bound for the atom count minus getAtomCount(1), so attachment, R-group and pseudo
     * atoms count toward it.
     */
    private static final int LINEAR_FRAGMENT_MAX_HEAVY_ATOMS = 8;
    /**
     * Key of the note shown in parentheses before a pseudo-atom symbol; it is also the only
     * property a pseudo atom may carry in a linear fragment.
     */
    private static final String HOMOLOGY_PROP_TEXTNOTE = "TEXTNOTES";

    private final FragmentDictionaryHandler dictionaryHandler;
    private final Markush2TextLocalization localization;
    private final Markush2TextOptions options;
    private final ClaimsFragmentModel fragmentModel;
    private final Map<Integer, String> rgroupAliasMap;

    Markush2TextNomenclature(Markush2TextOptions options, ClaimsFragmentModel fragmentModel) {
        // A null model is replaced by an empty one with a root claim, so the label lookups below
        // never need a null check.
        this.fragmentModel = fragmentModel != null ? fragmentModel : createEmptyFragmentModel();
        this.options = options;
        this.dictionaryHandler = new FragmentDictionaryHandler(options.getDictionaries());
        this.localization = new Markush2TextLocalization(options.getLocale());
        // Must run after fragmentModel is assigned, since it reads the substituted model when the
        // argument was null.
        this.rgroupAliasMap = FragmentModelUtils.collectRgroupAliasMap(this.fragmentModel);
    }

    /**
     * Every letter followed by digits gets the digits raised, e.g. "R12" becomes "R<sup>12</sup>".
     */
    String getRgroupDisplayLabelHtml(int rgId) {
        return getRgroupDisplayLabel(rgId).replaceAll("([A-Za-z])([0-9]+)", "$1<sup>$2</sup>");
    }

    String getRgroupDisplayLabelText(int rgId) {
        // The same rewrite in TeX notation, e.g. "R12" becomes "R^{12}". It runs after the whole
        // label is escaped, so the inserted markup itself is kept.
        return AbstractTeXDocument.escape(getRgroupDisplayLabel(rgId)).replaceAll("([A-Za-z])([0-9]+)", "$1^{$2}");
    }

    String getRgroupDisplayLabel(int rgId) {
        String alias = this.rgroupAliasMap.get(Integer.valueOf(rgId));
        // An alias from the model's alias map takes precedence over the display name.
        return alias != null ? alias : this.fragmentModel.getDisplayName(rgId);
    }

    Optional<String> getFragmentName(Molecule fragment, boolean useDictionary) {
        if (useDictionary) {
            Optional<String> name = this.dictionaryHandler.getName(fragment);
            if (name.isPresent()) {
                // A forced-image dictionary entry returns empty at once, skipping every other
                // naming route.
                return Dictionary.isForcedImageName(name.get()) ? Optional.empty() : name;
            }
        }
        boolean preferIupacNames = this.options.getPreferIupacNames();
        boolean isSmallLinearFragment = isSmallLinearFragment(fragment);
        // IUPAC is tried only for fragments with one attachment point and no other non-chemical
        // atoms. With IUPAC not preferred, it is skipped for a small linear fragment with fewer
        // than four non-terminal atoms; that fragment gets the condensed formula instead.
        if (isSimpleChemicalFragment(fragment) && (preferIupacNames || isLargeFragment(fragment) || !isSmallLinearFragment)) {
            Optional<String> iupacName = getIupacName(fragment, this.localization.getS2NFormat());
            // The name must fit the configured maximum length and, unless IUPAC names are
            // preferred, contain no brackets.
            if (iupacName.isPresent() && iupacName.get().length() <= this.options.getIupacNameMaxLength() && (preferIupacNames || isSimpleIupacName(iupacName.get()))) {
                return iupacName;
            }
        }
        if (isSmallLinearFragment) {
            return Optional.of(getLinearFragmentName(fragment));
        }
        // Two attachment points bonded directly to each other fail the linear check, so such a
        // fragment reaches this generic text.
        if (isBond(fragment)) {
            return Optional.of(this.localization.getText(Markush2TextLocalizationKey.BOND));
        }
        return Optional.empty();
    }

    private static Optional<String> getIupacName(Molecule fragment, String s2nFormat) {
        try {
            // The " group" suffix is dropped, and an export failure yields empty so the caller
            // falls through to the other routes.
            String name = MolExporter.exportToFormat(fragment, s2nFormat).replace(" group", "");
            return Optional.of(name);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private static boolean isSimpleIupacName(String name) {
        return !COMPLEX_IUPAC_NAME_PATTERN.matcher(name).find();
    }

    /**
     * Trace for an attachment point bonded to C, which carries a double-bonded O and an OH, both
     * terminal. The attachment bond gives "−" and C gives "C". The sorted labels are "O" then
     * "OH". "O" is appended. "OH" is the last single ligand and no chain atom follows, so it
     * becomes the next chain atom and is written as "OH". The result is "−COOH".
     */
    private String getLinearFragmentName(Molecule fragment) {
        // Optional.get throws if no attachment atom has order 1; the linear check only guarantees
        // one or two attachment atoms.
        MolAtom previousChainAtom = getFirstAttachmentAtom(fragment);
        // The linear check requires each attachment atom to have exactly one bond, so ligand 0 is
        // the first chain atom.
        MolAtom currentChainAtom = previousChainAtom.getLigand(0);
        StringBuilder sb = new StringBuilder();
        MolAtom nextChainAtom;
        for (; currentChainAtom != null; currentChainAtom = nextChainAtom) {
            if (isBondLabelRequired(previousChainAtom, currentChainAtom)) {
                sb.append(getBondLabel(previousChainAtom.getBondTo(currentChainAtom)));
            }
            // The bond label to a second attachment point is written before stopping. For example,
            // a CH2 linker between two attachment points yields "−CH<sub>2</sub>−".
            if (isAttachmentAtom(currentChainAtom)) {
                break;
            }
            sb.append(getAtomLabel(currentChainAtom));
            nextChainAtom = getNextChainAtom(previousChainAtom, currentChainAtom).orElse(null);
            Map<String, List<MolAtom>> labelMap = getLabelsOfTerminalLigands(previousChainAtom, currentChainAtom);
            int ligandsAdded = 0;
            for (String label : labelMap.keySet()) {
                List<MolAtom> ligands = labelMap.get(label);
                if (ligands.size() == 1) {
                    MolAtom ligand = ligands.get(0);
                    // Moving the final single terminal ligand into the chain writes it in line,
                    // with its own hydrogens, instead of as a side group.
                    boolean lastLigand = ligandsAdded == labelMap.size() - 1 && nextChainAtom == null;
                    if (lastLigand) {
                        nextChainAtom = ligand;
                    } else {
                        sb.append(AtomTypeClassifier.isChemicalAtom(ligand) ? label : "(" + label + ")");
                    }
                } else {
                    // Repeated labels are counted, e.g. three F on one carbon give
                    // "F<sub>3</sub>"; a label like "OH" becomes "(OH)<sub>2</sub>".
                    String atomLabel = isSimpleAtomLabel(label) ? label : "(" + label + ")";
                    sb.append(String.format("%s<sub>%d</sub>", atomLabel, Integer.valueOf(ligands.size())));
                }
                ligandsAdded++;
            }
            previousChainAtom = currentChainAtom;
        }
        return sb.toString();
    }

    private static MolAtom getFirstAttachmentAtom(Molecule fragment) {
        return fragment.atoms().stream()
                .filter(atom -> isAttachmentAtom(atom) && atom.getRgroupAttachmentPointOrder() == 1)
                .findFirst().get();
    }

    private static Optional<MolAtom> getNextChainAtom(MolAtom previousChainAtom, MolAtom currentChainAtom) {
        return currentChainAtom.ligands().stream()
                .filter(atom -> atom != previousChainAtom)
                .filter(atom -> !isTerminalLigand(atom))
                .findFirst();
    }

    /**
     * A bond symbol is always written next to an attachment or pseudo atom, but next to an R-group
     * atom only when the bond is double or triple.
     */
    private static boolean isBondLabelRequired(MolAtom atom1, MolAtom atom2) {
        String bondLabel = getBondLabel(atom1.getBondTo(atom2));
        return isBondLabelRequired(atom1) || isBondLabelRequired(atom2)
                || (isNonSingleBondLabelRequired(atom1) && !SINGLE_BOND_LABEL.equals(bondLabel))
                || (isNonSingleBondLabelRequired(atom2) && !SINGLE_BOND_LABEL.equals(bondLabel));
    }

    private static boolean isBondLabelRequired(MolAtom atom) {
        return isAttachmentAtom(atom) || isPseudoAtom(atom);
    }

    private static boolean isNonSingleBondLabelRequired(MolAtom atom) {
        return isRgroupAtom(atom);
    }

    /**
     * Plain hydrogens are left out because getAtomLabel already counts them. The TreeMap gives a
     * fixed alphabetical order and merges equal labels into one list.
     */
    private Map<String, List<MolAtom>> getLabelsOfTerminalLigands(MolAtom previousChainAtom, MolAtom currentChainAtom) {
        return currentChainAtom.ligands().stream()
                .filter(atom -> atom != previousChainAtom)
                .filter(Markush2TextNomenclature::isTerminalLigand)
                .filter(atom -> !atom.isPlainHydrogen())
                .collect(Collectors.groupingBy(this::getLabelOfTerminalLigand, TreeMap::new, Collectors.toList()));
    }

    private String getLabelOfTerminalLigand(MolAtom atom) {
        String atomLabel = getAtomLabel(atom);
        String bondLabel = getBondLabel(atom.getBond(0));
        // Chemical atoms never get a bond prefix; a non-chemical terminal atom on a double or
        // triple bond is prefixed with "=" or "≡".
        return AtomTypeClassifier.isChemicalAtom(atom) || SINGLE_BOND_LABEL.equals(bondLabel)
                ? atomLabel
                : bondLabel + atomLabel;
    }

    private String getAtomLabel(MolAtom atom) {
        if (isRgroupAtom(atom)) {
            return getRgroupDisplayLabelHtml(atom.getRgroup());
        }
        StringBuilder sb = new StringBuilder();
        if (isPseudoAtom(atom)) {
            Object textNote = atom.getProperty(HOMOLOGY_PROP_TEXTNOTE);
            if (textNote != null) {
                sb.append("(");
                // The range rewrite must run first; otherwise "C1-6" would become
                // "C<sub>1</sub>-6" instead of "C<sub>1−6</sub>".
                sb.append(textNote.toString()
                        .replaceAll("([A-Za-z])([0-9]+)-([0-9]+)", "$1<sub>$2−$3</sub>") // pseudoatom range notation, e.g. Cn-m
                        .replaceAll("([A-Za-z])([0-9]+)", "$1<sub>$2</sub>")); // pseudoatom `n`-suffix notation, e.g. En
                sb.append(this.localization.getText(Markush2TextLocalizationKey.SPACE));
                sb.append(this.localization.getPseudoAtomSymbol(atom.getSymbol()));
                sb.append(")");
            } else {
                sb.append(this.localization.getPseudoAtomSymbol(atom.getSymbol()));
            }
        } else if (atom.getAtno() == 1) {
            sb.append(getHydrogenSymbol(atom));
        } else {
            sb.append(atom.getSymbol());
            int hCount = getPlainHydrogenCount(atom);
            if (hCount == 1) {
                sb.append("H");
            } else if (hCount > 1) {
                sb.append("H").append("<sub>").append(hCount).append("</sub>");
            }
        }
        return sb.toString();
    }

    private String getHydrogenSymbol(MolAtom atom) {
        // Mass numbers 0 and 1 give H, 2 gives D and 3 gives T; any other value throws.
        switch (atom.getMassno()) {
            case 0:
            case 1:
                return "H";
            case 2:
                return "D";
            case 3:
                return "T";
            default:
                throw new IllegalArgumentException(
                        String.format("Unsupported mass number for hydrogen atom: %d.", atom.getMassno()));
        }
    }

    private static int getPlainHydrogenCount(MolAtom atom) {
        return atom.getImplicitHcount() + (int) atom.ligands().stream().filter(MolAtom::isPlainHydrogen).count();
    }

    private static String getBondLabel(MolBond bond) {
        // Only types 2 and 3 get their own symbols; every other type prints as single, and the
        // linear check admits only types 1 to 3.
        int bondType = bond.getType();
        return bondType == 3 ? TRIPLE_BOND_LABEL : bondType == 2 ? DOUBLE_BOND_LABEL : SINGLE_BOND_LABEL;
    }

    // A fragment containing only a single attachment point and no other non-chemical atoms.
    private static boolean isSimpleChemicalFragment(Molecule fragment) {
        int attachmentAtomCount = MoleculeUtils.getAttachmentAtomCount(fragment);
        long nonChemicalAtomCount = fragment.atoms().stream()
                .filter(atom -> !AtomTypeClassifier.isChemicalAtom(atom))
                .count();
        return attachmentAtomCount == 1 && nonChemicalAtomCount - attachmentAtomCount == 0;
    }

    // Only counts atoms connected with a non-terminal bond to at least two atoms.
    private static boolean isLargeFragment(Molecule fragment) {
        return fragment.atoms().stream()
                .filter(atom -> !atom.isTerminalAtom())
                .count() >= 4;
    }

    private static boolean isSmallLinearFragment(Molecule fragment) {
        return getHeavyAtomCount(fragment) <= LINEAR_FRAGMENT_MAX_HEAVY_ATOMS && isLinearFragment(fragment);
    }

    private static int getHeavyAtomCount(Molecule fragment) {
        return fragment.getAtomCount() - fragment.getAtomCount(1);
    }

    /**
     * Ligands other than terminal atoms, attachment points included, are capped at two per atom,
     * which keeps the fragment an unbranched path.
     */
    private static boolean isLinearFragment(Molecule fragment) {
        int attachmentAtomCount = MoleculeUtils.getAttachmentAtomCount(fragment);
        return !containsRing(fragment) && !containsUnsupportedFeaturesForLinearFragments(fragment)
                && (attachmentAtomCount == 1 || attachmentAtomCount == 2)
                && fragment.atoms().stream().allMatch(atom -> getNonTerminalLigandCount(atom) <= 2);
    }

    private static boolean isBond(Molecule fragment) {
        return fragment.getAtomCount() == 2 && MoleculeUtils.getAttachmentAtomCount(fragment) == 2;
    }

    private static long getNonTerminalLigandCount(MolAtom atom) {
        return atom.ligands().stream().filter(ligand -> !isTerminalLigand(ligand)).count();
    }

    /**
     * Terminal atoms other than attachment points.
     */
    private static boolean isTerminalLigand(MolAtom ligand) {
        // Attachment points are excluded, so the chain walk treats them as chain atoms and can
        // stop at them.
        return ligand.isTerminalAtom() && !isAttachmentAtom(ligand);
    }

    private static boolean isAttachmentAtom(MolAtom atom) {
        return atom.getAtno() == 138;
    }

    private static boolean isPseudoAtom(MolAtom atom) {
        return atom.getAtno() == MolAtom.PSEUDO;
    }

    private static boolean isRgroupAtom(MolAtom atom) {
        return atom.getAtno() == MolAtom.RGROUP;
    }

    private static boolean containsRing(Molecule fragment) {
        // A connected tree has one bond fewer than atoms, so any extra bond closes a ring; for
        // example, six ring atoms carry six bonds.
        return fragment.getBondCount() >= fragment.getAtomCount();
    }

    /**
     * Any one rejecting feature returns true at once: an isotope on a non-hydrogen atom, a charge,
     * a badly bonded attachment point, query features, or an unsupported property. Bonds are
     * rejected for a type outside 1 to 3, any property, a query string or any flag bit in the
     * mask.
     */
    private static boolean containsUnsupportedFeaturesForLinearFragments(Molecule fragment) {
        for (MolAtom atom : fragment.atoms()) {
            if (!AtomTypeClassifier.isChemicalAtom(atom) && !isAttachmentAtom(atom) && !isRgroupAtom(atom) && !isPseudoAtom(atom)) {
                return true;
            }
            if (atom.getAtno() != 1 && atom.getMassno() != 0) {
                return true;
            }
            if (atom.getCharge() != 0) {
                return true;
            }
            if (isAttachmentAtom(atom) && (atom.getBondCount() != 1 || isAttachmentAtom(atom.getLigand(0)))) {
                return true;
            }
            if (atom.hasQProps() || atom.getValenceProp() >= 0 || !StringUtils.isBlank(atom.getQueryString())) {
                return true;
            } else if (atom.propertyCount() > 0) {
                for (String key : atom.propertyKeySet()) {
                    if (atom.getProperty(key) != null && !isSupportedAtomPropertyForLinearFragments(atom, key)) {
                        return true;
                    }
                }
            }
        }
        for (MolBond bond : fragment.bonds()) {
            if (bond.getType() != 1 && bond.getType() != 2 && bond.getType() != 3) {
                return true;
            }
            if (bond.propertyCount() > 0 || !StringUtils.isBlank(bond.getQuerystr()) || (bond.getFlags() & 3072) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSupportedAtomPropertyForLinearFragments(MolAtom atom, String key) {
        // An R-group atom may carry only its formatted-label property, and a pseudo atom only its
        // text note.
        return (isPseudoAtom(atom) && key.equals(HOMOLOGY_PROP_TEXTNOTE))
                || (isRgroupAtom(atom) && key.equals(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString()));
    }

    private static boolean isSimpleAtomLabel(String label) {
        return SIMPLE_ATOM_LABEL_PATTERN.matcher(label).matches();
    }

    private ClaimsFragmentModel createEmptyFragmentModel() {
        Molecule markush = new RgMolecule();
        ClaimsFragmentModel fragmentModel = new BasicClaimsFragmentModel(markush);
        // Ensures a root claim exists, so the model can be queried even when no model was
        // supplied.
        if (fragmentModel.hasNoClaims()) {
            fragmentModel.createRootClaim();
        }

        return fragmentModel;
    }
}
