// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Element data: symbols, rounded atomic masses (the most stable isotope's mass number where the
 * element has no standard weight) and the usual valences of the common elements.
 */
public class PeriodicSystem {
    private static final String[] SYMBOLS = ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni"
            + " Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd"
            + " Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm"
            + " Md No Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og").split(" ");
    private static final int[] MASSES = {1, 4, 7, 9, 11, 12, 14, 16, 19, 20, 23, 24, 27, 28, 31, 32, 35, 40, 39, 40,
        45, 48, 51, 52, 55, 56, 59, 59, 64, 65, 70, 73, 75, 79, 80, 84, 85, 88, 89, 91, 93, 96, 98, 101, 103, 106,
        108, 112, 115, 119, 122, 128, 127, 131, 133, 137, 139, 140, 141, 144, 145, 150, 152, 157, 159, 163, 165,
        167, 169, 173, 175, 178, 181, 184, 186, 190, 192, 195, 197, 201, 204, 207, 209, 209, 210, 222, 223, 226,
        227, 232, 231, 238, 237, 244, 243, 247, 247, 251, 252, 257, 258, 259, 262, 267, 268, 269, 270, 269, 278,
        281, 282, 285, 286, 289, 290, 293, 294, 294};
    private static final Map<String, int[]> VALENCES = new HashMap<String, int[]>();

    static {
        String[] valences = {"H 1", "Li 1", "Na 1", "K 1", "Mg 2", "Ca 2", "B 3", "Al 3", "C 4", "Si 4", "Ge 4",
            "N 3", "P 3 5", "As 3 5", "O 2", "S 2 4 6", "Se 2 4 6", "Te 2 4 6", "F 1", "Cl 1 3 5 7", "Br 1 3 5 7",
            "I 1 3 5 7"};
        for (String v : valences) {
            String[] parts = v.split(" ");
            VALENCES.put(parts[0], Arrays.stream(parts, 1, parts.length).mapToInt(Integer::parseInt).toArray());
        }
    }

    /** The atomic number of an element symbol, 0 for anything else. */
    public static int findAtomicNumber(String symbol) {
        return Arrays.asList(SYMBOLS).indexOf(symbol) + 1;
    }

    public static String getSymbol(int atno) {
        return SYMBOLS[atno - 1];
    }

    /** The element's rounded atomic mass. */
    public static int getMass(int atno) {
        return MASSES[atno - 1];
    }

    /** The usual valences, lowest first; none for other elements and non-elements. */
    public static int[] getValences(int atno) {
        int[] v = atno > 0 ? VALENCES.get(getSymbol(atno)) : null;
        return v != null ? v : new int[0];
    }

    /**
     * A valence shifted by a charge: an electron-poor element (groups 1, 2, 13) loses a bond for
     * each positive charge, group 14 one for any charge, the others gain one for each positive charge.
     */
    public static int chargedValence(int atno, int valence, int charge) {
        String symbol = getSymbol(atno);
        if (Arrays.asList("H", "Li", "Na", "K", "Mg", "Ca", "B", "Al").contains(symbol)) {
            return valence - charge;
        }
        return Arrays.asList("C", "Si", "Ge").contains(symbol) ? valence - Math.abs(charge) : valence + charge;
    }
}
