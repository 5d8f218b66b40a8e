/*
 * Moves a sprite under gravity over flat ground at height 0, with bounce and friction on contact.
 * simulate copies the map position into position, advances it in chunks of at most 512, and writes
 * it back through setMap. Each chunk calls step for the net acceleration, integrates velocity and
 * position, then asks touchesGround whether to apply the contact response. step uses the normal
 * and tangent left by the previous chunk.
 */
package app.text;

public class Rope extends Sprite {
    Vector3 tangent = new Vector3();
    public Vector3 anchor = new Vector3();
    Vector3 scratch = new Vector3();
    public Vector3 correction = new Vector3();
    Vector3 normal = new Vector3();
    Vector3 action = new Vector3();
    public Vector3 velocity = new Vector3();
    public int heightAboveGround;
    public Vector3 position = new Vector3();
    public boolean onGround;
    public int damping = 20480;
    Vector3 gravity = new Vector3();
    public int gravityY = -1079566;

    public final void step() {
        action.set(0, gravityY, 0);
        if (onGround) {
            scratch.setFrom(action);
            scratch.negate();
            // On the ground the normal force cancels gravity along the normal, and a friction term
            // in proportion to that force is added along the tangent, against sliding.
            int scalar = scratch.dot(this.normal);
            scratch.setFrom(this.normal);
            scratch.scale(scalar);
            scalar = mul(8192, scratch.length());
            scratch.addScaled(this.tangent, scalar);
            action.add(scratch);
        }
        this.gravity.setFrom(action);
    }

    public final void setVelocity(int x, int y, int z) {
        this.velocity.set(x, y, z);
    }

    public final void simulate(final int stepMs) {
        int subMs = stepMs;
        int curX = this.mapX;
        int curY = this.mapY;
        int curZ = this.mapZ;
        this.position.set(curX, curY, curZ);
        while (subMs != 0) {
            // stepMs 1200 runs as chunks of 512, 512 and 176.
            int chunk = subMs > 512 ? 512 : subMs;
            subMs -= chunk;
            this.step();
            this.velocity.addScaled(this.gravity, chunk);
            this.position.addScaled(this.velocity, chunk);
            this.onGround = this.touchesGround();
            if (!this.onGround) {
                continue;
            }
            int scalar = this.velocity.dot(this.normal);
            if (scalar >= 0) {
                continue;
            }
            // Only when moving into the ground, (damping + unit) times the normal speed is
            // removed, so the speed reverses with damping's share kept as bounce.
            int mass = this.mul(this.damping + unit, scalar);
            this.scratch.setFrom(this.normal);
            this.scratch.scale(-mass);
            this.velocity.add(this.scratch);
            scalar = this.velocity.dot(this.tangent);
            if (scalar != 0) {
                this.correction.setFrom(this.tangent);
                mass = this.mul(8192, -scalar);
                this.correction.scale(mass);
                this.velocity.add(this.correction);
            }
        }
        this.setMap(this.position.x, this.position.y, this.position.z);
    }

    private final boolean touchesGround() {
        int rest = this.groundHeight(this.position.x, this.position.z);
        if ((this.heightAboveGround = this.position.y - rest) >= 0) {
            return false;
        }
        this.heightAboveGround = 0;
        this.position.y = rest;
        // The contact normal is always +Y. The tangent is the part of velocity that lies along the
        // surface, negated and then normalised.
        this.normal.set(0, unit, 0);
        // Two cross products give (n x v) x n, the part of velocity along the ground. normalize
        // zeroes it when its length is at most 1, so a body that isn't sliding gets no friction.
        this.tangent.cross(this.normal, this.velocity);
        this.tangent.cross(this.tangent, this.normal);
        this.tangent.negate();
        this.tangent.normalize();
        return true;
    }

    private final int groundHeight(int x, int z) {
        return 0;
    }
}
