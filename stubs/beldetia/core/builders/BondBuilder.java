// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.StereoType;

/**
 * Builds one bond; add() puts it into the molecule.
 */
public interface BondBuilder<B> {
    void setType(BondType type);

    void setStereo(StereoType stereo);

    void setDoubleBondStereo(BondPropertyType.DoubleBondStereo stereo);

    void setTopology(BondPropertyType.Topology topology);

    void setReactingCenter(BondPropertyType.ReactingCenter center);

    void setStereoSearch();

    B add();
}
