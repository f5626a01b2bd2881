// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

/**
 * A point or vector in three dimensions.
 */
public class DPoint3 {
    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Adds p to this point in place. */
    public void add(DPoint3 p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        return x == p.x && y == p.y && z == p.z;
    }

    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    public String toString() {
        return String.format(java.util.Locale.ROOT, "(%.3f, %.3f)", x, y);
    }
}
