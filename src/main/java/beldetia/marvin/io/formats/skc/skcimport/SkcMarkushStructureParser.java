/*
 * Builds a Markush structure from an skc tree in three passes over the root's children, all
 * written into one MarkushStructureBuilder. The passes run in this order: the root structure, then
 * the R-group definitions and their members, then the R-logic nodes. Molecule children are split
 * by SkcParserUtil.isItRgDefinition, so each is read either as part of the root or as a
 * definition, never both. Parsing of individual molecules and reactions is handed to
 * SkcMoleculeParser and SkcReactionMoleculeParser, which share the same factory.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

/**
 * Reads a Markush structure represented by an SkcTreeNode.
 *
 */
public class SkcMarkushStructureParser<A, B> {

    private final transient MarkushStructureBuilder<A, B> markushBuilder; 
    private final transient StructureBuilderFactory<A, B> factory;
    private final transient SkcTreeNode root;

    public SkcMarkushStructureParser(MarkushStructureBuilder<A, B> markushBuilder, 
            SkcTreeNode root, StructureBuilderFactory<A, B> factory) {
        this.markushBuilder = markushBuilder;
        this.root = root;
        this.factory = factory;
    }

    /**
     * The order is fixed: the root structure is set before any R-group member or R-logic node is
     * read.
     */
    public void parse() throws MolFormatException {
        readRoot();
        readDefinitions();
        readRLogic();
    }

    private void readDefinitions() throws MolFormatException {
        for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() == ObjectTypes.MOLECULE && SkcParserUtil.isItRgDefinition(node)) {
                readDefinition(node);
            }
        }
    }

    private void readRoot() throws MolFormatException {
        // A reaction root is parsed as a whole from the root node. Otherwise every non-definition
        // molecule child is parsed into one shared builder, so several fragments end up in a
        // single root molecule.
        if (SkcParserUtil.isItReaction(root)) {
            ReactionBuilder<A, B> rootReactionBuilder = factory.createReactionBuilder();
            SkcReactionMoleculeParser<A, B> reactionParser = new SkcReactionMoleculeParser<>(root, factory, rootReactionBuilder);
            reactionParser.parse();
            markushBuilder.setRootStructure(rootReactionBuilder.construct());
        } else {
            MoleculeBuilder<A, B> rootMoleculeBuilder = factory.createMoleculeBuilder();
            for (SkcTreeNode node : root.getChildren()) {
                if (node.getType() == ObjectTypes.MOLECULE && !SkcParserUtil.isItRgDefinition(node)) {
                    readRootFragment(node, rootMoleculeBuilder);
                }
            }
            markushBuilder.setRootStructure(rootMoleculeBuilder.construct());
        }
    }

    private void readRLogic() {
        for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() == ObjectTypes.RLOGIC) {
                SkcRLogicParser<A, B> rlParser = new SkcRLogicParser<A, B>(node, markushBuilder);
                rlParser.parse();
            }
        }
    }

    private void readDefinition(SkcTreeNode rgDefinition) throws MolFormatException {
        int rgDefinitionNo = readRgDefinitionNo(rgDefinition);
        readRgMembers(rgDefinition, rgDefinitionNo);
    }

    private void readRgMembers(SkcTreeNode rgDefinition, int rgDefinitionNo) throws MolFormatException {
        for (SkcTreeNode rgMember : rgDefinition.getChildren()) {
            if (rgMember.getType() == ObjectTypes.MOLECULE) {
                // Each molecule child gets its own member builder tied to the definition number.
                // construct() is called after parsing, and its result is not kept here.
                MoleculeBuilder<A, B> rgMemberBuilder = markushBuilder.createRgroupMemberBuilder(rgDefinitionNo);
                SkcMoleculeParser<A, B> moleculeParser = new SkcMoleculeParser<>(rgMember, rgMemberBuilder, factory);
                moleculeParser.parse();
                rgMemberBuilder.construct();
            }
        }
    }

    private int readRgDefinitionNo(SkcTreeNode node) {
        // Stays 0 when no RGROUP_ID child exists; when there are several, the last one read wins.
        int rgDefinitionNo = 0;
        for (SkcTreeNode rgIdInfo : node.getChildren()) {
            if (rgIdInfo.getType() == ObjectTypes.RGROUP_ID) {
                rgDefinitionNo = ConversionUtil.joinToInt(rgIdInfo.getProperty(ObjectTypes.RGROUP_DEFINITION_ID));
            }
        }
        return rgDefinitionNo;
    }

    private void readRootFragment(SkcTreeNode node, MoleculeBuilder<A, B> rgRootBuilder) throws MolFormatException {
            // Each call adds to the caller's builder rather than to a fresh one.
            SkcMoleculeParser<A, B> moleculeParser = new SkcMoleculeParser<>(node, rgRootBuilder, factory);
            moleculeParser.parse();
    }


}
