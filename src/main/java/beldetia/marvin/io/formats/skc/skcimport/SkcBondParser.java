/*
 * Turns one bond node of the skc tree into a bond through a BondBuilder. The constructor only
 * stores the node, the molecule builder and two maps: one from atom numbers to atoms and one to
 * abbreviation groups. parse() then picks a builder from the two head-atom numbers and walks every
 * property of the node. It hands each recognised property to a small parse method that writes into
 * that same builder, and finally returns the result of builder.add(). The nested constant classes
 * hold the numeric codes the node stores for reacting center, topology, stereo and bond type.
 * Display-only settings such as thickness, color and bold or hashed mode are applied only when the
 * builder is a GraphicalBondBuilder.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.marvin.io.formats.skc.skcimport.Constants.BondConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.CXNConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.StereoType;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses a skc bond tree node and creates representation of it.
 */
public class SkcBondParser<A, B> {

    /**
     * Codes read for the reacting-center property, written as bit values and unions of them.
     * parseReactingCenter compares the whole number against single cases, so only 1, 2, 4, 8, 12
     * and 15 set a value, and a code such as 6, 10 or 14 leaves the builder untouched.
     */
    private static class ReactingCenterTypes {
        private static final int CENTER = 1;
        private static final int NOT_CHANGE = 1 << 1; // 2
        private static final int MAKE_OR_BREAK = 1 << 2; // 4
        private static final int BREAK_OR_NOT_CHANGE = NOT_CHANGE | MAKE_OR_BREAK; // 6
        private static final int CHANGE = 1 << 3; // 8
        private static final int CHANGE_OR_NOT_CHANGE = NOT_CHANGE | CHANGE; // 10
        private static final int MAKE_AND_CHANGE = MAKE_OR_BREAK | CHANGE; // 12
        private static final int BREAK_OR_CHANGE_OR_NOT_CHANGE = MAKE_OR_BREAK | CHANGE | NOT_CHANGE; // 14
        private static final int NOT_CENTER = MAKE_OR_BREAK | CHANGE | NOT_CHANGE | CENTER; // 15
    }

    private static class TopologyTypes {
        private static final int RING = 1;
        private static final int CHAIN = 2;
    }

    /**
     * Stereo codes. UP and DOWN mean a wedge only when the node lacks the bold-or-hashed flag; see
     * parseSpecialProperties.
     */
    private static class StereoTypes {
        private static final int UP = 1;
        private static final int CIS_OR_TRANS = 3;
        private static final int WIGGLY = 4;
        private static final int DOWN = 6;
    }

    /**
     * Bond-order codes. convertBondNumberToBondType reads any other number as single.
     */
    private static class BondTypes {
        private static final int SINGLE = 1;
        private static final int DOUBLE = 2;
        private static final int TRIPLE = 3;
        private static final int AROMATIC = 4;
        private static final int SINGLE_OR_DOUBLE = 5;
        private static final int SINGLE_OR_AROMATIC = 6;
        private static final int DOUBLE_OR_AROMATIC = 7;
        private static final int ANY = 8;
    }

    private static final Logger LOGGER = Logger.getLogger(SkcBondParser.class.getName());

    /**
     * Set by createBuilder at the start of each parse() call. Every property method writes into
     * it, so none of them may run before createBuilder.
     */
    private transient BondBuilder<B> builder;
    private final transient SkcTreeNode node;
    private final transient MoleculeBuilder<A, B> creator;
    /**
     * Keyed by the atom numbers found in the head-atom property. A number missing here is looked
     * up in abbrevMap instead.
     */
    private final transient Map<Integer, A> atoms;
    private final transient Map<Integer, A> abbrevMap;

    /**
     * Thickness treated as the default: parseThickness sets a thickness only when the scaled value
     * differs from this by more than 0.0001.
     */
    private final transient double defaultThickness = 0.5 * 1 / 8; // 0.0625

    /**
     * Sole constructor.
     */
    public SkcBondParser(final SkcTreeNode node, final MoleculeBuilder<A, B> creator,
                         final Map<Integer, A> atoms, final Map<Integer, A> abbrevs) {
        this.node = node;
        this.creator = creator;
        this.atoms = atoms;
        this.abbrevMap = abbrevs;

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("SkcBondParser created with object " + node);
        }
    }

    /**
     * Creates the bond from the node.
     */
    public B parse() {
        createBuilder();

        // Properties are handled in the iterator's order. Each key sets a separate builder field,
        // and keys not listed in the switch are ignored.
        final Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            final Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Bond property reading: " + entry.getKey() + " Value: " + entry.getValue());
            }

            switch (entry.getKey()) {
                case BondConstants.BONDTYPE:
                    parseBondType(entry.getValue());
                    break;
                case BondConstants.TOPOLOGY:
                    parseTopology(entry.getValue());
                    break;
                case BondConstants.REACTING_CENTER:
                    parseReactingCenter(entry.getValue());
                    break;
                case BondConstants.STEREOINFORMATION:
                    parseSpecialProperties(entry.getValue());
                    break;
                // The flag is set by the key's presence alone; its bytes are not read.
                case BondConstants.STEREO_SEARCH:
                    builder.setStereoSearch();
                    break;
                case BondConstants.THICKNESS:
                    parseThickness(entry.getValue());
                    break;
                case BondConstants.COLOR:
                    parseColor(entry.getValue());
                    break;
                default:
            }
        }
        // Returns whatever the builder's add() yields once all properties are applied.
        return builder.add();
    }

    private void createBuilder() {
        // The head-atom property packs both end-atom numbers: joinToInt over offsets 0 to 2 gives
        // the first, and over 2 to 4 the second.
        final byte[] headAtomByte = node.getProperty(BondConstants.HEADATOMS);
        final int headAtom1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
        final int headAtom2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);

        final A atom1 = atoms.get(headAtom1);
        final A atom2 = atoms.get(headAtom2);
        // An end missing from atoms is taken to be an abbreviation group. Its attachment point
        // comes from the first byte of BOND_ATTACHMENT_NUMBER1 or BOND_ATTACHMENT_NUMBER2, read as
        // a signed Java byte. Which builder overload is chosen depends on which ends are plain
        // atoms.
        if (atom1 == null && atom2 == null) {
            final A abbrev1 = abbrevMap.get(headAtom1);
            final int attachIndex1 = node.getProperty(CXNConstants.BOND_ATTACHMENT_NUMBER1)[0];
            final A abbrev2 = abbrevMap.get(headAtom2);
            final int attachIndex2 = node.getProperty(CXNConstants.BOND_ATTACHMENT_NUMBER2)[0];
            builder = creator.createBondBuilder(abbrev1, attachIndex1, abbrev2, attachIndex2);
        } else if (atom1 == null) {
            final A abbrev = abbrevMap.get(headAtom1);
            final int attachIndex = node.getProperty(CXNConstants.BOND_ATTACHMENT_NUMBER1)[0];
            // The abbreviation end goes first and the real atom last, whichever head position each
            // held. For example, head atoms 5 and 9 with only 9 in atoms gives
            // createBondBuilder(abbrevMap.get(5), attachment byte 1, atom 9).
            builder = creator.createBondBuilder(abbrev, attachIndex, atom2);
        } else if (atom2 == null) {
            final A abbrev = abbrevMap.get(headAtom2);
            final int attachIndex = node.getProperty(CXNConstants.BOND_ATTACHMENT_NUMBER2)[0];
            builder = creator.createBondBuilder(abbrev, attachIndex, atom1);
        } else {
            builder = creator.createBondBuilder(atom1, atom2);
        }
        LOGGER.finer("bond between " + atom1 + " and " + atom2);
    }

    private void parseReactingCenter(final byte[] values) {
        // The whole byte array is joined into one number and matched exactly. For example, bytes
        // giving 12 select MAKEANDCHANGE, while an unmatched code keeps whatever the builder
        // already held.
        final int reactingCenter = ConversionUtil.joinToInt(values);
        switch (reactingCenter) {
            case ReactingCenterTypes.CENTER:
                builder.setReactingCenter(BondPropertyType.ReactingCenter.CENTER);
                break;
            case ReactingCenterTypes.NOT_CHANGE:
                builder.setReactingCenter(BondPropertyType.ReactingCenter.NOTCHANGE);
                break;
            case ReactingCenterTypes.CHANGE:
                builder.setReactingCenter(BondPropertyType.ReactingCenter.CHANGE);
                break;
            case ReactingCenterTypes.MAKE_AND_CHANGE:
                builder.setReactingCenter(BondPropertyType.ReactingCenter.MAKEANDCHANGE);
                break;
            case ReactingCenterTypes.NOT_CENTER:
                builder.setReactingCenter(BondPropertyType.ReactingCenter.NOTCENTER);
                break;
            case ReactingCenterTypes.MAKE_OR_BREAK:
                builder.setReactingCenter(BondPropertyType.ReactingCenter.MAKEORBREAK);
                break;
            default: // No such specific reacting center
        }
    }

    private void parseTopology(final byte[] values) {
        // Only 1 (ring) and 2 (chain) set a topology; any other number leaves it unset.
        final int topology = ConversionUtil.joinToInt(values);
        switch (topology) {
            case TopologyTypes.RING:
                builder.setTopology(BondPropertyType.Topology.RING);
                break;
            case TopologyTypes.CHAIN:
                builder.setTopology(BondPropertyType.Topology.CHAIN);
                break;
            default:
        }
    }

    private void parseBondType(final byte[] values) {
        // convertBondNumberToBondType never returns null, so setType always receives a type.
        final int bondTypeNumber = ConversionUtil.joinToInt(values);
        final BondType bondType = convertBondNumberToBondType(bondTypeNumber);
        builder.setType(bondType);
    }

    private void parseSpecialProperties(final byte[] values) {
        final int stereoTypeNumber = ConversionUtil.joinToInt(values);
        // Mode starts as PLAIN and is written to a graphical builder whatever the code. A
        // cis/trans, wiggly or unknown code therefore also sets PLAIN display mode.
        GraphicalBondBuilder.DisplayMode mode = GraphicalBondBuilder.DisplayMode.PLAIN;
        // Without the bold-or-hashed flag, UP and DOWN are stereo wedges; with it they only change
        // how the bond is drawn. For example, code 6 plus the flag gives HASHED mode and no
        // stereo.
        final boolean stereoBond = !node.hasProperty(BondConstants.BOLD_OR_HASHED_FLAG);
        switch (stereoTypeNumber) {
            case StereoTypes.UP:
                if (stereoBond) {
                    builder.setStereo(StereoType.UP);
                } else {
                    mode = GraphicalBondBuilder.DisplayMode.BOLD;
                }
                break;
            case StereoTypes.CIS_OR_TRANS:
                builder.setDoubleBondStereo(BondPropertyType.DoubleBondStereo.CISORTRANS);
                break;
            case StereoTypes.WIGGLY:
                builder.setStereo(StereoType.WIGGLY);
                break;
            case StereoTypes.DOWN:
                if (stereoBond) {
                    builder.setStereo(StereoType.DOWN);
                } else {
                    mode = GraphicalBondBuilder.DisplayMode.HASHED;
                }
                break;
            default: // No special stereo property
        }
        if (builder instanceof GraphicalBondBuilder) {
            ((GraphicalBondBuilder)builder).setDisplayMode(mode);
        }
    }

    private BondType convertBondNumberToBondType(final int bondTypeNumber) {
        BondType bondType = null;
        switch (bondTypeNumber) {
            case BondTypes.SINGLE:
                bondType = BondType.SINGLE;
                break;
            case BondTypes.DOUBLE:
                bondType = BondType.DOUBLE;
                break;
            case BondTypes.TRIPLE:
                bondType = BondType.TRIPLE;
                break;
            case BondTypes.AROMATIC:
                bondType = BondType.AROMATIC;
                break;
            case BondTypes.SINGLE_OR_DOUBLE:
                bondType = BondType.SINGLE_OR_DOUBLE;
                break;
            case BondTypes.SINGLE_OR_AROMATIC:
                bondType = BondType.SINGLE_OR_AROMATIC;
                break;
            case BondTypes.DOUBLE_OR_AROMATIC:
                bondType = BondType.DOUBLE_OR_AROMATIC;
                break;
            case BondTypes.ANY:
                bondType = BondType.ANY;
                break;
            default:
                // Fallback for any unmatched number, such as 0 or 9.
                bondType = BondType.SINGLE; // Single is the default
        }
        return bondType;
    }

    private void parseThickness(final byte[] values) {
        // The stored integer is read in tenths before scaling; a stored 5 becomes 0.5 before
        // SkcParserUtil.scaleBondThickness is applied.
        final double thickness = SkcParserUtil.scaleBondThickness(ConversionUtil.joinToInt(values) / 10.0);
        // The tolerance avoids an exact double comparison. A value within 0.0001 of the default is
        // not set, leaving the builder's own thickness.
        if (Math.abs(thickness - defaultThickness) > 0.0001 && builder instanceof GraphicalBondBuilder) {
            ((GraphicalBondBuilder)builder).setThickness(thickness);
        }
    }

    private void parseColor(final byte[] values) {
        // The color is decoded even for non-graphical builders, which then receive no color.
        final Color color = SkcParserUtil.parseColor(values);
        if (builder instanceof GraphicalBondBuilder) {
            ((GraphicalBondBuilder)builder).setColor(color);
        }
    }

}
