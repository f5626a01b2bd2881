// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import beldetia.core.builders.graphical.TextBoxBuilder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A text box: its text with each character's font and color, its alignment and corners.
 */
public class MTextBox {
    /** The font and color of one character. */
    public static class CharStyle {
        public Color color;
        public String family;
        public Set<TextBoxBuilder.FontStyle> style;
        public int size;

        public String toString() {
            return family + " " + style + " " + size + (color != null ? String.format(" %06x", color.getRGB() & 0xFFFFFF) : "");
        }
    }

    public final StringBuilder text = new StringBuilder();
    public final List<CharStyle> styles = new ArrayList<CharStyle>();
    public TextBoxBuilder.VerticalAlignment vertical;
    public TextBoxBuilder.HorizontalAlignment horizontal;
    public DPoint3 topLeft = new DPoint3();
    public DPoint3 bottomRight = new DPoint3();

    public String toString() {
        StringBuilder s = new StringBuilder("\"" + text + "\" " + topLeft + "-" + bottomRight
                + (vertical != null ? " " + vertical + "/" + horizontal : ""));
        String last = null;
        for (int i = 0; i < styles.size(); i++) {
            String style = styles.get(i).toString();
            if (!style.equals(last)) {
                s.append(" [").append(i).append(": ").append(style).append(']');
                last = style;
            }
        }
        return s.toString();
    }
}
