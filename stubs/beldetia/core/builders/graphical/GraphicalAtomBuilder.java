// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders.graphical;

import java.awt.Color;
import java.awt.Font;

/**
 * The drawing properties of an atom being built.
 */
public interface GraphicalAtomBuilder {
    void setColor(Color color);

    void setFont(Font font);
}
