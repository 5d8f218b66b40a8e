/*
 * A three-component vector of 17.15 fixed-point ints whose methods change it in place, using
 * FixedMath's mul, divide and sqrt.
 */
package app.text;

public class Vector3 extends FixedMath {
    public int x;
    public int y;
    public int z;

    /**
     * Cross product in 17.15 fixed point through mul. The result is written only after every term
     * is computed, so this may be one of the operands, as Rope.touchesGround uses it.
     */
    public final void cross(final Vector3 vector3a, final Vector3 vector3b) {
        this.set(mul(vector3a.y, vector3b.z) - mul(vector3a.z, vector3b.y), mul(-vector3a.x, vector3b.z) + mul(vector3a.z, vector3b.x), mul(vector3a.x, vector3b.y) - mul(vector3a.y, vector3b.x));
    }

    public final int dot(final Vector3 vector3) {
        return mul(this.x, vector3.x) + mul(this.y, vector3.y) + mul(this.z, vector3.z);
    }

    public final void set(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void setFrom(final Vector3 vector3) {
        this.set(vector3.x, vector3.y, vector3.z);
    }

    /**
     * A length of 0 or 1 raw is zeroed instead of divided into unit, so the result is either near
     * unit length or the zero vector.
     */
    public final void normalize() {
        final int length = this.length();
        if (length > 1) {
            this.scale(divide(unit, length));
        } else {
            this.set(0, 0, 0);
        }
    }

    public final void scale(final int scalar) {
        this.set(mul(scalar, this.x), mul(scalar, this.y), mul(scalar, this.z));
    }

    public final void negate() {
        this.set(-this.x, -this.y, -this.z);
    }

    public final void add(final Vector3 vector3) {
        this.addComponents(vector3.x, vector3.y, vector3.z);
    }

    public final void addComponents(final int dx, final int dy, final int dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    public final void addScaled(final Vector3 vector3, final int scale) {
        this.x += mul(vector3.x, scale);
        this.y += mul(vector3.y, scale);
        this.z += mul(vector3.z, scale);
    }

    public final void subtract(final Vector3 vector3) {
        this.addComponents(-vector3.x, -vector3.y, -vector3.z);
    }

    /**
     * Three compare-and-swaps leave ax >= ay >= az, and the estimate is ax plus 11/32 of ay plus a
     * quarter of az. For (3, 4, 0) raw it gives 4 + (33 >> 5) = 5.
     */
    public final int approxLength() {
        int ax = this.x >= 0 ? this.x : -this.x;
        int ay = this.y >= 0 ? this.y : -this.y;
        int az = this.z >= 0 ? this.z : -this.z;
        int tmp;
        if (ax < ay) {
            tmp = ax; ax = ay; ay = tmp;
        }
        if (ay < az) {
            tmp = ay; ay = az; az = tmp;
        }
        if (ax < ay) {
            tmp = ax; ax = ay; ay = tmp;
        }
        return ax + (ay * 11 >> 5) + (az >> 2);
    }

    public final int length() {
        // The squares are summed as long values because an int square of a component overflows
        // once it exceeds 46340 raw. The >> 15 leaves 15 fraction bits in the sum before sqrt.
        return sqrt((long) this.x * this.x + (long) this.y * this.y + (long) this.z * this.z >> 15);
    }
}
