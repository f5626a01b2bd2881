// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

/**
 * Stereo marks of a bond, seen from its first atom.
 */
public enum StereoType {
    UP, DOWN, WIGGLY
}
