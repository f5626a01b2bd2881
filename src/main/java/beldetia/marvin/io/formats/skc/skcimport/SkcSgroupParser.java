/*
 * Turns one S-group node of the sketch tree into an S-group on the molecule builder. The type
 * property is read in its own first pass because it creates the S-group builder that the other
 * properties write to; link-node and unrecognised types end parsing with nothing added. A second
 * pass applies labels, polymer settings, attached data and bracket geometry, and bracket
 * properties share one lazily created bracket builder when the builder is graphical. Member atoms
 * are found by marking attachment points on the sibling nodes under the shared parent and growing
 * that set along bonds. These markers are removed from the parent's children as they are read.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder.BracketType;
import beldetia.core.builders.graphical.GraphicalSgroupBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.skcimport.Constants.BondConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.CXNConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SgroupConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SgroupTypes;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SkcBracketTypes;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.struc.SgroupType;
import beldetia.util.ConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SkcSgroupParser<A, B> {
    /**
     * Created by parseType from the type property; null until then.
     */
    private transient SgroupBuilder<A> builder;
    /**
     * Created by the first bracket property seen, and only for a graphical S-group builder; while
     * it stays null no bracket is added.
     */
    private transient GraphicalObjectBuilder bracketBuilder;
    private final transient SkcTreeNode node;
    /**
     * Keyed by an atom node's index among the parent's children, the same index that bond end
     * points and attached-data entries use.
     */
    private final transient Map<Integer, A> atoms;
    /**
     * Atoms of a nested molecule node, keyed by that molecule's child index in the parent.
     */
    private final transient Map<Integer, Collection<A>> mols;
    /**
     * Sibling atoms, bonds, molecules and data nodes are looked up here by child index.
     */
    private final transient SkcTreeNode parent;
    private final transient MoleculeBuilder<A, B> creator;

    /**
     * Raw connectivity codes as stored in the file, mapped to builder values in parseConnectivity.
     */
    private static class ConnectivityTypes {
        //skc connectivity values:
        private static final int HEAD_TO_TAIL = 0;
        private static final int HEAD_TO_HEAD = 1;
        private static final int UNKNOWN = 2;
    }

    public SkcSgroupParser(SkcTreeNode node, MoleculeBuilder<A, B> creator, Map<Integer, A> atoms, Map<Integer, Collection<A>> mols) {
        this.atoms = atoms;
        this.mols = mols;
        this.node = node;
        this.creator = creator;
        this.parent = node.getParent();
    }

    /**
     * Only the first TYPE property is used; without one the builder stays null, yet the second
     * pass and the final add still rely on it. Properties in the second pass apply in iteration
     * order, so among ALIAS, SRU_LABEL and COMPONENT_ORDER the last one read sets the label.
     */
    public void parse() throws MolFormatException {

        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            if (entry.getKey() == SgroupConstants.TYPE) {
                if (parseType(entry.getValue())) {
                    return;
                }
                break;
            }
        }

        // Restarts from the first property so that those stored before TYPE are also applied, now
        // with a builder in place.
        propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            switch (entry.getKey()) {
                case SgroupConstants.ALIAS: //displayed label
                    parseLabel(entry.getValue());
                    break;
                case SgroupConstants.ATTACH_POINTS: //atoms
                    // Attachment points are marked on the parent's children first, because
                    // collectAtomsAndBonds picks members by that marker.
                    SkcParserUtil.markSgroupAttachmentPoints(parent, entry.getValue());
                    parseExpandedSgroup();
                    break;
                case SgroupConstants.SUPERATOM_TYPE: //SA type
                    parseSAType();
                    break;
                case SgroupConstants.CONNECTIVITY: //connectivity
                    parseConnectivity(entry.getValue());
                    break;
                case SgroupConstants.BRACKET_COORDINATE: //bracket coordinates
                    parseBracketCoordinate(entry.getValue());
                    break;
                case SgroupConstants.REPEAT_COUNT: //repeat count
                    parseRepeatCount(entry.getValue());
                    break;
                case SgroupConstants.COMPONENT_ORDER: //component order
                    parseComponent(entry.getValue());
                    break;
                case SgroupConstants.CORRESPONDENCE: //correspondence
                    // Reads ATTACH_POINTS and CORRESPONDENCE straight from the node instead of
                    // taking them from this pass.
                    parseCorrespondence();
                    break;
                case SgroupConstants.BRACKET_TYPE: //bracket type
                    parseBracketType(entry.getValue());
                    break;
                case SgroupConstants.SRU_LABEL: //atom attachment point label
                    parseLabel(entry.getValue());
                    break;
                case CXNConstants.HASDATA: //attached data
                    parseData(entry.getValue());
                    break;
                case SgroupConstants.BRACKET_THICKNESS: //bracket thickness
                    parseBracketThickness(entry.getValue());
                    break;
                case SgroupConstants.BRACKET_LINE_COLOR: //bracket color
                    parseBracketColor(entry.getValue());
                    break;
                default:
                    break;
            }
        }

        // The bracket, present only when a bracket property appeared on a graphical builder, is
        // added before the S-group.
        if (bracketBuilder != null) {
            bracketBuilder.add();
        }
        builder.add();
    }

    /**
     * The first byte is the number of attached-data entries, and each following single byte is a
     * child index in the parent, so {2, 5, 7} parses children 5 and 7. Each such child is tagged
     * PARSED, and its data goes to this S-group's builder.
     */
    private void parseData(byte[] values) {
        int count = ConversionUtil.joinToInt(values, 0, 1);
        for (int i = 0; i < count; i++) {
            int index = ConversionUtil.joinToInt(values, i + 1, i + 2);
            parent.getChild(index).addProperty(CXNConstants.PARSED, null);
            SkcAttachedDataParser<A, B> parser
                    = new SkcAttachedDataParser<A, B>(creator, atoms, parent.getChild(index), builder);
            parser.parse();
        }
    }

    /**
     * Two four-entry orderings are checked pairwise against 1, 2, 3, 4: the stored correspondence
     * from bytes 1 to 4 (byte 0 is skipped) and the current order from findCorrespondence. Each
     * differing pair in either ordering adds one to flip, and an even total sets flipped true.
     * Stored 2, 1, 3, 4 with current 1, 2, 3, 4 gives 1, so flipped is false; both unchanged gives
     * 0 and true. With no current order, flipped is left unset.
     */
    @SuppressWarnings({"MagicConstant"})
    private void parseCorrespondence() {
        int[] originalCorr = new int[]{1, 2, 3, 4};
        List<Integer> currentAtomList = SkcParserUtil.findCorrespondence(parent, node.getProperty(SgroupConstants.ATTACH_POINTS));
        if (currentAtomList == null)
            return;
        byte[] corrBytes = node.getProperty(SgroupConstants.CORRESPONDENCE);
        int[] correspondence = new int[4];
        correspondence[0] = ConversionUtil.joinToInt(corrBytes, 1, 2);
        correspondence[1] = ConversionUtil.joinToInt(corrBytes, 2, 3);
        correspondence[2] = ConversionUtil.joinToInt(corrBytes, 3, 4);
        correspondence[3] = ConversionUtil.joinToInt(corrBytes, 4, 5);
        int flip = 0;
        for (int i = 0; i < 4; i += 2) {
            if ((correspondence[i] != originalCorr[i]) || (correspondence[i + 1] != originalCorr[i + 1])) {
                flip++;
            }
            if ((currentAtomList.get(i) != originalCorr[i]) || (currentAtomList.get(i + 1) != originalCorr[i + 1])) {
                flip++;
            }
        }
        if (flip % 2 == 0) {
            builder.setFlipped(true);
        } else {
            builder.setFlipped(false);
        }
    }

    private void parseRepeatCount(byte[] value) {
        // The whole value array is joined into one integer.
        int repeatCount = ConversionUtil.joinToInt(value);
        builder.setRepeatCount(repeatCount);
    }

    /**
     * Codes other than 0, 1 and 2 leave connectivity as parseType set it, which is HEAD_TO_TAIL
     * for several polymer types.
     */
    private void parseConnectivity(byte[] value) {
        int connectivity = ConversionUtil.joinToInt(value);
        switch (connectivity) {
            case ConnectivityTypes.HEAD_TO_TAIL:
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case ConnectivityTypes.HEAD_TO_HEAD:
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_HEAD);
                break;
            case ConnectivityTypes.UNKNOWN:
                builder.setConnectivity(SgroupBuilder.Connectivity.UNKNOWN);
                break;
            default:
                break;
        }
    }

    /**
     * Starts from the marked atoms and repeatedly follows bonds touching a member, adding the
     * other end and dropping that bond, until a pass adds nothing. Bond nodes that carried the
     * crossing-bond marker never enter the list, so growth cannot pass through them.
     */
    private void parseExpandedSgroup() {
        //This is an expanded S-group. we have to determine every atom and bond in the s-group (including bonds in child atoms and molecules)

        Map<Integer, SkcTreeNode> sgroupAtoms = new HashMap<Integer, SkcTreeNode>();
        Set<A> atomSet = new HashSet<A>();
        List<int[]> bonds = new ArrayList<int[]>();
        List<int[]> removeBonds = new ArrayList<int[]>();
        //First the easy step, collect all the atoms and bonds that will be in this S-group:
        collectAtomsAndBonds(sgroupAtoms, bonds, atomSet);

        //Now we'll go through the bonds looking for atoms that were connected to the previous atoms.
        boolean more = true;
        // Within one pass later bonds already see atoms added earlier. Marked atom 3 with bonds
        // (3,4), (4,5), (6,7) takes in 4 and then 5 in pass one; pass two changes nothing, leaving
        // members 3, 4 and 5.
        while (more) {
            more = false;
            for (int[] bond : bonds) {
                if (sgroupAtoms.containsKey(bond[0])) {
                    sgroupAtoms.put(bond[1], parent.getChild(bond[1]));
                    A atom = atoms.get(bond[1]);
                    atomSet.add(atom);
                    removeBonds.add(bond);
                    more = true;
                } else if (sgroupAtoms.containsKey(bond[1])) {
                    sgroupAtoms.put(bond[0], parent.getChild(bond[0]));
                    A atom = atoms.get(bond[0]);
                    atomSet.add(atom);
                    removeBonds.add(bond);
                    more = true;
                }
            }
            // Used bonds are removed after the for-each loop, since removing inside it would throw
            // ConcurrentModificationException.
            bonds.removeAll(removeBonds);
            removeBonds.clear();
        }
        addAtoms(atomSet);
    }

    /**
     * Scans each child of the parent once. Marked molecules hand their atoms straight to the
     * builder and do not seed the bond growth, while marked atoms become seeds. Both markers are
     * removed as they are read, so they do not carry over to another scan of the same children.
     */
    private void collectAtomsAndBonds(Map<Integer, SkcTreeNode> sgroupAtoms, List<int[]> bonds, Set<A> atomSet) {

        SkcTreeNode currentNode;

        for (int i = 0; i < parent.getChildCount(); i++) {
            currentNode = parent.getChild(i);
            //Nodes carrying this marker are skipped; the marker is cleared.
            if (currentNode.hasProperty(CXNConstants.CROSSING_BOND)) {
                currentNode.removeProperty(CXNConstants.CROSSING_BOND);
            } else if (currentNode.getType() == ObjectTypes.BOND) { //Colect bonds
                byte[] headAtomByte = currentNode.getProperty(BondConstants.HEADATOMS);
                // HEADATOMS holds the two end atoms as two-byte child indices.
                int atom1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
                int atom2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);

                int[] bond = new int[]{atom1, atom2};
                bonds.add(bond);
            } else if (currentNode.hasProperty(CXNConstants.SGROUP_ATTACHMENT_POINT)) {
                //Marked atoms and molecules belong to this S-group.
                if (currentNode.getType() == ObjectTypes.MOLECULE) { //Molecule
                    addAtoms(mols.get(i));
                } else {
                    sgroupAtoms.put(i, currentNode);
                    atomSet.add(atoms.get(i));
                }
                currentNode.removeProperty(CXNConstants.SGROUP_ATTACHMENT_POINT);
            }
        }
    }

    private void addAtoms(Collection<A> atoms) {
        for (A atom : atoms) {
            builder.addAtom(atom);
        }
    }

    private void parseLabel(byte[] values) {
        String alias = SkcParserUtil.readString(values);
        builder.setLabel(alias);
    }

    /**
     * Only the ROUND code gives a round bracket; every other value gives SQUARE. Non-graphical
     * builders ignore all bracket properties.
     */
    private void parseBracketType(byte[] values) {
        if (builder instanceof GraphicalSgroupBuilder) {
            if (bracketBuilder == null) {
                bracketBuilder = ((GraphicalSgroupBuilder) builder).createSgroupBracketBuilder();
            }
            int skcType = ConversionUtil.joinToInt(values);
            BracketType builderType;
            if (skcType == SkcBracketTypes.ROUND) {
                builderType = BracketType.ROUND;
            } else {
                builderType = BracketType.SQUARE;
            }
            bracketBuilder.setBracketType(builderType);
        }
    }

    private void parseBracketThickness(byte[] values) {
        if (builder instanceof GraphicalSgroupBuilder) {
            if (bracketBuilder == null) {
                bracketBuilder = ((GraphicalSgroupBuilder) builder).createSgroupBracketBuilder();
            }
            int thickness = ConversionUtil.joinToInt(values);
            // The stored value is divided by 10 before scaling, so 15 becomes 1.5.
            bracketBuilder.setThickness(SkcParserUtil.scaleThickness(thickness / 10.0));
        }
    }

    private void parseBracketCoordinate(byte[] values) {
        if (builder instanceof GraphicalSgroupBuilder) {
            if (bracketBuilder == null) {
                bracketBuilder = ((GraphicalSgroupBuilder) builder).createSgroupBracketBuilder();
            }
            DPoint3[] coords = SkcParserUtil.parseBracketCoordinates(values);
            bracketBuilder.setBracketCorners(coords);
        }
    }

    private void parseBracketColor(byte[] values) {
        if (builder instanceof GraphicalSgroupBuilder) {
            if (bracketBuilder == null) {
                bracketBuilder = ((GraphicalSgroupBuilder) builder).createSgroupBracketBuilder();
            }
            bracketBuilder.setLineColor(SkcParserUtil.parseColor(values));
        }
    }

    /**
     * Order 0 gives the label c and order 3 gives c3, replacing a label set earlier in the pass.
     */
    private void parseComponent(byte[] values) {
        int componentOrder = ConversionUtil.joinToInt(values);
        if (componentOrder == 0) {
            builder.setLabel("c");
        } else {
            builder.setLabel("c" + componentOrder);
        }
    }

    private void parseSAType() {
        //SA type is ignored.
    }

    /**
     * Returns true for link nodes and for any unrecognised type, which makes parse stop without
     * creating or adding anything. SRU, the copolymer kinds, crosslink, graft, modification and
     * ANY start as HEAD_TO_TAIL, and a CONNECTIVITY property can replace that because this pass
     * runs first.
     */
    @SuppressWarnings({"MagicConstant"})
    private boolean parseType(byte[] values) {
        boolean linkNode = false;
        int type = ConversionUtil.joinToInt(values);
        switch (type) {
            case SgroupTypes.LINKNODE:
                linkNode = true;
                break;
            case SgroupTypes.ST_SUPERATOM:
                builder = creator.createSgroupBuilder(SgroupType.SUPERATOM);
                break;
            case SgroupTypes.ST_SRU:
                builder = creator.createSgroupBuilder(SgroupType.SRU);
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case SgroupTypes.ST_MONOMER:
                builder = creator.createSgroupBuilder(SgroupType.MONOMER);
                break;
            case SgroupTypes.ST_MER:
                builder = creator.createSgroupBuilder(SgroupType.MER);
                break;
            case SgroupTypes.ST_COPOLYMER:
                builder = creator.createSgroupBuilder(SgroupType.COPOLYMER);
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case SgroupTypes.ST_COPOLYMER_ALT:
                builder = creator.createSgroupBuilder(SgroupType.COPOLYMER_ALT);
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case SgroupTypes.ST_COPOLYMER_RAN:
                builder = creator.createSgroupBuilder(SgroupType.COPOLYMER_RAN);
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case SgroupTypes.ST_COPOLYMER_BLK:
                builder = creator.createSgroupBuilder(SgroupType.COPOLYMER_BLK);
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case SgroupTypes.ST_CROSSLINK:
                builder = creator.createSgroupBuilder(SgroupType.CROSSLINK);
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case SgroupTypes.ST_GRAFT:
                builder = creator.createSgroupBuilder(SgroupType.GRAFT);
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case SgroupTypes.ST_MODIFICATION:
                builder = creator.createSgroupBuilder(SgroupType.MODIFICATION);
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case SgroupTypes.ST_COMPONENT:
                builder = creator.createSgroupBuilder(SgroupType.COMPONENT);
                break;
            case SgroupTypes.ST_MIXTURE:
                builder = creator.createSgroupBuilder(SgroupType.MIXTURE);
                break;
            case SgroupTypes.ST_FORMULATION:
                builder = creator.createSgroupBuilder(SgroupType.FORMULATION);
                break;
            case SgroupTypes.ST_MULTIPLE:
                builder = creator.createSgroupBuilder(SgroupType.MULTIPLE);
                break;
            case SgroupTypes.ST_GENERIC:
                builder = creator.createSgroupBuilder(SgroupType.GENERIC);
                break;
            case SgroupTypes.ST_ANY:
                builder = creator.createSgroupBuilder(SgroupType.ANY);
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            default:
                linkNode = true;
                break;
        }
        return linkNode;
    }
}
