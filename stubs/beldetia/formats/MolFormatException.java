// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when the input is not in a valid format.
 */
public class MolFormatException extends IOException {
    public MolFormatException(String message) {
        super(message);
    }
}
