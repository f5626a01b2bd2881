package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.awt.Color;

/**
 * Shell until issue #4 lands.
 */
public class SkcLineParser {
    public SkcLineParser(GraphicalObjectBuilder builder, SkcTreeNode node, Color defaultColor) {
    }

    public void parse() {
    }
}
