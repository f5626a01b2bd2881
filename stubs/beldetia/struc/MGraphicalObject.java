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
    public double thickness;
    public GraphicalObjectBuilder.ReactionArrowType reactionArrowType;
    public GraphicalObjectBuilder.BracketType bracketType;

    public MGraphicalObject(GraphicalObjectBuilder.GraphicalObjects kind) {
        this.kind = kind;
    }

    public void transform(CTransform3D t) {
        for (DPoint3 p : points) {
            t.transform(p);
        }
    }

    public String toString() {
        return kind + " " + Arrays.toString(points) + (reactionArrowType != null ? " reaction arrow " + reactionArrowType : "")
                + (bracketType != null ? " " + bracketType : "") + (lineColor != null ? " pen " + Integer.toHexString(lineColor.getRGB() & 0xFFFFFF) : "")
                + (thickness != 0 ? String.format(java.util.Locale.ROOT, " width %.4f", thickness) : "");
    }
}
