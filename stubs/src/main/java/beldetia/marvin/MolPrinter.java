// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: bonds as lines and atom labels from the 2D coordinates, scaled into the rectangle,
// coloured by the atom and bond set colours of the molecule's MDocument)
package beldetia.marvin;

import java.awt.*;
import java.awt.geom.Line2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.openscience.cdk.config.Elements;
import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class MolPrinter {
    private static final double MARGIN = 0.8;     // coordinate units around the structure
    private static final double MAX_SCALE = 40;   // pixels per coordinate unit

    private Molecule mol;
    private Molecule laidOut;                     // layout of a molecule given without coordinates
    private double scale;                         // 0 = fit the rectangle
    private Color background;
    private double atomSize = 0.4;                // label height, coordinate units
    private double wireThickness = 0.064;         // line width, coordinate units
    private String ligandOrderVisibility = "off";
    private String implicitH = "heteroterm";
    private boolean atomPropertiesVisible;
    private boolean valenceErrorVisible = true;
    private int dispopts;
    private int dispoptsExt;

    public MolPrinter() { }
    public MolPrinter(Molecule mol) { setMol(mol); }

    public void setMol(Molecule mol) {
        this.mol = mol;
        this.laidOut = null;
    }

    /** The largest scale (pixels per coordinate unit, at most 40) at which the structure fits the rectangle. */
    public double maxScale(Rectangle rect) {
        double[] box = mol == null ? new double[4] : CleanUtil.box(graph().atoms());
        double w = box[2] - box[0] + 2 * MARGIN, h = box[3] - box[1] + 2 * MARGIN;
        return Math.max(0, Math.min(MAX_SCALE, Math.min(rect.width / w, rect.height / h)));
    }

    public void setScale(double scale) { this.scale = scale; }
    public void setBackgroundColor(Color background) { this.background = background; }

    public void paint(Graphics2D graphics, Rectangle rect) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            if (background != null) {
                g.setColor(background);
                g.fill(rect);
            }
            if (mol == null || mol.getGraphUnion().atoms().isEmpty()) {
                return;
            }
            MoleculeGraph graph = graph();
            List<MolAtom> atoms = graph.atoms();
            double[] box = CleanUtil.box(atoms);
            double s = scale > 0 ? scale : maxScale(rect);
            double cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2;
            Map<MolAtom, Point.Double> pos = new HashMap<>();
            for (MolAtom a : atoms) {
                pos.put(a, new Point.Double(rect.getCenterX() + (a.getX() - cx) * s, rect.getCenterY() - (a.getY() - cy) * s));
            }
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            float fontSize = (float) Math.max(6, atomSize * s);
            g.setFont(g.getFont().deriveFont(Font.PLAIN, fontSize));
            Map<MolAtom, String> labels = new HashMap<>();
            for (MolAtom a : atoms) {
                String label = label(a);
                if (label != null) {
                    labels.put(a, label);
                }
            }
            float width = (float) Math.max(1, wireThickness * s);
            Stroke solid = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            Stroke dashed = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[] {3 * width, 3 * width}, 0);
            double gap = Math.max(2, 0.18 * s);
            MDocument doc = mol.getDocument();
            for (MolBond b : graph.bonds()) {
                Integer rgb = doc == null ? null : doc.getBondSetRGB(b.getSetSeq());
                g.setColor(rgb == null ? Color.BLACK : new Color(rgb));
                Point.Double p1 = pos.get(b.getAtom1()), p2 = pos.get(b.getAtom2());
                double dx = p2.x - p1.x, dy = p2.y - p1.y, len = Math.hypot(dx, dy);
                if (len < 1e-6) {
                    continue;
                }
                double ux = dx / len, uy = dy / len, nx = -uy * gap, ny = ux * gap;
                double cut1 = labels.containsKey(b.getAtom1()) ? Math.min(fontSize * 0.6, len / 3) : 0;
                double cut2 = labels.containsKey(b.getAtom2()) ? Math.min(fontSize * 0.6, len / 3) : 0;
                Line2D.Double line = new Line2D.Double(p1.x + ux * cut1, p1.y + uy * cut1, p2.x - ux * cut2, p2.y - uy * cut2);
                int type = b.getType();
                if (type == MolBond.DOUBLE) {
                    g.setStroke(solid);
                    g.draw(offset(line, nx / 2, ny / 2));
                    g.draw(offset(line, -nx / 2, -ny / 2));
                } else if (type == MolBond.TRIPLE) {
                    g.setStroke(solid);
                    g.draw(line);
                    g.draw(offset(line, nx, ny));
                    g.draw(offset(line, -nx, -ny));
                } else if (type == MolBond.AROMATIC) {
                    g.setStroke(solid);
                    g.draw(line);
                    g.setStroke(dashed);
                    g.draw(offset(line, nx, ny));
                } else {
                    g.setStroke(type == MolBond.SINGLE ? solid : dashed);
                    g.draw(line);
                }
            }
            FontMetrics fm = g.getFontMetrics();
            for (Map.Entry<MolAtom, String> e : labels.entrySet()) {
                Point.Double p = pos.get(e.getKey());
                Integer rgb = doc == null ? null : doc.getAtomSetRGB(e.getKey().getSetSeq());
                g.setColor(rgb == null ? color(e.getKey().getAtno()) : new Color(rgb));
                g.drawString(e.getValue(), (float) (p.x - fm.stringWidth(e.getValue()) / 2.0), (float) (p.y + fm.getAscent() / 2.0 - fm.getDescent() / 2.0));
            }
        } finally {
            g.dispose();
        }
    }

    /** The molecule's graph; for a molecule without coordinates, a 2D layout of a copy. */
    private MoleculeGraph graph() {
        MoleculeGraph graph = mol.getGraphUnion();
        double[] box = CleanUtil.box(graph.atoms());
        if (graph.getAtomCount() < 2 || box[0] != box[2] || box[1] != box[3]) {
            return graph;
        }
        if (laidOut == null) {
            laidOut = mol.clone();
            Cleaner.clean(laidOut, 2);
        }
        return laidOut.getGraphUnion();
    }

    private static Line2D.Double offset(Line2D.Double l, double dx, double dy) {
        return new Line2D.Double(l.x1 + dx, l.y1 + dy, l.x2 + dx, l.y2 + dy);
    }

    /** null for a plain carbon with bonds. */
    private String label(MolAtom a) {
        int atno = a.getAtno();
        String alias = a.getAliasstr();
        String text;
        if (alias != null && !alias.isEmpty()) {
            text = alias;
        } else if (atno == MolAtom.RGROUP) {
            text = "R" + a.getRgroup();
        } else if (atno == MolAtom.LIST) {
            StringBuilder sb = new StringBuilder("[");
            for (int n : a.getList()) {
                sb.append(sb.length() > 1 ? "," : "").append(n > 0 && n < 119 ? Elements.ofNumber(n).symbol() : "?");
            }
            text = sb.append(']').toString();
        } else if (atno == 6 && a.getCharge() == 0 && a.getBondCount() > 0 && a.getMassno() == 0) {
            return null;
        } else {
            text = a.getSymbol();
            int h = atno > 1 && atno < 119 && atno != 6 && !"off".equals(implicitH) ? a.getImplicitHcount() : 0;
            text += h == 0 ? "" : h == 1 ? "H" : "H" + h;
        }
        int charge = a.getCharge();
        if (charge != 0) {
            text += (Math.abs(charge) > 1 ? String.valueOf(Math.abs(charge)) : "") + (charge > 0 ? "+" : "-");
        }
        return text;
    }

    private static Color color(int atno) {
        switch (atno) {
            case 7: return new Color(48, 80, 248);
            case 8: return new Color(230, 0, 0);
            case 9: case 17: return new Color(0, 160, 0);
            case 15: return new Color(230, 120, 0);
            case 16: return new Color(170, 150, 0);
            case 35: return new Color(150, 30, 30);
            default: return Color.BLACK;
        }
    }

    public void setAtomSize(double atomSize) { this.atomSize = atomSize; }
    public double getAtomSize() { return atomSize; }
    public void setWireThickness(double wireThickness) { this.wireThickness = wireThickness; }
    public double getWireThickness() { return wireThickness; }
    public void setLigandOrderVisibility(String visibility) { this.ligandOrderVisibility = visibility; }
    public String getLigandOrderVisibility() { return ligandOrderVisibility; }
    public void setAtomPropertiesVisible(boolean visible) { this.atomPropertiesVisible = visible; }
    public boolean isAtomPropertiesVisible() { return atomPropertiesVisible; }
    public void setValenceErrorVisible(boolean visible) { this.valenceErrorVisible = visible; }
    public boolean isValenceErrorvisible() { return valenceErrorVisible; }
    public boolean isValencePropertyVisible() { return false; }
    public boolean isRLogicVisible() { return false; }
    public void setLonePairsVisible(boolean visible) { }      // not drawn
    public void setChiralitySupport(int mode) { }             // not drawn
    public void setEZLabelsVisible(boolean visible) { }       // not drawn
    public void setImplicitH(String mode) { this.implicitH = mode; }
    public int getDispopts() { return dispopts; }
    public void setDispopts(int dispopts) { this.dispopts = dispopts; }
    public int getDispoptsExt() { return dispoptsExt; }
    public void setDispoptsExt(int dispoptsExt) { this.dispoptsExt = dispoptsExt; }
    public void setCoordinateBondStyle(String style) { }      // not drawn
    public void setCoordinateBondStyleAtMulticenter(String style) { }   // not drawn
}
