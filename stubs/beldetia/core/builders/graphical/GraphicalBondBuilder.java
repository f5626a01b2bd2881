// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders.graphical;

import java.awt.Color;

/**
 * The drawing properties of a bond being built.
 */
public interface GraphicalBondBuilder {
    enum DisplayMode { PLAIN, BOLD, HASHED }

    void setDisplayMode(DisplayMode mode);

    void setThickness(double thickness);

    void setColor(Color color);
}
