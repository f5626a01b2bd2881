// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.marvin.io.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Import helpers.
 */
public class ImportUtil {
    private static final Pattern TOKEN = Pattern.compile("[A-Z][a-z]*[0-9]*");

    /**
     * A group's name as written on the other side of a structure, its element tokens (a capital,
     * small letters, a count) in reverse order: COOH gives HOOC, OMe gives MeO, CO2Et gives EtO2C.
     * The reversal is the same both ways, so right (whether name is the right-hand form) does not
     * change it. A name that is not made of such tokens gives null.
     *
     * @param name the group's name
     * @param right whether name is the form written on the right of a structure
     */
    public static String getAbbrevGroupName(String name, boolean right) {
        List<String> tokens = new ArrayList<String>();
        Matcher m = TOKEN.matcher(name);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group());
            end = m.end();
        }
        if (tokens.isEmpty() || end != name.length()) {
            return null;
        }
        Collections.reverse(tokens);
        return String.join("", tokens);
    }
}
