// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc.builders.graphical;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalAbbreviationAtomBuilder;
import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalReactionBuilder;
import beldetia.core.builders.graphical.GraphicalSgroupBuilder;
import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MGraphicalObject;
import beldetia.struc.MTextBox;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoType;

import java.awt.Color;
import java.awt.Font;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Builds structures and drawn objects into a document. Atoms and bonds are represented by their
 * indices in the molecule being built (A = B = Integer). A structure built by a builder that this
 * factory creates becomes the document's main structure when constructed, the last one winning.
 */
public class DefaultGraphicalStructureBuilderFactory implements DocumentBuilder<Integer, Integer> {
    private final MDocument document;

    public DefaultGraphicalStructureBuilderFactory(MDocument document) {
        this.document = document;
    }

    public MoleculeBuilder<Integer, Integer> createMoleculeBuilder() {
        return new MolBuilder(document::setMainMoleculeGraph);
    }

    public AbbreviationBuilder<Integer, Integer> createAbbreviationBuilder() {
        return new MolBuilder(m -> { });
    }

    public ReactionBuilder<Integer, Integer> createReactionBuilder() {
        return new RxnBuilder();
    }

    public MarkushStructureBuilder<Integer, Integer> createMarkushStructureBuilder() {
        return new MarkushBuilder();
    }

    public GraphicalObjectBuilder createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects kind) {
        return new ObjectBuilder(kind, document.objects::add);
    }

    public TextBoxBuilder createTextBoxBuilder() {
        return new TextBuilder();
    }

    /** Builds a molecule, or an abbreviation group's own structure, and hands it on when constructed. */
    private class MolBuilder implements AbbreviationBuilder<Integer, Integer> {
        private final Molecule mol = new Molecule();
        private final Consumer<Molecule> onConstruct;

        MolBuilder(Consumer<Molecule> onConstruct) {
            this.onConstruct = onConstruct;
        }

        public AtomBuilder<Integer> createAtomBuilder() {
            return new AtomBuilderImpl(mol, new MolAtom(0, ""));
        }

        public AbbreviationAtomBuilder<Integer> createAbbrevAtomBuilder(Molecule group) {
            MolAtom atom = new MolAtom(0, group.getName());
            atom.group = group;
            return new AtomBuilderImpl(mol, atom);
        }

        public BondBuilder<Integer> createBondBuilder(Integer atom1, Integer atom2) {
            return new BondBuilderImpl(mol, new MolBond(mol.getAtom(atom1), mol.getAtom(atom2)));
        }

        public BondBuilder<Integer> createBondBuilder(Integer abbrev, int attachIndex, Integer atom) {
            BondBuilderImpl builder = new BondBuilderImpl(mol, new MolBond(mol.getAtom(abbrev), mol.getAtom(atom)));
            builder.bond.inner1 = mol.getAtom(abbrev).group.attachAtoms.get(attachIndex);
            return builder;
        }

        public BondBuilder<Integer> createBondBuilder(Integer abbrev1, int attachIndex1, Integer abbrev2, int attachIndex2) {
            BondBuilderImpl builder = (BondBuilderImpl) createBondBuilder(abbrev1, attachIndex1, abbrev2);
            builder.bond.inner2 = mol.getAtom(abbrev2).group.attachAtoms.get(attachIndex2);
            return builder;
        }

        public SgroupBuilder<Integer> createSgroupBuilder(SgroupType type) {
            return new SgroupBuilderImpl(mol, new Sgroup(type));
        }

        public AttachedDataBuilder<Integer> createAttachedDataBuilder() {
            return new DataBuilder(mol, null);
        }

        public void addRgroupAttachmentPoint(Integer atom, int order, BondType type) {
            mol.getAtom(atom).rgroupAttachment |= 1 << (order - 1);
        }

        public void setLigandOrder(Integer atom, int order, Integer ligand) {
            java.util.List<MolAtom> ligands = mol.getAtom(atom).ligandOrder;
            while (ligands.size() < order) {
                ligands.add(null);
            }
            ligands.set(order - 1, mol.getAtom(ligand));
        }

        public void setLabel(String label) {
            mol.setName(label);
        }

        public void createLeavingGroupBuilder(Integer atom) {
            mol.attachAtoms.add(mol.getAtom(atom));
        }

        public Molecule construct() {
            onConstruct.accept(mol);
            return mol;
        }
    }

    private static class AtomBuilderImpl implements AtomBuilder<Integer>, AbbreviationAtomBuilder<Integer>,
            GraphicalAbbreviationAtomBuilder {
        private final Molecule mol;
        private final MolAtom atom;

        AtomBuilderImpl(Molecule mol, MolAtom atom) {
            this.mol = mol;
            this.atom = atom;
        }

        public void setElement(int atno) {
            atom.atno = atno;
            atom.symbol = PeriodicSystem.getSymbol(atno);
        }

        public void setSymbol(String symbol) {
            atom.atno = 0;
            atom.symbol = symbol;
        }

        public void setList(int[] atnos, boolean not) {
            atom.atno = 0;
            atom.symbol = "L";
            atom.list = atnos;
            atom.notList = not;
        }

        public void setRgroup(int rgroup) {
            atom.atno = 0;
            atom.symbol = "R" + rgroup;
            atom.rgroup = rgroup;
        }

        public void setCoordinates(double x, double y, double z) {
            atom.setXYZ(x, y, z);
        }

        public void setCharge(int charge) {
            atom.charge = charge;
        }

        public void setMassNumber(int massno) {
            atom.massno = massno;
        }

        public void setRadical(int radical) {
            atom.radical = radical;
        }

        public void setAlias(String alias) {
            atom.alias = alias;
        }

        public void setValence(int valence) {
            atom.valence = valence;
        }

        public void setRingBondCount(int count) {
            atom.ringBondCount = count;
        }

        public void setSubstituentCount(int count) {
            atom.substituentCount = count;
        }

        public void setAtomMap(int map) {
            atom.atomMap = map;
        }

        public void setReactionStereo(int stereo) {
            atom.reactionStereo = stereo;
        }

        public void setAttachmentPoint(int count) {
            atom.attachmentPoint = count;
        }

        public void setLinkNode(int repeatCount) {
            atom.linkNode = repeatCount;
        }

        public void setEnhancedStereo(EnhancedStereo type, int group) {
            atom.stereoGroup = type == EnhancedStereo.ABS ? "abs" : type.name().toLowerCase() + group;
        }

        public void setLeftName(String name) {
            atom.leftName = name;
        }

        public void setRightName(String name) {
            atom.rightName = name;
        }

        public void setColor(Color color) {
            atom.color = color;
        }

        public void setFont(Font font) {
            atom.font = font;
        }

        public Integer add() {
            mol.add(atom);
            return mol.getAtomCount() - 1;
        }
    }

    private static class BondBuilderImpl implements BondBuilder<Integer>, GraphicalBondBuilder {
        private final Molecule mol;
        private final MolBond bond;

        BondBuilderImpl(Molecule mol, MolBond bond) {
            this.mol = mol;
            this.bond = bond;
        }

        public void setType(BondType type) {
            bond.type = type;
        }

        public void setStereo(StereoType stereo) {
            bond.stereo = stereo;
        }

        public void setDoubleBondStereo(BondPropertyType.DoubleBondStereo stereo) {
            bond.doubleBondStereo = stereo;
        }

        public void setTopology(BondPropertyType.Topology topology) {
            bond.topology = topology;
        }

        public void setReactingCenter(BondPropertyType.ReactingCenter center) {
            bond.reactingCenter = center;
        }

        public void setStereoSearch() {
            bond.stereoSearch = true;
        }

        public void setDisplayMode(DisplayMode mode) {
            bond.displayMode = mode.name();
        }

        public void setThickness(double thickness) {
            bond.thickness = thickness;
        }

        public void setColor(Color color) {
            bond.color = color;
        }

        public Integer add() {
            mol.add(bond);
            return mol.getBondCount() - 1;
        }
    }

    private class SgroupBuilderImpl implements SgroupBuilder<Integer>, GraphicalSgroupBuilder {
        private final Molecule mol;
        private final Sgroup sgroup;

        SgroupBuilderImpl(Molecule mol, Sgroup sgroup) {
            this.mol = mol;
            this.sgroup = sgroup;
        }

        public void addAtom(Integer atom) {
            sgroup.atoms.add(mol.getAtom(atom));
        }

        public void setLabel(String label) {
            sgroup.label = label;
        }

        public void setConnectivity(Connectivity connectivity) {
            sgroup.connectivity = connectivity.name();
        }

        public void setRepeatCount(int count) {
            sgroup.repeatCount = count;
        }

        public void setFlipped(boolean flipped) {
            sgroup.flipped = flipped;
        }

        public Integer setCentralAtom(Integer atom) {
            if (atom != null) {
                sgroup.centralAtom = mol.getAtom(atom);
                return atom;
            }
            MolAtom central = new MolAtom(0, "*");
            for (MolAtom a : sgroup.atoms) {
                central.setXYZ(central.x + a.x / sgroup.atoms.size(), central.y + a.y / sgroup.atoms.size(), 0);
            }
            mol.add(central);
            sgroup.centralAtom = central;
            return mol.getAtomCount() - 1;
        }

        public AttachedDataBuilder<Integer> createAttachedDataBuilder() {
            return new DataBuilder(mol, sgroup);
        }

        public GraphicalObjectBuilder createSgroupBracketBuilder() {
            return new ObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.BRACKET, o -> sgroup.bracket = o);
        }

        public void add() {
            mol.sgroups.add(sgroup);
        }
    }

    private static class DataBuilder implements AttachedDataBuilder<Integer> {
        private final Molecule mol;
        private final Sgroup data = new Sgroup(SgroupType.DATA);

        DataBuilder(Molecule mol, Sgroup parent) {
            this.mol = mol;
            data.parent = parent;
        }

        public void setName(String name) {
            data.fieldName = name;
        }

        public void setValue(String value) {
            data.value = value;
        }

        public void setUnit(String unit) {
            data.unit = unit;
        }

        public void addAtom(Integer atom) {
            data.atoms.add(mol.getAtom(atom));
        }

        public void setContext(ContextType context) {
            data.context = context.name();
        }

        public void setPosition(DPoint3 position) {
            data.position = position;
        }

        public void add() {
            mol.sgroups.add(data);
        }
    }

    private class RxnBuilder implements ReactionBuilder<Integer, Integer>, GraphicalReactionBuilder {
        private final RxnMolecule rxn = new RxnMolecule();

        public MoleculeBuilder<Integer, Integer> createComponentBuilder(ComponentType type) {
            return new MolBuilder(m -> rxn.addComponent(type, m));
        }

        public void setReactionType(ReactionType type) {
            rxn.reactionType = type;
        }

        public GraphicalObjectBuilder createGraphicalBuilder() {
            return createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.LINE);
        }

        public Molecule construct() {
            document.setMainMoleculeGraph(rxn);
            return rxn;
        }
    }

    private class MarkushBuilder implements MarkushStructureBuilder<Integer, Integer> {
        private final RgMolecule rg = new RgMolecule();

        public void setRootStructure(Molecule root) {
            rg.setRoot(root);
        }

        public MoleculeBuilder<Integer, Integer> createRgroupMemberBuilder(int rgroup) {
            return new MolBuilder(m -> rg.addMember(rgroup, m));
        }

        public void setRLogic(int rgroup, String occurrence, boolean restH, int ifThen) {
            RgMolecule.RLogic logic = new RgMolecule.RLogic();
            logic.occurrence = occurrence;
            logic.restH = restH;
            logic.ifThen = ifThen;
            rg.logic.put(rgroup, logic);
        }

        public RgMolecule construct() {
            document.setMainMoleculeGraph(rg);
            return rg;
        }
    }

    private static class ObjectBuilder implements GraphicalObjectBuilder {
        private final MGraphicalObject object;
        private final Consumer<MGraphicalObject> onAdd;

        ObjectBuilder(GraphicalObjects kind, Consumer<MGraphicalObject> onAdd) {
            this.object = new MGraphicalObject(kind);
            this.onAdd = onAdd;
        }

        public void setPolylinePoints(DPoint3[] points) {
            object.points = points;
        }

        public void setReactionArrowType(ReactionArrowType type) {
            object.reactionArrowType = type;
        }

        public void setBracketType(BracketType type) {
            object.bracketType = type;
        }

        public void setBracketCorners(DPoint3[] corners) {
            object.points = corners;
        }

        public void setThickness(double thickness) {
            object.thickness = thickness;
        }

        public void setLineColor(Color color) {
            object.lineColor = color;
        }

        public void setFillColor(Color color) {
            object.fillColor = color;
        }

        public void setArrowHeads(boolean atStart, boolean atEnd) {
            object.headAtStart = atStart;
            object.headAtEnd = atEnd;
        }

        public void setArrowHeadType(int type) {
            object.headType = type;
        }

        public void setArrowHeadSize(double length, double width) {
            object.headLength = length;
            object.headWidth = width;
        }

        public void setArcAngle(double angle) {
            object.arcAngle = angle;
        }

        public void setCornerRadius(double radius) {
            object.cornerRadius = radius;
        }

        public void add() {
            onAdd.accept(object);
        }
    }

    private class TextBuilder implements TextBoxBuilder {
        private final MTextBox box = new MTextBox();
        private int start;
        private int end;

        public void addText(String text) {
            box.text.append(text);
            for (int i = 0; i < text.length(); i++) {
                box.styles.add(new MTextBox.CharStyle());
            }
        }

        public void selectText(int start, int end) {
            this.start = start;
            this.end = end;
        }

        private java.util.List<MTextBox.CharStyle> selection() {
            return box.styles.subList(Math.min(start, box.styles.size()), end == -1 ? box.styles.size() : Math.min(end, box.styles.size()));
        }

        public void setSelectedFontColor(Color color) {
            selection().forEach(s -> s.color = color);
        }

        public void setSelectedFont(String family, Set<FontStyle> style, int size) {
            for (MTextBox.CharStyle s : selection()) {
                s.family = family;
                s.style = style;
                s.size = size;
            }
        }

        public void setAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
            box.vertical = vertical;
            box.horizontal = horizontal;
        }

        public void setTopLeftCoordinate(DPoint3 point) {
            box.topLeft = point;
        }

        public void setBottomRightCoordinate(DPoint3 point) {
            box.bottomRight = point;
        }

        public void add() {
            document.textBoxes.add(box);
        }
    }
}
