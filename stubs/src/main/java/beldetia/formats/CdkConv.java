// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

import java.io.*;
import java.util.*;
import java.util.regex.*;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.*;
import org.openscience.cdk.io.*;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.isomorphism.matchers.*;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.*;
import beldetia.struc.*;

/** Conversion between the stand-in's model and CDK: SMILES, CXSMILES, SMARTS and MDL. */
final class CdkConv {
    static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    private static final Pattern AP = Pattern.compile("_AP(\\d+)");
    private static final Pattern RATOM = Pattern.compile("_?R(\\d*)#?");
    private static final Pattern SMARTS_ONLY = Pattern.compile("\\[#|[&~,!;]");
    private static final int ANY = 131, ATTACH = 138, NOT_LIST = 129;

    private CdkConv() {
    }

    // ---------------------------------------------------------------- reading

    /** (CX)SMILES with an optional name after it; text with SMARTS-only syntax is read as (CX)SMARTS. */
    static Molecule readSmiles(String text) throws MolFormatException {
        String s = text.trim();
        if (SMARTS_ONLY.matcher(s.split("\\s", 2)[0]).find()) {
            return readSmarts(s);
        }
        SmilesParser parser = new SmilesParser(BUILDER);
        try {
            return fromCdk(parser.parseSmiles(s));
        } catch (InvalidSmilesException e) {
            // Structures that cannot be kekulized keep aromatic bonds.
            parser.kekulise(false);
            try {
                return fromCdk(parser.parseSmiles(s));
            } catch (InvalidSmilesException e2) {
                try {
                    return readSmarts(s);
                } catch (MolFormatException e3) {
                    throw new MolFormatException(e.getMessage(), e);
                }
            }
        }
    }

    /** (CX)SMARTS: element, charge, isotope, lists, any atoms and query bonds; the CX layer gives atom labels. */
    static Molecule readSmarts(String text) throws MolFormatException {
        QueryAtomContainer q = new QueryAtomContainer(BUILDER);
        if (!Smarts.parse(q, text.trim())) {
            throw new MolFormatException(Smarts.getLastErrorMesg());
        }
        String title = q.getTitle() == null ? "" : q.getTitle().trim();
        String[] labels = {};
        if (title.startsWith("|") && title.indexOf('|', 1) > 0) {
            Matcher m = Pattern.compile("\\$([^$]*)\\$").matcher(title.substring(1, title.indexOf('|', 1)));
            labels = m.find() ? m.group(1).split(";", -1) : labels;
            title = title.substring(title.indexOf('|', 1) + 1).trim();
        }
        Molecule mol = new Molecule();
        for (int i = 0; i < q.getAtomCount(); i++) {
            String label = i < labels.length ? labels[i] : "";
            mol.add(label.isEmpty() ? atomFromExpr(((QueryAtom) q.getAtom(i)).getExpression())
                    : atomFromCdk(BUILDER.newInstance(IPseudoAtom.class, label)));
        }
        for (IBond b : q.bonds()) {
            Set<Integer> orders = new TreeSet<>();
            leaves(((QueryBond) b).getExpression(), orders, (e, set) -> set.add(
                    e.type() == Expr.Type.IS_AROMATIC ? 4 : e.type() == Expr.Type.SINGLE_OR_DOUBLE ? 5
                    : e.type() == Expr.Type.SINGLE_OR_AROMATIC ? 6 : e.type() == Expr.Type.DOUBLE_OR_AROMATIC ? 7
                    : e.type() == Expr.Type.ORDER || e.type() == Expr.Type.ALIPHATIC_ORDER ? e.value() : 0));
            String key = orders.toString();
            int type = orders.size() == 1 ? orders.iterator().next() : key.equals("[1, 2]") ? 5
                    : key.equals("[1, 4]") ? 6 : key.equals("[2, 4]") ? 7 : 0;
            mol.add(new MolBond(mol.getAtom(q.indexOf(b.getBegin())), mol.getAtom(q.indexOf(b.getEnd())), type));
        }
        if (!title.isEmpty()) {
            mol.setName(title);
        }
        return mol;
    }

    private static MolAtom atomFromExpr(Expr expr) {
        boolean not = expr.type() == Expr.Type.NOT;
        Expr e = not ? expr.left() : expr;
        if (e.type() == Expr.Type.OR) {
            List<Integer> list = new ArrayList<>();
            leaves(e, list, (leaf, l) -> l.add(leaf.value()));
            MolAtom atom = new MolAtom(not ? NOT_LIST : MolAtom.LIST);
            atom.setList(list.stream().mapToInt(Integer::intValue).toArray());
            return atom;
        }
        if (not && e.type() != Expr.Type.AND) {
            MolAtom atom = new MolAtom(NOT_LIST);
            atom.setList(new int[] {e.value()});
            return atom;
        }
        Map<Expr.Type, Integer> values = new HashMap<>();
        leaves(e, values, (leaf, map) -> map.put(leaf.type() == Expr.Type.ALIPHATIC_ELEMENT
                || leaf.type() == Expr.Type.AROMATIC_ELEMENT ? Expr.Type.ELEMENT : leaf.type(), leaf.value()));
        Integer atno = values.get(Expr.Type.ELEMENT);
        MolAtom atom = new MolAtom(atno == null || atno == 0 ? ANY : atno);
        atom.setCharge(values.getOrDefault(Expr.Type.FORMAL_CHARGE, 0));
        atom.setMassno(values.getOrDefault(Expr.Type.ISOTOPE, 0));
        return atom;
    }

    /** Visits the leaves below AND/OR nodes. */
    private static <T> void leaves(Expr e, T acc, java.util.function.BiConsumer<Expr, T> visit) {
        if (e.type() == Expr.Type.AND || e.type() == Expr.Type.OR) {
            leaves(e.left(), acc, visit);
            leaves(e.right(), acc, visit);
        } else {
            visit.accept(e, acc);
        }
    }

    static Molecule readMdl(String text) throws MolFormatException {
        try (ISimpleChemObjectReader reader = text.contains("V3000")
                ? new MDLV3000Reader(new StringReader(text)) : new MDLV2000Reader(new StringReader(text))) {
            return fromCdk(reader.read(BUILDER.newAtomContainer()));
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /** The records of an SDF text, each parsed when reached. */
    static Iterator<Molecule> readSdf(String text) {
        IteratingSDFReader reader = new IteratingSDFReader(new StringReader(text), BUILDER, true);
        return new Iterator<Molecule>() {
            public boolean hasNext() {
                return reader.hasNext();
            }

            public Molecule next() {
                return fromCdk(reader.next());
            }
        };
    }

    static Molecule fromCdk(IAtomContainer c) {
        Molecule mol = new Molecule();
        Map<IAtom, MolAtom> atoms = new HashMap<>();
        int dim = 0;
        for (IAtom a : c.atoms()) {
            MolAtom atom = atomFromCdk(a);
            if (a.getPoint3d() != null) {
                atom.setXYZ(a.getPoint3d().x, a.getPoint3d().y, a.getPoint3d().z);
                dim = 3;
            } else if (a.getPoint2d() != null) {
                atom.setXYZ(a.getPoint2d().x, a.getPoint2d().y, 0);
                dim = Math.max(dim, 2);
            }
            mol.add(atom);
            atoms.put(a, atom);
        }
        for (IBond b : c.bonds()) {
            int type = b.isAromatic() && (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) ? MolBond.AROMATIC
                    : b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 0 : b.getOrder().numeric();
            int stereo = b.getStereo() == IBond.Stereo.UP ? 16 : b.getStereo() == IBond.Stereo.DOWN ? 32
                    : b.getStereo() == IBond.Stereo.UP_OR_DOWN ? 48 : 0;
            mol.add(new MolBond(atoms.get(b.getBegin()), atoms.get(b.getEnd()), type | stereo));
        }
        // Hydrogens stay computed by the model unless the input says otherwise (e.g. [CH2], [nH]).
        for (IAtom a : c.atoms()) {
            MolAtom atom = atoms.get(a);
            Integer h = a.getImplicitHydrogenCount();
            if (h != null && atom.getAtno() <= 118 && h != atom.getImplicitHcount()) {
                atom.setImplicitHcount(h);
            }
        }
        mol.setDim(dim);
        if (c.getTitle() != null && !c.getTitle().isEmpty()) {
            mol.setName(c.getTitle());
        }
        for (Map.Entry<Object, Object> e : c.getProperties().entrySet()) {
            if (e.getKey() instanceof String && !((String) e.getKey()).startsWith("cdk:") && e.getValue() != null) {
                mol.setProperty((String) e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return mol;
    }

    private static MolAtom atomFromCdk(IAtom a) {
        Integer atno = a.getAtomicNumber();
        if (!(a instanceof IPseudoAtom) && atno != null && atno > 0) {
            MolAtom atom = new MolAtom(atno);
            atom.setCharge(a.getFormalCharge() == null ? 0 : a.getFormalCharge());
            atom.setMassno(a.getMassNumber() == null ? 0 : a.getMassNumber());
            return atom;
        }
        String label = a instanceof IPseudoAtom ? ((IPseudoAtom) a).getLabel() : null;
        int apNum = a instanceof IPseudoAtom ? ((IPseudoAtom) a).getAttachPointNum() : 0;
        Matcher m;
        if (apNum > 0 || label != null && (m = AP.matcher(label)).matches() && (apNum = Integer.parseInt(m.group(1))) > 0) {
            MolAtom atom = new MolAtom(ATTACH);
            atom.setRgroupAttachmentPointOrder(apNum);
            return atom;
        }
        if (label == null || label.isEmpty() || label.equals("*") || label.equals("A")) {
            return new MolAtom(ANY);
        }
        if ((m = RATOM.matcher(label)).matches()) {
            MolAtom atom = new MolAtom(MolAtom.RGROUP);
            atom.setRgroup(m.group(1).isEmpty() ? 0 : Integer.parseInt(m.group(1)));
            return atom;
        }
        MolAtom atom = new MolAtom(MolAtom.PSEUDO);
        atom.setAliasstr(label.endsWith("_p") ? label.substring(0, label.length() - 2) : label);
        return atom;
    }

    // ---------------------------------------------------------------- writing

    /** The molecule as a CDK container; for an R-group structure its root. */
    static IAtomContainer toCdk(Molecule mol, boolean mdl) {
        Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        IAtomContainer c = BUILDER.newAtomContainer();
        boolean coords = m.getDim() > 0;
        for (MolAtom atom : m.atoms()) {
            IAtom a = atomToCdk(atom, mdl);
            if (coords) {
                a.setPoint2d(new Point2d(atom.getX(), atom.getY()));
                if (m.getDim() == 3) {
                    a.setPoint3d(new Point3d(atom.getX(), atom.getY(), atom.getZ()));
                }
            }
            c.addAtom(a);
        }
        boolean aromatic = false;
        for (MolBond b : m.bonds()) {
            IBond bond = BUILDER.newInstance(IBond.class, c.getAtom(m.indexOf(b.getAtom1())), c.getAtom(m.indexOf(b.getAtom2())));
            int type = b.getType();
            if (type == MolBond.AROMATIC) {
                bond.setOrder(IBond.Order.UNSET);
                bond.setIsAromatic(true);
                bond.getBegin().setIsAromatic(true);
                bond.getEnd().setIsAromatic(true);
                aromatic = true;
            } else {
                bond.setOrder(type == 2 ? IBond.Order.DOUBLE : type == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE);
            }
            int stereo = b.getFlags() & 48;
            bond.setStereo(stereo == 16 ? IBond.Stereo.UP : stereo == 32 ? IBond.Stereo.DOWN
                    : stereo == 48 ? IBond.Stereo.UP_OR_DOWN : IBond.Stereo.NONE);
            c.addBond(bond);
        }
        if (aromatic) {
            try {
                Kekulization.kekulize(c);
            } catch (CDKException e) {
                // written with aromatic symbols instead
            }
        }
        if (m.getName() != null) {
            c.setTitle(m.getName());
        }
        for (int i = 0; i < m.getPropertyCount(); i++) {
            String key = m.getPropertyKey(i);
            Object value = m.getPropertyObject(key);
            if (value != null) {
                c.setProperty(key, String.valueOf(value));
            }
        }
        return c;
    }

    private static IAtom atomToCdk(MolAtom atom, boolean mdl) {
        int code = atom.getAtno();
        if (code >= 1 && code <= 118) {
            IAtom a = BUILDER.newInstance(IAtom.class, code);
            a.setFormalCharge(atom.getCharge());
            if (atom.getMassno() > 0) {
                a.setMassNumber(atom.getMassno());
            }
            a.setImplicitHydrogenCount(atom.getImplicitHcount());
            return a;
        }
        IPseudoAtom a = BUILDER.newInstance(IPseudoAtom.class,
                mdl && code == MolAtom.RGROUP ? "R" + atom.getRgroup() : label(atom));
        if (code == ATTACH) {
            a.setAttachPointNum(atom.getRgroupAttachmentPointOrder());
        }
        a.setImplicitHydrogenCount(0);
        return a;
    }

    /** The CXSMILES label of a special atom ("*" for a plain any atom). */
    static String label(MolAtom atom) {
        switch (atom.getAtno()) {
            case MolAtom.RGROUP:
                return "_R" + atom.getRgroup();
            case MolAtom.PSEUDO:
                return atom.getAliasstr() + "_p";
            case ATTACH:
                return "_AP" + atom.getRgroupAttachmentPointOrder();
            default:
                return "*";
        }
    }

    static String writeSmiles(Molecule mol, boolean cx) throws MolFormatException {
        IAtomContainer c = toCdk(mol, false);
        int flavor = SmiFlavor.Stereo | SmiFlavor.AtomicMass | (cx ? SmiFlavor.CxAtomLabel | SmiFlavor.CxCoordinates
                | SmiFlavor.CxRadical : 0);
        try {
            return new SmilesGenerator(flavor).create(c);
        } catch (CDKException e) {
            try {
                return new SmilesGenerator(flavor | SmiFlavor.UseAromaticSymbols).create(c);
            } catch (CDKException e2) {
                throw new MolFormatException(e.getMessage(), e);
            }
        }
    }

    /** SMARTS from the model's query features; with cx, special atoms get a CXSMARTS label layer. */
    static String writeSmarts(Molecule mol, boolean cx) throws MolFormatException {
        Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        QueryAtomContainer q = new QueryAtomContainer(BUILDER);
        for (MolAtom atom : m.atoms()) {
            QueryAtom a = new QueryAtom(atomExpr(atom));
            a.setMapIdx(q.getAtomCount() + 1);
            q.addAtom(a);
        }
        for (MolBond b : m.bonds()) {
            q.addBond(new QueryBond(q.getAtom(m.indexOf(b.getAtom1())), q.getAtom(m.indexOf(b.getAtom2())), bondExpr(b.getType())));
        }
        String smarts;
        try {
            smarts = Smarts.generate(q);
        } catch (RuntimeException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        // Map numbers give the output order of the atoms; they are removed again.
        Matcher mapNums = Pattern.compile(":(\\d+)]").matcher(smarts);
        StringBuilder out = new StringBuilder();
        List<String> labels = new ArrayList<>();
        boolean special = false;
        while (mapNums.find()) {
            MolAtom atom = m.getAtom(Integer.parseInt(mapNums.group(1)) - 1);
            boolean elem = atom.getAtno() >= 1 && atom.getAtno() <= 118 || atom.getAtno() == MolAtom.LIST
                    || atom.getAtno() == NOT_LIST;
            String label = elem ? "" : label(atom).replace("*", "");
            labels.add(label);
            special |= !label.isEmpty();
            mapNums.appendReplacement(out, "]");
        }
        mapNums.appendTail(out);
        String result = out.toString().replace("[*]", "*");
        return cx && special ? result + " |$" + String.join(";", labels) + "$|" : result;
    }

    private static Expr atomExpr(MolAtom atom) {
        int code = atom.getAtno();
        if (code == MolAtom.LIST || code == NOT_LIST) {
            Expr list = null;
            for (int atno : atom.getList()) {
                Expr e = new Expr(Expr.Type.ELEMENT, atno);
                list = list == null ? e : list.or(e);
            }
            return list == null ? new Expr(Expr.Type.TRUE) : code == NOT_LIST ? list.negate() : list;
        }
        if (code < 1 || code > 118) {
            return new Expr(Expr.Type.TRUE);
        }
        Expr e = new Expr(Expr.Type.ELEMENT, code);
        if (atom.getCharge() != 0) {
            e = e.and(new Expr(Expr.Type.FORMAL_CHARGE, atom.getCharge()));
        }
        if (atom.getMassno() > 0) {
            e = e.and(new Expr(Expr.Type.ISOTOPE, atom.getMassno()));
        }
        return e;
    }

    private static Expr bondExpr(int type) {
        switch (type) {
            case 1: case 2: case 3:
                return new Expr(Expr.Type.ALIPHATIC_ORDER, type);
            case 4:
                return new Expr(Expr.Type.IS_AROMATIC);
            case 5:
                return new Expr(Expr.Type.SINGLE_OR_DOUBLE);
            case 6:
                return new Expr(Expr.Type.SINGLE_OR_AROMATIC);
            case 7:
                return new Expr(Expr.Type.DOUBLE_OR_AROMATIC);
            default:
                return new Expr(Expr.Type.TRUE);
        }
    }

    static String writeMdl(Molecule mol) throws MolFormatException {
        StringWriter out = new StringWriter();
        try (MDLV2000Writer writer = new MDLV2000Writer(out)) {
            writer.write(toCdk(mol, true));
        } catch (CDKException | IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        return out.toString();
    }

    static String writeSdfRecord(Molecule mol) throws MolFormatException {
        StringWriter out = new StringWriter();
        try (SDFWriter writer = new SDFWriter(out)) {
            writer.write(toCdk(mol, true));
        } catch (CDKException | IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        return out.toString();
    }
}
