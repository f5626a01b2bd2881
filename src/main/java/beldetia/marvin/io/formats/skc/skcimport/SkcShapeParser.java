/*
 * Turns one SKC shape node into a graphical object. parse sets the default pen color first, then
 * walks the node's properties. Outline points, bracket corners, bracket type, fill and corner
 * radius are set here. Every other key goes to SkcLineParser.parsePen, which handles thickness and
 * pen color and ignores the rest. builder.add finishes the object.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder.BracketType;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SgroupConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ShapeConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses a shape: a rectangle (2), rounded rectangle (3), ellipse (6) or bracket box (34). Its
 * bounding rectangle (13) holds left, top, right and bottom as 2-byte ints; a bracket box is
 * drawn by its corners (242) instead. The pen color (88) is the default color when absent.
 */
public class SkcShapeParser {
    private final transient GraphicalObjectBuilder builder;
    private final transient SkcTreeNode node;
    private final transient Color defaultColor;

    public SkcShapeParser(GraphicalObjectBuilder builder, SkcTreeNode node, Color defaultColor) {
        this.builder = builder;
        this.node = node;
        this.defaultColor = defaultColor;
    }

    public void parse() {
        // The default is set before the loop, so a pen color property met later overrides it.
        builder.setLineColor(defaultColor);
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            byte[] values = entry.getValue();
            switch (entry.getKey()) {
                case ShapeConstants.COORDINATE:
                    // When bracket corners exist the rectangle points are skipped, so the corners
                    // alone shape a bracket box, whichever property comes first.
                    if (!node.hasProperty(SgroupConstants.BRACKET_COORDINATE)) {
                        builder.setPolylinePoints(SkcLineParser.parsePoints(values));
                    }
                    break;
                case SgroupConstants.BRACKET_COORDINATE:
                    builder.setBracketCorners(SkcParserUtil.parseBracketCoordinates(values));
                    break;
                case SgroupConstants.BRACKET_TYPE:
                    // Only the ROUND constant gives a round bracket; any other value gives a
                    // square one.
                    builder.setBracketType(ConversionUtil.joinToInt(values) == Constants.SkcBracketTypes.ROUND
                            ? BracketType.ROUND : BracketType.SQUARE);
                    break;
                case ShapeConstants.FILL_COLOR:
                    builder.setFillColor(SkcParserUtil.parseColor(values));
                    break;
                case ShapeConstants.CURVE:
                    // a length in sketch units
                    builder.setCornerRadius(ConversionUtil.joinToInt(values) / Constants.HelperConstants.BONDLENGTH_SCALE_FACTOR);
                    break;
                default:
                    SkcLineParser.parsePen(builder, entry.getKey(), values);
            }
        }
        builder.add();
    }
}
