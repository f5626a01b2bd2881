// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;

/**
 * Builds one drawn object; add() puts it into the document (or onto its S-group).
 */
public interface GraphicalObjectBuilder {
    enum GraphicalObjects { RECTANGLE, ROUNDEDRECTANGLE, LINE, ELLIPSE, BRACKET }

    enum BracketType { ROUND, SQUARE }

    enum ReactionArrowType { DEFAULT, RESONANCE, RETROSYNTHETIC, EQUILIBRIUM }

    void setPolylinePoints(DPoint3[] points);

    void setReactionArrowType(ReactionArrowType type);

    void setBracketType(BracketType type);

    void setBracketCorners(DPoint3[] corners);

    void setThickness(double thickness);

    void setLineColor(Color color);

    void setFillColor(Color color);

    /** Whether the first point, the last point or both carry an arrow head. */
    void setArrowHeads(boolean atStart, boolean atEnd);

    void setArrowHeadType(int type);

    void setArrowHeadSize(double length, double width);

    /** The signed angle in degrees that an arc sweeps from its first point to its last. */
    void setArcAngle(double angle);

    /** The corner radius of a rounded rectangle. */
    void setCornerRadius(double radius);

    void add();
}
