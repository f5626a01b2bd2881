// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;

import java.awt.Color;
import java.util.Arrays;

/**
 * A drawn object of a document: a shape, line, bracket or reaction arrow, with its points.
 */
public class MGraphicalObject {
    public final GraphicalObjectBuilder.GraphicalObjects kind;
    public DPoint3[] points = new DPoint3[0];
    public Color lineColor;
    public Color fillColor;
    public double thickness;
    public boolean headAtStart, headAtEnd;
    public int headType;
    public double headLength, headWidth;
    public double arcAngle;
    public double cornerRadius;
    public GraphicalObjectBuilder.ReactionArrowType reactionArrowType;
    public GraphicalObjectBuilder.BracketType bracketType;

    public MGraphicalObject(GraphicalObjectBuilder.GraphicalObjects kind) {
        this.kind = kind;
    }

    /**
     * Transforms the points; the corner radius is scaled by the square root of the xy area scale.
     */
    public void transform(CTransform3D t) {
        for (DPoint3 p : points) {
            t.transform(p);
        }
        cornerRadius *= Math.sqrt(Math.abs(t.m00 * t.m11 - t.m01 * t.m10));
    }

    public String toString() {
        return kind + " " + Arrays.toString(points) + (reactionArrowType != null ? " reaction arrow " + reactionArrowType : "")
                + (bracketType != null ? " " + bracketType : "") + (lineColor != null ? " pen " + rgb(lineColor) : "")
                + (fillColor != null ? " fill " + rgb(fillColor) : "")
                + (thickness != 0 ? String.format(java.util.Locale.ROOT, " width %.4f", thickness) : "")
                + (headAtStart || headAtEnd ? String.format(java.util.Locale.ROOT, " head%s%s type %d size %.2fx%.2f",
                        headAtStart ? " start" : "", headAtEnd ? " end" : "", headType, headLength, headWidth) : "")
                + (arcAngle != 0 ? String.format(java.util.Locale.ROOT, " arc %.1f", arcAngle) : "")
                + (cornerRadius != 0 ? String.format(java.util.Locale.ROOT, " corner %.3f", cornerRadius) : "");
    }

    private static String rgb(Color color) {
        return String.format("%06x", color.getRGB() & 0xFFFFFF);
    }
}
