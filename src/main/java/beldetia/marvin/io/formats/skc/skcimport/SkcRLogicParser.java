package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

/**
 * Shell until issue #3 lands.
 */
public class SkcRLogicParser<A, B> {
    public SkcRLogicParser(SkcTreeNode node, MarkushStructureBuilder<A, B> markushBuilder) {
    }

    public void parse() {
    }
}
