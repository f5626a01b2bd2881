// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;
import java.util.Set;

/**
 * Builds a text box; add() puts it into the document.
 */
public interface TextBoxBuilder {
    enum VerticalAlignment { TOP, CENTER, BOTTOM }

    enum HorizontalAlignment { LEFT, CENTER, RIGHT }

    enum FontStyle { PLAIN, BOLD, ITALIC, SUPERSCRIPT, SUBSCRIPT }

    void addText(String text);

    /** Selects the characters from start to end (exclusive); an end of -1 selects to the end. */
    void selectText(int start, int end);

    void setSelectedFontColor(Color color);

    void setSelectedFont(String family, Set<FontStyle> style, int size);

    void setAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal);

    void setTopLeftCoordinate(DPoint3 point);

    void setBottomRightCoordinate(DPoint3 point);

    void add();
}
