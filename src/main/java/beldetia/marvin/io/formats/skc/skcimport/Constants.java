/*
 * Holds the numeric codes of SKC object types and of the properties within each type, grouped into
 * nested classes, plus reflective lookups that turn a code back into its field name. A nested
 * class whose package-private OBJ_TYPE equals an ObjectTypes value scopes property codes to that
 * object type. The same number can therefore mean different things for different objects: 9 is
 * BRACKET_STYLE for S-groups, ARROW_FULL for lines and TEXTBOX as an object type. Classes without
 * OBJ_TYPE are only value tables and are never searched by getConstantName.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import java.lang.reflect.Field;

public class Constants {

    /**
     * Walks every public nested class, keeps those whose declared OBJ_TYPE equals type, and
     * returns the name of the first public field whose int value equals constant. OBJ_TYPE is
     * package-private, so getFields never returns it as an answer. For example,
     * getConstantName(32, 40) finds BondConstants and returns BONDTYPE. With no match in any
     * class, a fallback text with the constant appended is returned.
     */
    public static String getConstantName(int type, int constant) {
        Class[] classes = Constants.class.getClasses();
        for (Class cls : classes) {
            try {
                // Classes without OBJ_TYPE, such as SgroupTypes or HelperConstants, throw
                // NoSuchFieldException here, and the empty catch moves on to the next class.
                Field objType = cls.getDeclaredField("OBJ_TYPE");
                int ctype = objType.getInt(null);
                // Two classes can share a type: AtomConstants and SuperAtomConstants both use 33.
                // Code 23 then yields ATOMIC_NUMBER or TYPE, depending on which class reflection
                // lists first.
                if(ctype == type) {
                    Field[] fields = cls.getFields();
                    for (Field field : fields) {
                        // A non-int public field in a matching class would throw here, and the
                        // catch abandons the rest of that class.
                        int val = field.getInt(null);
                        if (val == constant) {
                            return field.getName();
                        }
                    }
                }
            } catch (Exception e) {}
        }
        return "Unkown property: "+constant;
    }

    /**
     * Searches only the public fields of ObjectTypes, so getTypeName(33) returns ATOM. Values of
     * the package-private fields, such as 0 or the CXN_CONSTANTS value, fall through to the
     * fallback text.
     */
    public static String getTypeName(int type) {
        Class types = ObjectTypes.class;
        try {
            Field[] fields = types.getFields();
            for (Field field : fields) {
                int val = field.getInt(null);
                if (val == type) {
                    return field.getName();
                }
            }
        } catch (Exception e) {}
        return "Unkown object, "+type;
    }

    /**
     * Its OBJ_TYPE of 0 lets getConstantName(0, code) resolve object-type names the same way
     * getTypeName does, e.g. getConstantName(0, 12) gives MOLECULE.
     */
    public static class ObjectTypes {
        static final int OBJ_TYPE = 0;
        /**
         * Equal to CXNConstants.OBJ_TYPE, so code in this package can pass it to getConstantName
         * to name the 9000-range codes; for example, 9007 gives PARSED.
         */
        static final int CXN_CONSTANTS = 2147483646;
        public static final int HEADER = 1;
        public static final int RECTANGLE = 2;
        public static final int ROUNDED_RECTANGLE = 3;
        public static final int LINE = 4;
        public static final int ELLIPSE = 6;
        public static final int ARC = 7;
        public static final int SPLINE = 8;
        public static final int TEXTBOX = 9;
        public static final int MOLECULE = 12;
        public static final int RXN_ARROW = 14;
        public static final int RGROUP_ID = 17;
        public static final int CHIRAL = 19;
        public static final int RLOGIC = 20;
        public static final int CIRCLE_ARC = 24;
        public static final int BOND = 32;
        public static final int ATOM = 33;
        public static final int SGROUP = 34;
        public static final int ATTACHED_DATA = 35;
        public static final int RGROUP_DEFINITION_ID = 49;
        public static final int RGROUP_DEFINITION = 59;
    }

    /**
     * OBJECT_COUNT uses 2, as HeaderConstants and AtomConstants do, and each lookup is scoped by
     * its own OBJ_TYPE.
     */
    public static class MoleculeConstants {
        static final int OBJ_TYPE = 12;
        public static final int OBJECT_COUNT = 2;
    }

    /**
     * Has no OBJ_TYPE, so these values are never named by getConstantName.
     */
    public static class SgroupTypes {
        public static final int LINKNODE = 1;
        public static final int ST_SUPERATOM = 2;
        public static final int ST_SRU = 3;
        public static final int ST_MONOMER = 4;
        public static final int ST_MER = 5;
        public static final int ST_COPOLYMER = 6;
        public static final int ST_COPOLYMER_ALT = 7;
        public static final int ST_COPOLYMER_RAN = 8;
        public static final int ST_COPOLYMER_BLK = 9;
        public static final int ST_CROSSLINK = 10;
        public static final int ST_GRAFT = 11;
        public static final int ST_MODIFICATION = 12;
        public static final int ST_COMPONENT = 13;
        public static final int ST_MIXTURE = 14;
        public static final int ST_FORMULATION = 15;
        public static final int ST_MULTIPLE = 16;
        public static final int ST_GENERIC = 17;
        public static final int ST_ANY = 18;

        /**
         * Accepts the inclusive range ST_SUPERATOM to ST_ANY, 2 to 18. LINKNODE (1) is rejected,
         * and so is 19 or 0.
         */
        public static final boolean isValidSgroupType(int type) {
            return type >= SgroupTypes.ST_SUPERATOM && type <= SgroupTypes.ST_ANY;
        }
    }

    /**
     * Has no OBJ_TYPE and is not reachable through getConstantName.
     */
    public static class SkcBracketTypes {
        public static final int SQUARE = 0;
        public static final int ROUND = 1;
    }

    /**
     * Keyed by object type 34 (SGROUP); codes 88 and 89 are the colour codes also used by shapes
     * and lines.
     */
    public static class SgroupConstants {
        static final int OBJ_TYPE = 34;
        public static final int BRACKET_TYPE = 247;
        public static final int BRACKET_WIDTH = 249;
        public static final int BRACKET_COORDINATE = 242;
        public static final int BRACKET_THICKNESS = 5;
        public static final int BRACKET_STYLE = 9;
        public static final int BRACKET_LINE_COLOR = 88;
        public static final int BRACKET_FILL_COLOR = 89;
        public static final int COMPONENT_ORDER = 245;
        public static final int CONNECTIVITY = 241;
        public static final int REPEAT_COUNT = 244;
        public static final int SRU_LABEL = 248;
        public static final int TYPE = 54;
        public static final int SUPERATOM_TYPE = 202;
        public static final int ATTACH_POINTS = 164;
        public static final int CONTRACTED = 61;
        public static final int ALIAS = 52;
        public static final int CORRESPONDENCE = 246;
    }

    /**
     * Keyed by object type 35; COORDINATE 13 and TEXTBOX 21 share their numbers with
     * TextBoxConstants COORDINATE and TEXT.
     */
    public static class AttachedDataConstants {
        static final int OBJ_TYPE = 35;
        public static final int TRANSPARENT = 8;
        public static final int COORDINATE = 13;
        public static final int TEXTBOX = 21;
        public static final int RELATION_COUNT = 250;
        public static final int RELATIONS = 251;
        public static final int NAME = 252;
        public static final int TYPE = 253;
        public static final int UNIT = 254;
        public static final int TAG_ALIGN_POSITION = 255;
        public static final int ALIGN_POSITION = 256;
    }

    /**
     * Keyed by object type 1; FONT 11 and COLOR 88 have the same codes as in AtomConstants.
     */
    public static class HeaderConstants {
        static final int OBJ_TYPE = 1;
        public static final int MOLECULE_NAME = 64;
        public static final int FONT = 11;
        public static final int COLOR = 88;
        public static final int OBJECT_COUNT = 2;
        public static final int VERSION_INFORMATION = 65;
    }

    /**
     * Every code in this class is distinct, so for type 33 a match can only be ambiguous with
     * SuperAtomConstants, not within this class.
     */
    public static class AtomConstants {
        static final int OBJ_TYPE = 33;
        public static final int OBJECT_COUNT = 2;

        public static final int IMPLICITH_DISPLAY = 98;
        public static final int IMPLICITH_POSITION = 38;
        public static final int ATOMIC_NUMBER = 23;
        public static final int SYMBOL = 232;
        public static final int COORDINATE = 22;
        public static final int ISOTOPE = 29;
        public static final int CHARGE = 27;

        public static final int RADICAL = 28;
        public static final int LABEL_MARGIN_WIDTH = 208;
        public static final int EXTRA_LABEL = 36;
        public static final int ALIAS = 25;
        public static final int INDEX = 26;
        public static final int VALENCE = 30;
        public static final int INDEX_POSITION = 62;
        public static final int ATOM_DISPLAY = 37;
        public static final int SUBSTITUENT_COUNT = 32;
        public static final int ATOM_LIST = 24;

        public static final int RING_BOND_COUNT = 31;

        public static final int FONT = 11;
        public static final int COLOR = 88;

        public static final int ATOM_MAP = 96;
        public static final int RGROUP_ATOM = 275;
        public static final int RGROUP_ATTACHMENT = 53;
        public static final int ATTACHMENT_BONDS = 60;
        public static final int R_ATOM_LIGAND_SWAP = 258;
        public static final int REACTION_STEREO = 80;
    }

    /**
     * Keyed by object type 32; THICKNESS 5 and COLOR 88 reuse the codes that shapes use for
     * thickness and line colour.
     */
    public static class BondConstants {
        static final int OBJ_TYPE = 32;
        public static final int HEADATOMS = 39;
        public static final int BONDTYPE = 40;

        public static final int STEREOINFORMATION = 41;
        public static final int CHAINORRING = 42;
        public static final int TOPOLOGY = 43;
        public static final int REACTING_CENTER = 44;

        public static final int STEREO_SEARCH = 45;
        public static final int INNERFLAG = 46;

        public static final int GENERICLENGTH = 47;

        public static final int ISBONDCROSSED = 81;

        public static final int BOLD_OR_HASHED_FLAG = 82;

        public static final int GENERICDISTANCE = 206;

        public static final int THICKNESS = 5;
        public static final int COLOR = 88;

        public static final int MULTICENTER_BOND = 207;


    }

    public static class TextBoxConstants {
        static final int OBJ_TYPE = 9;
        public static final int COORDINATE = 13;
        public static final int TEXT = 21;
        public static final int FONT_COLOR = 88;
    }

    /**
     * Shares OBJ_TYPE 33 with AtomConstants, so both classes answer type-33 lookups;
     * ATTACHMENT_BONDS is 60 in both, so that code gets the same name either way.
     */
    public static class SuperAtomConstants {
        static final int OBJ_TYPE = 33;
        public static final int ATTACHMENT_BONDS = 60;
        public static final int TYPE = 23;
    }

    /**
     * Keyed by object type 20; POSITION uses 13, like the coordinate codes of other objects.
     */
    public static class RLogicConstants {
        static final int OBJ_TYPE = 20;
        public static final int POSITION = 13;
        public static final int TYPE = 50;
    }

    /**
     * Has no OBJ_TYPE and holds doubles, so getConstantName never reaches these fields.
     */
    public static class HelperConstants {
        public static final double BONDLENGTH_SCALE_FACTOR = 129.8;
        public static final double X_OFFSET = 1435.0;
        public static final double Y_OFFSET = 959.0;
    }

    /**
     * Reuses line-property numbers under other names: 56 is ARROW_DIRECTION here but ARROW_ELEMENT
     * in LineConstants, and 230 is ARROW_SHAFT_SP rather than ARROW_SPACING.
     */
    public static class ArrowConstants {
        static final int OBJ_TYPE = 14;
        public static final int ARROW_TYPE = 220;
        public static final int ARROW_SIZE = 229;
        public static final int ARROW_STYLE = 57;
        public static final int ARROW_DIRECTION = 56;
        public static final int REACTION_ATTACH_POINT = 48;
        public static final int POSITION = 13;
        public static final int ARROW_SHAFT_SP = 230;
    }

    /**
     * Has no OBJ_TYPE, so shape codes are not named by getConstantName even though 5, 9, 13, 88
     * and 89 match other classes.
     */
    public static class ShapeConstants {
        public static final int COORDINATE = 13;
        public static final int THICKNESS = 5;
        public static final int STYLE = 9;
        public static final int LINE_COLOR = 88;
        public static final int FILL_COLOR = 89;
        public static final int CURVE = 15;
    }

    /**
     * Keyed by object type 4; SplineConstants and CircleArcConstants repeat this numbering and
     * differ only by POINTS and ARC_ANGLE.
     */
    public static class LineConstants {
        static final int OBJ_TYPE = 4;
        public static final int THICKNESS = 5;
        public static final int STYLE = 6;
        public static final int ARROW_FULL = 9;
        public static final int COORDINATE = 13;
        public static final int ARROW_ELEMENT = 56;
        public static final int ARROW_STYLE = 57;
        public static final int STYLE_ISIS = 84;
        public static final int LINE_COLOR = 88;
        public static final int FILL_COLOR = 89;
        public static final int ARROW_TYPE = 220;
        public static final int ARROW_SIZES = 229;
        public static final int ARROW_SPACING = 230;
    }

    /**
     * Keyed by object type 8; POINTS 17 is its only code not also in LineConstants.
     */
    public static class SplineConstants {
        static final int OBJ_TYPE = 8;
        public static final int THICKNESS = 5;
        public static final int STYLE = 6;
        public static final int ARROW_FULL = 9;
        public static final int COORDINATE = 13;
        public static final int POINTS = 17;
        public static final int ARROW_ELEMENT = 56;
        public static final int ARROW_STYLE = 57;
        public static final int STYLE_ISIS = 84;
        public static final int LINE_COLOR = 88;
        public static final int FILL_COLOR = 89;
        public static final int ARROW_TYPE = 220;
        public static final int ARROW_SIZES = 229;
        public static final int ARROW_SPACING = 230;
    }

    /**
     * Keyed by object type 24; ARC_ANGLE 205 is its only code not also in LineConstants.
     */
    public static class CircleArcConstants {
        static final int OBJ_TYPE = 24;
        public static final int THICKNESS = 5;
        public static final int STYLE = 6;
        public static final int ARROW_FULL = 9;
        public static final int COORDINATE = 13;
        public static final int ARROW_ELEMENT = 56;
        public static final int ARROW_STYLE = 57;
        public static final int STYLE_ISIS = 84;
        public static final int LINE_COLOR = 88;
        public static final int FILL_COLOR = 89;
        public static final int ARC_ANGLE = 205;
        public static final int ARROW_TYPE = 220;
        public static final int ARROW_SIZES = 229;
        public static final int ARROW_SPACING = 230;
    }

    /**
     * Its codes 9000 to 9013 do not overlap any other property code here, so their names cannot
     * collide even across classes.
     */
    public static class CXNConstants {
        static final int OBJ_TYPE = 2147483646;
        public static final int LEAVING_GROUP = 9000;
        public static final int ATTACHMENT_POINT = 9001;
        public static final int BOND_ATTACHMENT_NUMBER1 = 9002;
        public static final int BOND_ATTACHMENT_NUMBER2 = 9003;
        public static final int CROSSING_BOND = 9004;
        public static final int SGROUP_ATTACHMENT_POINT = 9005;
        public static final int LINKNODE = 9006;
        public static final int PARSED = 9007;
        public static final int HASDATA = 9008;
        public static final int ORENHANCEDSTEREO = 9009;
        public static final int ANDENHANCEDSTEREO = 9010;
        public static final int ABSENHANCEDSTEREO = 9011;
        public static final int MULTICENTER_MEMBER = 9012;
        public static final int MULTICENTER_RELATED = 9013;
    }

}
