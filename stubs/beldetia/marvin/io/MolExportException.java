// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be exported.
 */
public class MolExportException extends Exception {
    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
