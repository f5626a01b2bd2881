// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

/**
 * S-group types.
 */
public enum SgroupType {
    SUPERATOM, SRU, MONOMER, MER, COPOLYMER, COPOLYMER_ALT, COPOLYMER_RAN, COPOLYMER_BLK, CROSSLINK, GRAFT,
    MODIFICATION, COMPONENT, MIXTURE, FORMULATION, MULTIPLE, GENERIC, ANY, MULTICENTER, DATA
}
