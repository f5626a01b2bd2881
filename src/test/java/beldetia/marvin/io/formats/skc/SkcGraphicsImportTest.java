/*
 * Tests how SkcImportModule turns SKC graphics into the document's graphical objects and text
 * boxes. It covers a sample reaction with an arrow, hand-built rectangles, ellipses, brackets and
 * text blocks, and a plus sign between reaction parts. Inputs are built with SkcBytes or read from
 * sample resources, and the assertions read doc.objects, doc.textBoxes and the main molecule.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.core.builders.graphical.GraphicalObjectBuilder.BracketType;
import beldetia.core.builders.graphical.GraphicalObjectBuilder.GraphicalObjects;
import beldetia.core.builders.graphical.TextBoxBuilder.FontStyle;
import beldetia.core.builders.graphical.TextBoxBuilder.HorizontalAlignment;
import beldetia.core.builders.graphical.TextBoxBuilder.VerticalAlignment;
import beldetia.struc.MDocument;
import beldetia.struc.MGraphicalObject;
import beldetia.struc.MTextBox;
import org.junit.Test;

import java.awt.Color;
import java.io.IOException;
import java.util.Set;

import static beldetia.marvin.io.formats.skc.SkcBytes.shorts;
import static beldetia.marvin.io.formats.skc.SkcImportModuleTest.concat;
import static beldetia.marvin.io.formats.skc.SkcImportModuleTest.main;
import static beldetia.marvin.io.formats.skc.SkcImportModuleTest.symbols;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SkcGraphicsImportTest {

    /** The sample holds its three molecules in two molecule objects, and a line with an arrow head. */
    @Test
    public void esterification() throws IOException {
        MDocument doc = SkcImportModuleTest.importSample("esterification.skc");
        assertEquals("CCOOOCCCCOOCC", symbols(main(doc)));
        assertEquals(10, main(doc).getBondCount());
        assertEquals(1, doc.objects.size());
        MGraphicalObject arrow = doc.objects.get(0);
        assertEquals(GraphicalObjects.LINE, arrow.kind);
        assertTrue(arrow.headAtEnd);
        assertEquals(2, arrow.points.length);
    }

    @Test
    public void shapesBracketsAndTextBoxes() throws IOException {
        // A colour record (88) at document level, set to blue, comes first; the ellipse and the
        // text style, which set no colour of their own, are expected in that blue.
        SkcBytes skc = new SkcBytes().rec(88, 0, 0, 255);
        // The rectangle spans 130 units each way, and its second point is expected at plus and
        // minus 130/129.8, the side divided by 129.8 with the sign of y reversed; its own colour
        // record, red, takes the place of the document's blue.
        skc.obj(2).rec(13, shorts(1435, 959, 1565, 1089)).rec(88, 255, 0, 0).rec(5, 14);
        skc.obj(6).rec(13, shorts(1435, 959, 1565, 1089));
        // Two bracket objects (34) with four points each follow, and only the second has record
        // 247; just one bracket is expected in doc.objects, making three objects in all.
        skc.obj(34).rec(242, concat(new int[]{0}, shorts(1400, 900, 1400, 900, 1600, 900, 1600, 1000)));
        skc.obj(34).rec(242, concat(new int[]{0}, shorts(1400, 900, 1400, 1000, 1600, 900, 1600, 1000))).rec(247, 1);
        // Text AB with alignment 34, character 0 in style 0 and character 1 in style 1; the styles
        // are given as style byte 1 at 120 tenths and style byte 0 at 100 tenths, which are
        // expected as BOLD 12 and PLAIN 10, centred both ways.
        skc.obj(9).rec(13, shorts(1435, 959, 1565, 1089)).textBlock("AB", 34, new int[]{0, 1}, "Arial", 1, 120, 0, 100);
        // This second frame's text block (21) holds only three two-byte values, and it is expected
        // to give no text box, since the document ends up with one.
        skc.obj(9).rec(13, shorts(1435, 959, 1565, 1089)).rec(21, shorts(40, 0, 0));
        MDocument doc = skc.importDocument(null);

        assertEquals(3, doc.objects.size());
        MGraphicalObject rectangle = doc.objects.get(0);
        assertEquals(GraphicalObjects.RECTANGLE, rectangle.kind);
        assertEquals(Color.RED, rectangle.lineColor);
        assertEquals(0.125, rectangle.thickness, 1e-9);
        assertEquals(130 / 129.8, rectangle.points[1].x, 1e-9);
        assertEquals(-130 / 129.8, rectangle.points[1].y, 1e-9);
        MGraphicalObject ellipse = doc.objects.get(1);
        assertEquals(GraphicalObjects.ELLIPSE, ellipse.kind);
        assertEquals(Color.BLUE, ellipse.lineColor);
        MGraphicalObject bracket = doc.objects.get(2);
        assertEquals(GraphicalObjects.BRACKET, bracket.kind);
        assertEquals(BracketType.ROUND, bracket.bracketType);
        assertEquals(4, bracket.points.length);

        assertEquals(1, doc.textBoxes.size());
        MTextBox box = doc.textBoxes.get(0);
        assertEquals("AB", box.text.toString());
        assertEquals(VerticalAlignment.CENTER, box.vertical);
        assertEquals(HorizontalAlignment.CENTER, box.horizontal);
        assertEquals("Arial", box.styles.get(0).family);
        assertEquals(Set.of(FontStyle.BOLD), box.styles.get(0).style);
        assertEquals(12, box.styles.get(0).size);
        assertEquals(Set.of(FontStyle.PLAIN), box.styles.get(1).style);
        assertEquals(10, box.styles.get(1).size);
        // The text block writes no colour bytes, so the blue expected here can only come from the
        // document's colour record.
        assertEquals(Color.BLUE, box.styles.get(1).color);
    }

    @Test
    public void plusInReactionIsDropped() throws IOException {
        SkcBytes skc = new SkcBytes();
        SkcReactionImportTest.ethane(skc, 1100, 959);
        // The plus sign between the two ethanes, ahead of the arrow, is expected to be dropped: no
        // text box remains, and the arrow is the only object.
        skc.obj(9).rec(13, shorts(1300, 940, 1320, 980)).textBlock("+", 34, new int[]{0}, "Arial", 0, 120);
        SkcReactionImportTest.arrow(skc, 1400, 1600, 0, 1);
        SkcReactionImportTest.ethane(skc, 1700, 959);
        MDocument doc = skc.importDocument(null);

        assertEquals(0, doc.textBoxes.size());
        assertEquals(1, doc.objects.size());
    }
}
