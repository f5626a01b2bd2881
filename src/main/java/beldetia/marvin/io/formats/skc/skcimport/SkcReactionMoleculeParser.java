/*
 * Reads a reaction tree by first locating and decoding the reaction arrow, then turning each
 * top-level molecule node into a reaction component. Each component's role is decided by where the
 * molecule's mean atom position lies relative to the arrow's end points. The arrow is parsed
 * before any molecule because every classification needs its end points. Parsing it also either
 * adds a drawn arrow or sets the reaction type on the builder. Arrow points and atom coordinates
 * both have their y values negated, so they are compared in one frame.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.ReactionBuilder.ComponentType;
import beldetia.core.builders.ReactionBuilder.ReactionType;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder.ReactionArrowType;
import beldetia.core.builders.graphical.GraphicalReactionBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ArrowConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.AtomConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.struc.util.moleculeutil.RxnMoleculeUtil;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.Map;

public class SkcReactionMoleculeParser<A, B> {

    private final transient ReactionBuilder<A, B> reactionBuilder;
    private final transient SkcTreeNode root;
    private final transient StructureBuilderFactory<A, B> factory;

    public SkcReactionMoleculeParser(SkcTreeNode root, StructureBuilderFactory<A, B> factory, ReactionBuilder<A, B> reactionBuilder) {
        this.reactionBuilder = reactionBuilder;
        this.factory = factory;
        this.root = root;
    }

    /**
     * Only direct children of the root are looked at, and each accepted molecule becomes one
     * component that is filled by a molecule parser and constructed before the next begins.
     */
    public void parse() throws MolFormatException {
        DPoint3[] arrowCoords = findAndParseArrow();

        for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() != ObjectTypes.MOLECULE)
                continue;

            // Molecules whose RGROUP_DEFINITION property has 2 as its first byte are left out of
            // the reaction entirely.
            if (node.hasProperty(ObjectTypes.RGROUP_DEFINITION) && node.getProperty(ObjectTypes.RGROUP_DEFINITION)[0] == 2)
                continue;

            // arrowCoords is a zero-length array when the tree holds no arrow, and it is passed on
            // unchanged to the type decision.
            ComponentType type = getComponentType(node, arrowCoords);
            MoleculeBuilder<A, B> componentBuilder = reactionBuilder.createComponentBuilder(type);

            SkcMoleculeParser<A, B> componentParser = new SkcMoleculeParser<A, B>(node, componentBuilder, factory);
            componentParser.parse();
            componentBuilder.construct();
        }
    }

    /**
     * Scans the root's children in order and stops at the first arrow, whether it is a direct
     * child or a child of a molecule. A molecule holding an arrow that comes before a top-level
     * arrow therefore wins. With no arrow the result stays empty and no arrow is added and no
     * reaction type is set.
     */
    @SuppressWarnings({"MagicConstant"})
    private DPoint3[] findAndParseArrow() {
        DPoint3[] result = new DPoint3[0];
        arrowsearch: for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() == ObjectTypes.RXN_ARROW) {
                result = parseArrow(node);
                break;
            } else if (node.getType() == ObjectTypes.MOLECULE) {
                //The arrow may also be stored as a child of a molecule.
                for (SkcTreeNode child : node.getChildren()) {
                    if (child.getType() == ObjectTypes.RXN_ARROW) {
                        result = parseArrow(child);
                        break arrowsearch;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Direction and type are the signed first byte of their values and default to 1 and 0 when
     * absent. Both position slots stay null unless a POSITION property is present. The end points
     * are reordered by direction before they are drawn, turned into a reaction type, or returned.
     */
    private DPoint3[] parseArrow(SkcTreeNode node) {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();

        DPoint3[] position = new DPoint3[2];
        int direction = 1;
        int type = 0;

        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();

            switch (entry.getKey()) {
                case ArrowConstants.ARROW_DIRECTION: //direction
                    direction = entry.getValue()[0];
                    break;
                case ArrowConstants.ARROW_TYPE: //type
                    type = entry.getValue()[0];
                    break;
                case ArrowConstants.POSITION: //position
                    position = parseCoordinates(entry.getValue());
                    break;
                default:
                    break;
            }
        }

        fixArrowEndPoints(position, direction);

        if (reactionBuilder instanceof GraphicalReactionBuilder) {
            GraphicalObjectBuilder arrowBuilder = ((GraphicalReactionBuilder) reactionBuilder).createGraphicalBuilder();
            DPoint3[] scaledPosition = new DPoint3[2];
            // Negating y again undoes the flip made in parseCoordinates, so the drawn arrow is
            // scaled from the file's own y values while the returned points keep the flipped
            // frame.
            scaledPosition[0] = SkcParserUtil.scale(position[0].x, -position[0].y, position[0].z);
            scaledPosition[1] = SkcParserUtil.scale(position[1].x, -position[1].y, position[1].z);
            arrowBuilder.setPolylinePoints(scaledPosition);
            arrowBuilder.setReactionArrowType(getArrowType(type, direction));
            arrowBuilder.add();
        } else {
            reactionBuilder.setReactionType(getReactionType(getArrowType(type, direction)));
        }

        return position;
    }

    private ReactionBuilder.ComponentType getComponentType(SkcTreeNode node, DPoint3[] arrowCoords) {
        DPoint3 molCenter = calcCenter(node);
        // calcCenter returns coordinate sums in x and y and the atom count in z, so dividing gives
        // the mean. For atoms read as (1, -2) and (3, -4), the sums are (4, -6) with z 2, giving
        // the centre (2, -3). With no coordinate-bearing atoms z is 0, and double division yields
        // NaN or infinity.
        molCenter.x /= molCenter.z;
        molCenter.y /= molCenter.z;
        molCenter.z = 0.0;

        return RxnMoleculeUtil.determineType(molCenter, arrowCoords);
    }

    /**
     * Descends into child molecules and atoms alike, and each atom COORDINATE property adds its
     * point and bumps the count. Folding the count into z at the end lets a recursive result,
     * added into the parent's running point, carry its count upward.
     */
    private DPoint3 calcCenter(SkcTreeNode node) {
        DPoint3 molCenter = new DPoint3(0, 0, 0);
        int atomCount = 0;
        for (SkcTreeNode atom : node.getChildren()) {
            if (atom.getType() == ObjectTypes.MOLECULE) {
                DPoint3 subMolCenter = calcCenter(atom);
                molCenter.add(subMolCenter);
            } else if (atom.getType() == ObjectTypes.ATOM) {
                DPoint3 subMolCenter = calcCenter(atom);
                molCenter.add(subMolCenter);

                Iterator<Map.Entry<Integer, byte[]>> propertyIterator = atom.getPropertyIterator();
                while (propertyIterator.hasNext()) {
                    Map.Entry<Integer, byte[]> entry = propertyIterator.next();
                    if (entry.getKey() == AtomConstants.COORDINATE) {  //atom coordinates
                        DPoint3 atomCoords = parseAtomCoordinates(entry.getValue());
                        molCenter.add(atomCoords);
                        atomCount++;
                    }
                }
            }
        }

        molCenter.z += atomCount;
        return molCenter;
    }

    /**
     * Bytes 0 to 4 and 4 to 8 are float bit patterns for x and y. z is 0 so that adding this point
     * to a running centre leaves the count held in z untouched.
     */
    private DPoint3 parseAtomCoordinates(byte[] values) {
        double xCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 0, 4));
        double yCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 4, 8));
        return new DPoint3(xCoord, -yCoord, 0);
    }

    /**
     * Direction 2 always swaps the ends. Directions 3, 4 and 5 put the smaller x first, or on
     * equal x the larger already-negated y first, so (5, 0) and (2, 0) with direction 4 become (2,
     * 0), (5, 0). Other directions keep the order as read.
     */
    private void fixArrowEndPoints(DPoint3[] arrowEndPoints, int direction) {
        switch (direction) {
            case 2:
                SkcParserUtil.swapPoints(arrowEndPoints);
                break;
            case 3:
            case 4:
            case 5:
                if (arrowEndPoints[0].x > arrowEndPoints[1].x) {
                    SkcParserUtil.swapPoints(arrowEndPoints);
                } else if (arrowEndPoints[0].x == arrowEndPoints[1].x) {
                    if (arrowEndPoints[0].y < arrowEndPoints[1].y) {
                        SkcParserUtil.swapPoints(arrowEndPoints);
                    }
                }
                break;
        }
    }

    /**
     * Each value is a two-byte integer in the order x1, y1, x2, y2.
     */
    private DPoint3[] parseCoordinates(byte[] values) {
        double x1Coord = ConversionUtil.joinToInt(values, 0, 2);
        double y1Coord = ConversionUtil.joinToInt(values, 2, 4);
        double x2Coord = ConversionUtil.joinToInt(values, 4, 6);
        double y2Coord = ConversionUtil.joinToInt(values, 6, 8);
        DPoint3[] arrowEndPoints = new DPoint3[2];
        arrowEndPoints[0] = new DPoint3(x1Coord, -y1Coord, 0);
        arrowEndPoints[1] = new DPoint3(x2Coord, -y2Coord, 0);
        return arrowEndPoints;
    }

    /**
     * Needs a ReactionType constant named like the arrow type; Enum.valueOf throws
     * IllegalArgumentException otherwise.
     */
    private ReactionType getReactionType(ReactionArrowType arrowType) {
        return ReactionType.valueOf(arrowType.name());
    }

    /**
     * Types -1, 0 and 3 give RESONANCE only with direction 3, so type 3 with direction 1 yields
     * DEFAULT. Types 2 and 4 ignore direction, and any other type falls back to DEFAULT.
     */
    private ReactionArrowType getArrowType(int type, int direction) {
        ReactionArrowType result;
        switch (type) {
            case -1:
            case 0: //standard arrow
                if (direction == 3) {
                    result = ReactionArrowType.RESONANCE;
                } else {
                    result = ReactionArrowType.DEFAULT;
                }
                break;
            case 2: //hollow arrow
                result = ReactionArrowType.RETROSYNTHETIC;
                break;
            case 3: //resonance arrow
                if (direction == 3) {
                    result = ReactionArrowType.RESONANCE;
                } else {
                    result = ReactionArrowType.DEFAULT;
                }
                break;
            case 4: //equilibrium arrow
                result = ReactionArrowType.EQUILIBRIUM;
                break;
            default:
                result = ReactionArrowType.DEFAULT;
        }
        return result;
    }
}
