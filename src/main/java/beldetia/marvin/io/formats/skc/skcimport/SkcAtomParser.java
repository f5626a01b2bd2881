/*
 * Turns one SKC atom node into an atom through a MoleculeBuilder. parse makes a fresh AtomBuilder
 * and lets parseAtomType settle the element, atom list, R-group or bare symbol. It then walks
 * every property of the node, decodes the numbers with ConversionUtil and hands each known key to
 * the builder; keys without a case are ignored. The atomic number found by parseAtomType is kept
 * in a field so that parseMassDifference can turn the stored offset into a mass number.
 * builder.add ends the atom and yields it.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.graphical.GraphicalAtomBuilder;
import beldetia.marvin.io.formats.skc.skcimport.Constants.AtomConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.CXNConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses a skc atom tree node (type 33) and creates the atom. The element comes from the atom
 * type (23) when that is an atomic number, else from the symbol (232); 270 and 271 are atom lists
 * and NOT lists (24), 275 an R atom. The markers set by SkcParserUtil (9001, 9006, 9009-9011) are
 * read as properties.
 */
public class SkcAtomParser<A, B> {
    private static final Logger LOGGER = Logger.getLogger(SkcAtomParser.class.getName());

    private final transient SkcTreeNode node;
    private final transient MoleculeBuilder<A, B> creator;
    /**
     * parse sets this anew on each call, and the private helpers write to it, so they run only
     * from parse.
     */
    private transient AtomBuilder<A> builder;
    /**
     * Only the element branch of parseAtomType assigns it; a value of 0 there means that neither
     * the type nor the symbol gave an element.
     */
    private transient int atno;

    public SkcAtomParser(SkcTreeNode node, MoleculeBuilder<A, B> creator) {
        this.node = node;
        this.creator = creator;
        // The level check keeps the node's string from being built when FINER logging is off.
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("SkcAtomParser created with object " + node);
        }
    }

    /**
     * Creates the atom from the node.
     */
    public A parse() {
        builder = creator.createAtomBuilder();
        // The element is set first, since the mass difference is counted from its mass.
        parseAtomType();
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            byte[] value = entry.getValue();
            switch (entry.getKey()) {
                case AtomConstants.COORDINATE:
                    parseCoordinate(value);
                    break;
                // A stored 15 gives a charge of -1, and 17 gives +1.
                case AtomConstants.CHARGE:
                    // stored as charge + 16
                    builder.setCharge(ConversionUtil.joinToInt(value) - 16);
                    break;
                case AtomConstants.ISOTOPE:
                    parseMassDifference(value);
                    break;
                case AtomConstants.RADICAL:
                    builder.setRadical(ConversionUtil.joinToInt(value));
                    break;
                case AtomConstants.ALIAS:
                    builder.setAlias(SkcParserUtil.readString(value));
                    break;
                case AtomConstants.VALENCE:
                    builder.setValence(ConversionUtil.joinToInt(value));
                    break;
                case AtomConstants.RING_BOND_COUNT:
                    builder.setRingBondCount(ConversionUtil.joinToInt(value));
                    break;
                case AtomConstants.SUBSTITUENT_COUNT:
                    builder.setSubstituentCount(ConversionUtil.joinToInt(value));
                    break;
                case AtomConstants.ATOM_MAP:
                    builder.setAtomMap(ConversionUtil.joinToInt(value));
                    break;
                case AtomConstants.REACTION_STEREO:
                    builder.setReactionStereo(ConversionUtil.joinToInt(value));
                    break;
                case AtomConstants.COLOR:
                    // Color and font apply only to graphical builders; a plain builder skips them.
                    if (builder instanceof GraphicalAtomBuilder) {
                        ((GraphicalAtomBuilder) builder).setColor(SkcParserUtil.parseColor(value));
                    }
                    break;
                case AtomConstants.FONT:
                    if (builder instanceof GraphicalAtomBuilder) {
                        ((GraphicalAtomBuilder) builder).setFont(SkcParserUtil.parseFont(value));
                    }
                    break;
                case CXNConstants.ATTACHMENT_POINT:
                    builder.setAttachmentPoint(ConversionUtil.joinToInt(value));
                    break;
                case CXNConstants.LINKNODE:
                    // the repeat count of the link node S-group, one when it has none
                    builder.setLinkNode(value != null ? ConversionUtil.joinToInt(value) : 1);
                    break;
                case CXNConstants.ORENHANCEDSTEREO:
                    builder.setEnhancedStereo(AtomBuilder.EnhancedStereo.OR, ConversionUtil.joinToInt(value));
                    break;
                case CXNConstants.ANDENHANCEDSTEREO:
                    builder.setEnhancedStereo(AtomBuilder.EnhancedStereo.AND, ConversionUtil.joinToInt(value));
                    break;
                case CXNConstants.ABSENHANCEDSTEREO:
                    // The absolute group carries no group number, so 0 is passed.
                    builder.setEnhancedStereo(AtomBuilder.EnhancedStereo.ABS, 0);
                    break;
                default:
            }
        }
        // add turns the collected settings into the atom that is returned.
        return builder.add();
    }

    private void parseAtomType() {
        // Only the first two bytes of the type property count; with no type property the type is 0
        // and the symbol decides.
        int type = node.hasProperty(AtomConstants.ATOMIC_NUMBER) ? ConversionUtil.joinToInt(node.getProperty(AtomConstants.ATOMIC_NUMBER), 0, 2) : 0;
        if (type == 270 || type == 271) {
            byte[] list = node.getProperty(AtomConstants.ATOM_LIST);
            // a count byte, then 2-byte atomic numbers
            int[] atnos = new int[list[0] & 0xFF];
            for (int i = 0; i < atnos.length; i++) {
                atnos[i] = ConversionUtil.joinToInt(list, 1 + 2 * i, 3 + 2 * i);
            }
            // Type 271 makes a NOT list and 270 an ordinary list.
            builder.setList(atnos, type == 271);
        } else if (type == AtomConstants.RGROUP_ATOM) {
            // The R-group number is read from the property whose key is the same RGROUP_ATOM
            // constant.
            builder.setRgroup(ConversionUtil.joinToInt(node.getProperty(AtomConstants.RGROUP_ATOM)));
        } else {
            String symbol = node.hasProperty(AtomConstants.SYMBOL) ? SkcParserUtil.readString(node.getProperty(AtomConstants.SYMBOL)) : "";
            // A type from 1 to 118 is taken as the atomic number. Any other type, such as 0, falls
            // back to PeriodicSystem.findAtomicNumber on the symbol, which is the empty string
            // when the node has no symbol property.
            atno = type > 0 && type <= 118 ? type : PeriodicSystem.findAtomicNumber(symbol);
            if (atno > 0) {
                builder.setElement(atno);
            } else {
                // query and pseudo atoms keep their symbol
                builder.setSymbol(symbol);
            }
        }
    }

    private void parseCoordinate(byte[] values) {
        // The first four bytes hold the bits of the x float and the next four those of the y
        // float, as the exporter writes them; scale then maps sketch units to model coordinates.
        double xCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 0, 4));
        double yCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 4, 8));
        DPoint3 coord = SkcParserUtil.scale(xCoord, yCoord, 0.0);
        builder.setCoordinates(coord.x, coord.y, 0.0);
    }

    /**
     * The difference from the element's rounded mass is stored plus 19; 0 means the natural
     * abundance.
     */
    private void parseMassDifference(byte[] values) {
        int stored = ConversionUtil.joinToInt(values);
        // A stored 20 on an element whose getMass is 12 gives 12 + 20 - 19 = 13. Without an
        // element (atno 0) the record is dropped.
        if (stored != 0 && atno > 0) {
            builder.setMassNumber(PeriodicSystem.getMass(atno) + stored - 19);
        }
    }
}
