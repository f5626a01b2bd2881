package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.marvin.io.formats.skc.skcimport.Constants.RLogicConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Reads an R-logic object (type 20) and gives the Markush builder the logic of each R-group.
 * Property 50 holds, per R-group: the R-group number (2 bytes), the if-then R-group number
 * (2 bytes, 0 for none), the rest-H flag (1 byte), and the occurrence as a length byte and text
 * (such as "&gt;0" or "1-3").
 */
public class SkcRLogicParser<A, B> {
    private static final Logger LOGGER = Logger.getLogger(SkcRLogicParser.class.getName());

    private final transient SkcTreeNode node;
    private final transient MarkushStructureBuilder<A, B> markushBuilder;

    public SkcRLogicParser(SkcTreeNode node, MarkushStructureBuilder<A, B> markushBuilder) {
        this.node = node;
        this.markushBuilder = markushBuilder;
    }

    public void parse() {
        byte[] values = node.getProperty(RLogicConstants.TYPE);
        int pos = 0;
        while (pos < values.length) {
            int rgroup = ConversionUtil.joinToInt(values, pos, pos + 2);
            int ifThen = ConversionUtil.joinToInt(values, pos + 2, pos + 4);
            boolean restH = values[pos + 4] != 0;
            int length = ConversionUtil.joinToInt(values, pos + 5, pos + 6);
            String occurrence = new String(values, pos + 6, length, StandardCharsets.UTF_8);
            markushBuilder.setRLogic(rgroup, occurrence, restH, ifThen);
            LOGGER.finer("R-logic of R" + rgroup + " read.");
            pos += 6 + length;
        }
    }
}
