/*
 * Reads one text-box node of an SKC tree into a TextBoxBuilder, applying coordinates, styled text
 * and font colour in the order the node's properties are iterated. parseText decodes the
 * alignment, a table of font runs and the text, and sets the flags that decide the outcome. The
 * box is added only when the text block is large enough and well formed, and a lone "+" is dropped
 * inside a reaction but drawn with a widened box otherwise. Because parseCoordinate reads plus,
 * the widening only takes effect when TEXT is iterated before COORDINATE.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.marvin.io.formats.skc.skcimport.Constants.TextBoxConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SkcTextBoxParser {

    private final transient TextBoxBuilder builder;
    private final transient SkcTreeNode node;
    /**
     * Colour given to every character in parseText; it starts as the constructor value and is
     * replaced by a FONT_COLOR property.
     */
    private transient Color fontColor;
    private final transient boolean reaction;

    /**
     * Set for a "+" text inside a reaction, in which case parse skips adding the box.
     */
    private transient boolean reactionPlus = false;
    /**
     * Two-byte size read first in parseText. It is reset to 0 for malformed text so parse skips
     * the box, and stays 0 when there is no TEXT property.
     */
    private transient int textBoxSize;
    private transient boolean plus = false;

    public SkcTextBoxParser(TextBoxBuilder builder, SkcTreeNode node, Color fontColor, boolean reaction) {
        this.builder = builder;
        this.fontColor = fontColor;
        this.node = node;
        this.reaction = reaction;
    }

    public void parse() {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            switch (entry.getKey()) {
                case TextBoxConstants.COORDINATE:
                    parseCoordinate(entry.getValue());
                    break;
                case TextBoxConstants.TEXT:
                    parseText(entry.getValue());
                    break;
                case TextBoxConstants.FONT_COLOR:
                    parseColor(entry.getValue());
                    break;
                default:
                    break;
            }
        }
        // Boxes whose text block is under 50, or was rejected as malformed, are not added.
        if (!reactionPlus && textBoxSize >= 50) {
            builder.add();
        }
    }

    private void parseColor(byte[] values) {
        fontColor = SkcParserUtil.parseColor(values);
        // Colours the selection from 0 to -1 directly, in addition to fontColor being used for
        // characters added later by parseText.
        builder.selectText(0, -1);
        builder.setSelectedFontColor(fontColor);
    }

    private void parseText(byte[] values) {
        textBoxSize = ConversionUtil.joinToInt(values, 0, 2);
        if (textBoxSize < 50) {
            return;
        }
        // The data is too short to hold the alignment field at bytes 26-28.
        if (values.length < 28) {
            textBoxSize = 0;
            return;
        }
        int alignment = ConversionUtil.joinToInt(values, 26, 28);
        // Codes not listed here leave the builder's alignment unchanged.
        switch (alignment) {
            case 17:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP, TextBoxBuilder.HorizontalAlignment.LEFT);
                break;
            case 18:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP, TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 20:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP, TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;
            case 33:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.LEFT);
                break;
            case 34:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 36:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;
            case 65:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM, TextBoxBuilder.HorizontalAlignment.LEFT);
                break;
            case 66:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM, TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 68:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM, TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;
            default:
                break;
        }

        // Count of 35-byte font runs starting at byte 28. The last run ends at 63 + (count - 1) *
        // 35, which must fit in the data and is computed in long to avoid int overflow. For
        // example, count 2 needs at least 98 bytes, while count 0 passes and places the text at
        // byte 28.
        int count = ConversionUtil.joinToInt(values, 18, 20);
        if (count < 0 || 63L + (count - 1) * 35L > values.length) {
            textBoxSize = 0;
            return;
        }
        String[] family = new String[count];
        int[] fontSize = new int[count];
        Set<TextBoxBuilder.FontStyle>[] fontStyle = new Set[count];
        for (int i = 0; i < count; i++) {
            family[i] = SkcParserUtil.readFont(Arrays.copyOfRange(values, 28 + i * 35, 50 + i * 35));
            // Within each run the family is in bytes 0-22, the one-byte style at 32 and the
            // two-byte size at 33-35. The size is divided by 10 with truncation, so 125 becomes
            // 12.
            fontSize[i] = ConversionUtil.joinToInt(values, 61 + i * 35, 63 + i * 35) / 10;
            int style = ConversionUtil.joinToInt(values, 60 + i * 35, 61 + i * 35);
            fontStyle[i] = convertToFontStyle(style);
        }
        // The text length sits at bytes 14-16, and the text itself follows the last font run.
        int textLength = ConversionUtil.joinToInt(values, 14, 16);
        String text = SkcParserUtil.readDataText(values, 63 + (count - 1) * 35, textLength);
        if (text.equals("+") && reaction) {
            reactionPlus = true;
        } else if (text.equals("+")) {
            plus = true;
        }

        // There is one style index per character. Each character is selected alone and coloured,
        // and it gets a font only when its index names an existing run.
        int[] styleIndexes = SkcParserUtil.readTextSyteIndexes(values, 63 + (count - 1) * 35, textLength);
        builder.addText(text);
        for (int i = 0; i < styleIndexes.length; i++) {
            builder.selectText(i, i + 1);
            builder.setSelectedFontColor(fontColor);
            if (styleIndexes[i] < 0 || styleIndexes[i] >= count) {
                continue;
            }
            builder.setSelectedFont(family[styleIndexes[i]], fontStyle[styleIndexes[i]], fontSize[styleIndexes[i]]);
        }
    }

    /**
     * Style 0 maps to PLAIN alone; otherwise bits 1, 2, 8 and 16 add BOLD, ITALIC, SUPERSCRIPT and
     * SUBSCRIPT. For example, 3 gives BOLD and ITALIC, while 4 gives an empty set.
     */
    private Set<TextBoxBuilder.FontStyle> convertToFontStyle(int style) {
        Set<TextBoxBuilder.FontStyle> result = EnumSet.noneOf(TextBoxBuilder.FontStyle.class);
        if (style == 0) {
            result.add(TextBoxBuilder.FontStyle.PLAIN);
            return result;
        }
        if ((style & 1) != 0) {
            result.add(TextBoxBuilder.FontStyle.BOLD);
        }
        if ((style & 2) != 0) {
            result.add(TextBoxBuilder.FontStyle.ITALIC);
        }
        if ((style & 8) != 0) {
            result.add(TextBoxBuilder.FontStyle.SUPERSCRIPT);
        }
        if ((style & 16) != 0) {
            result.add(TextBoxBuilder.FontStyle.SUBSCRIPT);
        }
        return result;
    }

    private void parseCoordinate(byte[] values) {
        // Four two-byte values give the top-left and bottom-right corners in unscaled units.
        double xTL = ConversionUtil.joinToInt(values, 0, 2);
        double yTL = ConversionUtil.joinToInt(values, 2, 4);
        double xBR = ConversionUtil.joinToInt(values, 4, 6);
        double yBR = ConversionUtil.joinToInt(values, 6, 8);
        // a standalone "+" sign gets its box widened on every side
        if (plus) {
            // Each side moves by 5 * 20 = 100 units before scaling, so (1000, 1000)-(1200, 1200)
            // becomes (900, 900)-(1300, 1300).
            double borderSize = 20;
            xTL -= borderSize * 5;
            yTL -= borderSize * 5;
            xBR += borderSize * 5;
            yBR += borderSize * 5;
        }
        DPoint3 topLeft = SkcParserUtil.scale(xTL, yTL, 0.0);
        DPoint3 bottomRight = SkcParserUtil.scale(xBR, yBR, 0.0);
        builder.setTopLeftCoordinate(topLeft);
        builder.setBottomRightCoordinate(bottomRight);
    }
}
