package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.AttachedDataBuilder.ContextType;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.marvin.io.formats.skc.skcimport.Constants.AttachedDataConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * Parses an attached data node (type 35) into a data S-group: its name (252), its value from the
 * text block (21), its unit (254), the atoms it relates to (251) with its context, and its
 * position (13). With a parent S-group, the data belongs to that S-group.
 */
public class SkcAttachedDataParser<A, B> {
    private final transient MoleculeBuilder<A, B> creator;
    private final transient Map<Integer, A> atoms;
    private final transient SkcTreeNode node;
    private final transient SgroupBuilder<A> parentSgroup;

    public SkcAttachedDataParser(MoleculeBuilder<A, B> creator, Map<Integer, A> atoms, SkcTreeNode node,
            SgroupBuilder<A> parentSgroup) {
        this.creator = creator;
        this.atoms = atoms;
        this.node = node;
        this.parentSgroup = parentSgroup;
    }

    public void parse() {
        AttachedDataBuilder<A> builder = parentSgroup != null
                ? parentSgroup.createAttachedDataBuilder() : creator.createAttachedDataBuilder();
        Map<Integer, ContextType> relations = SkcParserUtil.parseRelations(node.getParent(), node.getProperty(AttachedDataConstants.RELATIONS));
        for (Map.Entry<Integer, ContextType> relation : relations.entrySet()) {
            if (relation.getValue() == ContextType.ATOM) {
                builder.addAtom(atoms.get(relation.getKey()));
            }
        }
        builder.setContext(SkcParserUtil.checkContext(node.getParent(), relations));

        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            byte[] values = entry.getValue();
            switch (entry.getKey()) {
                case AttachedDataConstants.NAME:
                    builder.setName(SkcParserUtil.readString(values));
                    break;
                case AttachedDataConstants.UNIT:
                    builder.setUnit(SkcParserUtil.readString(values));
                    break;
                case AttachedDataConstants.TEXTBOX:
                    // the text block of SkcTextBoxParser: text length at 14, style count at 18,
                    // the text after the 35-byte style records that start at 28
                    int count = ConversionUtil.joinToInt(values, 18, 20);
                    builder.setValue(SkcParserUtil.readDataText(values, 63 + (count - 1) * 35,
                            ConversionUtil.joinToInt(values, 14, 16)));
                    break;
                case AttachedDataConstants.COORDINATE:
                    builder.setPosition(SkcParserUtil.scale(ConversionUtil.joinToInt(values, 0, 2),
                            ConversionUtil.joinToInt(values, 2, 4), 0.0));
                    break;
                default:
            }
        }
        builder.add();
    }
}
