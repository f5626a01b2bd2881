// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

/**
 * Query and reaction properties of bonds.
 */
public class BondPropertyType {
    public enum ReactingCenter { CENTER, NOTCENTER, NOTCHANGE, CHANGE, MAKEORBREAK, MAKEANDCHANGE }

    public enum Topology { RING, CHAIN }

    public enum DoubleBondStereo { CISORTRANS }
}
