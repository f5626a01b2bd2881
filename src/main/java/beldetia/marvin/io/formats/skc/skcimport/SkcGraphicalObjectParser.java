/*
 * Reads the graphical objects of a document. parse() walks the direct children of the root node
 * and, by each child's type, asks the DocumentBuilder for a new object or text-box builder. It
 * hands that builder to a shape, line or text-box parser together with the node and the default
 * color. A builder is created only inside the case that uses it, so skipped nodes add nothing. The
 * parseRxnArrows flag chosen at construction decides whether reaction-arrow nodes become lines,
 * and it is passed negated to the text-box parser.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.awt.Color;

/**
 * Parses skc file representations of an MDocument.
 */
public class SkcGraphicalObjectParser<A, B> {

    private final transient SkcTreeNode root;
    private transient boolean parseRxnArrows = true;

    private final transient DocumentBuilder<A, B> builder;
    private final transient Color defaultColor;
    
    /**
     * Constructor for a parser.
     *
     * @param rootNode document root
     * @param builder building tool
     * @param parseRxnArrows whether reaction arrows are parsed as lines
     * @param defaultColor color used when an object has none
     */
    public SkcGraphicalObjectParser(final SkcTreeNode rootNode, final DocumentBuilder<A, B> builder, final boolean parseRxnArrows, final Color defaultColor) {
        this.root = rootNode;
        this.parseRxnArrows = parseRxnArrows;
        this.builder = builder;
        this.defaultColor = defaultColor;
    }

    /**
     * Parses a tree which contains information about the graphical objects
     * which belongs to the MDocument.
     */
    public void parse() {

        // Only direct children are visited. The switch has no default, so types not named in it
        // are skipped.
        for (SkcTreeNode node : root.getChildren()) {
            switch (node.getType()) {
                case ObjectTypes.RECTANGLE: {
                    SkcShapeParser rectangleParser = new SkcShapeParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.RECTANGLE), node, defaultColor);
                    rectangleParser.parse();
                    break;
                }
                case ObjectTypes.ROUNDED_RECTANGLE: {
                    SkcShapeParser roundedRectangleParser = new SkcShapeParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.ROUNDEDRECTANGLE), node, defaultColor);
                    roundedRectangleParser.parse();
                    break;
                }
                // Plain lines, circle arcs and splines all go through SkcLineParser as LINE
                // objects.
                case ObjectTypes.LINE:      //BASIC
                case ObjectTypes.CIRCLE_ARC:     //TEXT BOX SEGMENT
                case ObjectTypes.SPLINE: {    //BRACKET ELEMENT
                    SkcLineParser lineParser = new SkcLineParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.LINE), node, defaultColor);
                    lineParser.parse();
                    break;
                }
                case ObjectTypes.ELLIPSE: {
                    SkcShapeParser ellipseParser = new SkcShapeParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.ELLIPSE), node, defaultColor);
                    ellipseParser.parse();
                    break;
                }
                case ObjectTypes.TEXTBOX: {
                    SkcTextBoxParser textBoxParser = new SkcTextBoxParser(builder.createTextBoxBuilder(), node, defaultColor, !parseRxnArrows);
                    textBoxParser.parse();
                    break;
                }
                case ObjectTypes.RXN_ARROW:    //REACTION_BOX
                    // When the flag is false, no line builder is requested, so the arrow leaves no
                    // object.
                    if (parseRxnArrows) {
                        SkcLineParser lineParser = new SkcLineParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.LINE), node, defaultColor);
                        lineParser.parse();
                    }
                    break;
                case ObjectTypes.SGROUP: {    //BRACKET_BOX
                    // A bracket object is built only when
                    // SkcParserUtil.hasDifferentBracketCoordinates accepts the node; otherwise the
                    // group node adds nothing.
                    if (SkcParserUtil.hasDifferentBracketCoordinates(node)) {
                        SkcShapeParser bracketParser = new SkcShapeParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.BRACKET), node, defaultColor);
                        bracketParser.parse();
                        break;
                    } else {
                        break;
                    }
                }
            } //switch
        } //for

    }
}
