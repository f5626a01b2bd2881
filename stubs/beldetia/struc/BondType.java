// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

/**
 * Bond types. The ordinals of SINGLE to ANY are the SKC bond type numbers 1 to 8.
 */
public enum BondType {
    COORDINATE, SINGLE, DOUBLE, TRIPLE, AROMATIC, SINGLE_OR_DOUBLE, SINGLE_OR_AROMATIC, DOUBLE_OR_AROMATIC, ANY
}
