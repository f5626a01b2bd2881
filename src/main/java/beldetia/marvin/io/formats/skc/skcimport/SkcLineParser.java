package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.skcimport.Constants.CircleArcConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.LineConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SplineConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses a line (4), a spline or bracket element (8), an arc or segment (24) or a reaction arrow
 * drawn as a line (14). Its end points (13) are two x, y pairs of 2-byte ints; a spline's points
 * (17) are such pairs too. An arc's 205 holds its centre and a point on it between the ends. The
 * arrow heads (56) are flags: 1 at the last point, 2 at the first. The pen color (88) is the
 * default color when absent.
 */
public class SkcLineParser {
    private final transient GraphicalObjectBuilder builder;
    private final transient SkcTreeNode node;
    private final transient Color defaultColor;

    public SkcLineParser(GraphicalObjectBuilder builder, SkcTreeNode node, Color defaultColor) {
        this.builder = builder;
        this.node = node;
        this.defaultColor = defaultColor;
    }

    public void parse() {
        builder.setLineColor(defaultColor);
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            byte[] values = entry.getValue();
            switch (entry.getKey()) {
                case LineConstants.COORDINATE:
                    if (!node.hasProperty(SplineConstants.POINTS)) {
                        builder.setPolylinePoints(parsePoints(values));
                    }
                    break;
                case SplineConstants.POINTS:
                    builder.setPolylinePoints(parsePoints(values));
                    break;
                case CircleArcConstants.ARC_ANGLE:
                    DPoint3[] ends = rawPoints(node.getProperty(LineConstants.COORDINATE));
                    DPoint3[] arc = rawPoints(values);
                    builder.setArcAngle(SkcParserUtil.calculateAngle(ends[0], ends[1], arc[1], arc[0]));
                    break;
                case LineConstants.ARROW_ELEMENT:
                    int heads = ConversionUtil.joinToInt(values);
                    builder.setArrowHeads((heads & 2) != 0, (heads & 1) != 0);
                    break;
                case LineConstants.ARROW_TYPE:
                    builder.setArrowHeadType(ConversionUtil.joinToInt(values));
                    break;
                case LineConstants.ARROW_SIZES:
                    builder.setArrowHeadSize(SkcParserUtil.scaleArrowLength(ConversionUtil.joinToInt(values, 0, 2)),
                            SkcParserUtil.scaleArrowWidth(ConversionUtil.joinToInt(values, 2, 4)));
                    break;
                default:
                    parsePen(builder, entry.getKey(), values);
            }
        }
        builder.add();
    }

    /**
     * Sets what lines and shapes share: the pen width (5, in tenths) and color (88).
     */
    static void parsePen(GraphicalObjectBuilder builder, int key, byte[] values) {
        if (key == LineConstants.THICKNESS) {
            builder.setThickness(SkcParserUtil.scaleThickness(ConversionUtil.joinToInt(values) / 10.0));
        } else if (key == LineConstants.LINE_COLOR) {
            builder.setLineColor(SkcParserUtil.parseColor(values));
        }
    }

    /**
     * The x, y pairs of 2-byte ints, as read.
     */
    private static DPoint3[] rawPoints(byte[] values) {
        DPoint3[] points = new DPoint3[values.length / 4];
        for (int i = 0; i < points.length; i++) {
            points[i] = new DPoint3(ConversionUtil.joinToInt(values, 4 * i, 4 * i + 2),
                    ConversionUtil.joinToInt(values, 4 * i + 2, 4 * i + 4), 0);
        }
        return points;
    }

    /**
     * The x, y pairs of 2-byte ints, scaled.
     */
    static DPoint3[] parsePoints(byte[] values) {
        DPoint3[] points = rawPoints(values);
        for (int i = 0; i < points.length; i++) {
            points[i] = SkcParserUtil.scale(points[i].x, points[i].y, 0);
        }
        return points;
    }
}
