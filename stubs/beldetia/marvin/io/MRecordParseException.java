// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.marvin.io;

/**
 * Thrown when a record cannot be split from its stream.
 */
public class MRecordParseException extends Exception {
    public MRecordParseException(String message) {
        super(message);
    }
}
