// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

/**
 * An affine transformation; the identity when created. The last row (m30..m33) is not applied.
 */
public class CTransform3D {
    public double m00 = 1, m01, m02, m03;
    public double m10, m11 = 1, m12, m13;
    public double m20, m21, m22 = 1, m23;
    public double m30, m31, m32, m33 = 1;

    /** Moves p in place. */
    public void transform(DPoint3 p) {
        double x = m00 * p.x + m01 * p.y + m02 * p.z + m03;
        double y = m10 * p.x + m11 * p.y + m12 * p.z + m13;
        double z = m20 * p.x + m21 * p.y + m22 * p.z + m23;
        p.x = x;
        p.y = y;
        p.z = z;
    }
}
