package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.skcimport.Constants.CXNConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.HeaderConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SgroupConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SuperAtomConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Builds a document from the tree that SkcParser read: a Markush structure, a reaction or one
 * molecule of all molecule objects, then the graphical objects.
 *
 * @param <A> Atom representation.
 * @param <B> Bond representation.
 */
public class SkcTreeParser<A, B> {
    private static final Logger LOGGER = Logger.getLogger(SkcTreeParser.class.getName());

    private final transient SkcTreeNode root;
    private final transient boolean fixSgroups;

    /**
     * @param root the header node, root of the tree
     * @param fixSgroups whether abbreviations with more than two attachment atoms are lifted into
     *                   plain atoms and bonds instead of being refused
     */
    public SkcTreeParser(SkcTreeNode root, boolean fixSgroups) {
        this.root = root;
        this.fixSgroups = fixSgroups;
    }

    /**
     * Builds the structure and the graphical objects. The structure gets the name of the header's
     * property 64; arrows are drawn as lines unless the sketch is a reaction.
     *
     * @throws MolFormatException if the stream had no header record (the root is null)
     */
    public void readGraphicalStructure(DocumentBuilder<A, B> factory) throws MolFormatException {
        if (root == null) {
            throw new MolFormatException("No SKC header record found.");
        }
        if (fixSgroups) {
            liftAbbreviations(root);
        }
        boolean reaction = SkcParserUtil.isItReaction(root);
        Molecule structure;
        if (SkcParserUtil.isItMarkushStructure(root)) {
            MarkushStructureBuilder<A, B> markushBuilder = factory.createMarkushStructureBuilder();
            new SkcMarkushStructureParser<A, B>(markushBuilder, root, factory).parse();
            structure = markushBuilder.construct();
        } else if (reaction) {
            ReactionBuilder<A, B> reactionBuilder = factory.createReactionBuilder();
            new SkcReactionMoleculeParser<A, B>(root, factory, reactionBuilder).parse();
            structure = reactionBuilder.construct();
        } else {
            MoleculeBuilder<A, B> moleculeBuilder = factory.createMoleculeBuilder();
            for (SkcTreeNode node : root.getChildrenWithType(ObjectTypes.MOLECULE)) {
                new SkcMoleculeParser<A, B>(node, moleculeBuilder, factory).parse();
            }
            structure = moleculeBuilder.construct();
        }
        structure.setName(SkcParserUtil.readMoleculeName(root));
        LOGGER.fine("Structure read.");

        Color defaultColor = root.hasProperty(HeaderConstants.COLOR) ? SkcParserUtil.parseColor(root.getProperty(HeaderConstants.COLOR)) : Color.BLACK;
        new SkcGraphicalObjectParser<A, B>(root, factory, !reaction, defaultColor).parse();
        LOGGER.fine("Graphical objects read.");
    }

    /**
     * Lifts each abbreviation that checkNonsupportedAbbreviations refuses into plain atoms and
     * bonds of its molecule, and marks the abbreviation node to be skipped (9000).
     */
    private void liftAbbreviations(SkcTreeNode mol) throws MolFormatException {
        // The lifted atoms and bonds are appended, so only the children present at the start are visited.
        int childCount = mol.getChildCount();
        for (int i = 0; i < childCount; i++) {
            SkcTreeNode node = mol.getChild(i);
            if (node.getType() == ObjectTypes.MOLECULE) {
                liftAbbreviations(node);
            } else if (SkcParserUtil.isNonsupportedAbbreviation(node, mol)) {
                List<Integer> crossingBonds = SkcParserUtil.getCrossingBondIndices(node.getProperty(SuperAtomConstants.ATTACHMENT_BONDS));
                List<Integer> attachmentAtoms = SkcParserUtil.markAbbreviationAttachmentPoints(node,
                        findAttachmentInformation(node), crossingBonds.size());
                Map<Integer, Integer> indices = SkcParserUtil.fixWrongAbbreviationNodes(attachmentAtoms, crossingBonds, node, i);
                // The lifted attachment atoms are plain atoms now, not attachment points of a group.
                for (int lifted : indices.values()) {
                    mol.getChild(lifted).removeProperty(CXNConstants.ATTACHMENT_POINT);
                }
                indices.putAll(SkcParserUtil.liftAtoms(node));
                SkcParserUtil.liftBonds(node, indices);
                node.addProperty(CXNConstants.LEAVING_GROUP, null);
            }
        }
    }

    /**
     * Property 164 (attachment points) of the abbreviation's contracted superatom S-group.
     */
    private static byte[] findAttachmentInformation(SkcTreeNode abbreviation) throws MolFormatException {
        for (SkcTreeNode sgroup : abbreviation.getChildrenWithType(ObjectTypes.SGROUP)) {
            if (sgroup.hasProperty(SgroupConstants.CONTRACTED)) {
                return sgroup.getProperty(SgroupConstants.ATTACH_POINTS);
            }
        }
        throw new MolFormatException("The file does not contain attachment point information.");
    }
}
